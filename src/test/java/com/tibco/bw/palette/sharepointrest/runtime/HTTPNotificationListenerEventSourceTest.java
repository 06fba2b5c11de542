/*
 * Exercises the notification listener end to end. Each test starts it through host.Runner.listen
 * on its own relative path and sends HTTP requests to the port it bound. It then checks both the
 * JSON-like reply bodies and the XML event strings the listener hands to the callback. Every test
 * stops the listener in a finally block, so a failed assertion does not leave the port open.
 */
package com.tibco.bw.palette.sharepointrest.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Runner;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * The notification listener through host.Runner.listen: its events and its servlet's answers.
 */
class HTTPNotificationListenerEventSourceTest extends StandInSupport {
	/**
	 * Id placed after '---' in the configured list value; a notification matches only when its
	 * ListId equals it, as the discard case with another id shows.
	 */
	private static final String ORDERS_ID = "8fc2613e-04f6-4570-8a6e-54f702ae4b48";
	private final HttpClient http = HttpClient.newHttpClient();
	/**
	 * Filled by the listener callback; copy-on-write lets it be appended to while the test reads
	 * its size. JUnit creates a fresh instance per test, so each test starts with zero events.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	private Runner.Listening listen(String path, String... extra) throws Exception {
		Properties p = config("HTTPNotificationListenerEventSource", "Orders---" + ORDERS_ID, extra);
		p.remove("config.Timeout");
		p.setProperty("config.HttpConnection", "HttpConnector");
		p.setProperty("config.HttpRelativePath", path);
		// Port 0 makes the listener bind a free port, which send reads back through getPort.
		p.setProperty("http.port", "0");
		return Runner.listen(p, events::add);
	}

	/** Sends body (a POST, or a GET when null) with the Authorization header when auth is not null. */
	private HttpResponse<String> send(Runner.Listening l, String path, String body, String auth) throws Exception {
		HttpRequest.Builder r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + l.getPort() + "/" + path));
		if (auth != null)
			r.header("Authorization", "Basic " + base64(auth));
		// A null body sends a GET, which the rules test expects to be refused with 405; an empty
		// string still goes out as a POST.
		return http.send((body == null ? r.GET() : r.POST(HttpRequest.BodyPublishers.ofString(body))).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Item 7 with Title and Quantity data lets the tests find each of these values echoed in the
	 * event.
	 */
	private static String notification(String event, String listId) {
		return "<Notification><EventContext><EventType>" + event + "</EventType><WebUrl>" + site() + "</WebUrl><ListId>"
				+ listId + "</ListId><ListTitle>Orders</ListTitle><UserLoginName>spadmin</UserLoginName><ListItemId>7</ListItemId>"
				+ "<ListItemData><Title>Hi</Title><Quantity>3</Quantity></ListItemData></EventContext></Notification>";
	}

	/** An event-handler notification for the list and a configured event becomes one event; others are discarded. */
	@Test
	void eventHandlerNotification() throws Exception {
		// Only ItemAdded is configured, so an ItemUpdated notification for the same list must be
		// discarded.
		Runner.Listening l = listen("sp/handler", "config.NotificationType=Event Handler", "config.SharePointEvent=ItemAdded");
		try {
			HttpResponse<String> r = send(l, "sp/handler", notification("ItemAdded", ORDERS_ID), null);
			assertEquals(200, r.statusCode());
			assertEquals("{'result':'success'}", r.body());
			assertEquals(1, events.size());
			String e = events.get(0);
			for (String part : new String[] { "<EventType>ItemAdded</EventType>", "<WebUrl>" + site() + "</WebUrl>",
					"<ListId>" + ORDERS_ID + "</ListId>", "<ListTitle>Orders</ListTitle>", "<UserLoginName>spadmin</UserLoginName>",
					"<ListItemId>7</ListItemId>", "<Title>Hi</Title>", "<Quantity>3</Quantity>" })
				assertTrue(e.contains(part), part + " in " + e);
			assertTrue(e.matches("(?s).*<ListItemData>.*<Title>Hi</Title>.*</ListItemData>.*"), e);
			// The same event for a different list id is discarded and adds no event.
			assertEquals("{'result':'discard'}", send(l, "sp/handler", notification("ItemAdded", "40ed2792-9022-4b3c-91b2-86d69be6de46"), null).body());
			assertEquals("{'result':'discard'}", send(l, "sp/handler", notification("ItemUpdated", ORDERS_ID), null).body());
			assertEquals(1, events.size());
		} finally {
			l.stop();
		}
	}

	/** A refresh-data command becomes an event with WebUrl, ListId, ListTitle and RefreshTime. */
	@Test
	void refreshDataNotification() throws Exception {
		Runner.Listening l = listen("sp/refresh", "config.NotificationType=Refresh Data");
		try {
			// The refresh command's fields are joined by the @@TIBCO## marker in this order:
			// command name, web URL, list id, list title, refresh time.
			HttpResponse<String> r = send(l, "sp/refresh", "Tibco.SharePoint.FreshData.Command@@TIBCO##" + site() + "@@TIBCO##"
					+ ORDERS_ID + "@@TIBCO##Orders@@TIBCO##2025-03-01T08:00:00Z", null);
			assertEquals("{'result':'success'}", r.body());
			assertEquals(1, events.size());
			assertTrue(events.get(0).matches("(?s).*<WebUrl>" + site() + "</WebUrl>\\s*<ListId>" + ORDERS_ID
					+ "</ListId>\\s*<ListTitle>Orders</ListTitle>\\s*<RefreshTime>2025-03-01T08:00:00Z</RefreshTime>.*"), events.get(0));
		} finally {
			l.stop();
		}
	}

	/** The servlet's rules: Basic challenge without credentials, 401 for a wrong password, 405 for GET, 417 for an empty body. */
	@Test
	void servletRules() throws Exception {
		Runner.Listening l = listen("sp/rules", "config.NotificationType=Event Handler", "config.SharePointEvent=All",
				"config.HttpBasicUserName=listener", "config.HttpBasicPassword=s3cret");
		try {
			String body = notification("ItemUpdated", ORDERS_ID);
			// The rejected calls run first and in order: no credentials, wrong password, GET,
			// empty body. None of them may reach the callback, so the count is still zero before
			// the valid post.
			HttpResponse<String> r = send(l, "sp/rules", body, null);
			assertEquals(401, r.statusCode());
			assertTrue(r.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic realm="), r.headers().toString());
			assertEquals(401, send(l, "sp/rules", body, "listener:wrong").statusCode());
			assertEquals(405, send(l, "sp/rules", null, "listener:s3cret").statusCode());
			assertEquals(417, send(l, "sp/rules", "", "listener:s3cret").statusCode());
			assertEquals(0, events.size());
			assertEquals("{'result':'success'}", send(l, "sp/rules", body, "listener:s3cret").body());
			assertEquals(1, events.size());
		} finally {
			l.stop();
		}
	}
}
