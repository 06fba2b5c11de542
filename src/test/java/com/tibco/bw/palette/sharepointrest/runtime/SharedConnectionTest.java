package com.tibco.bw.palette.sharepointrest.runtime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestPluginException;
import com.tibco.bw.runtime.ActivityFault;
import com.tibco.bw.runtime.ActivityLifecycleFault;

/**
 * Jobs every activity shares: the connection's sign-in, the WebName sub-web and the faults.
 */
class SharedConnectionTest extends StandInSupport {
	private static final String ITEMS = "/_api/web/lists/GetByTitle('Orders')/items";

	private static String add(String title, String extra) {
		return "<ActivityInput>" + extra + "<Items><FieldValues><Title>" + title + "</Title></FieldValues></Items></ActivityInput>";
	}

	private static Properties addOrders(String... extra) {
		return config("AddListItemRestActivity", "Orders", extra);
	}

	/** App-only sign-in takes a token from the token service and adds with it; a wrong secret is a fault. */
	@Test
	void appOnlySignIn() throws Exception {
		String tokens = "system.com.tibco.plugin.SharePoint.TOKEN_SERVICE_URL=" + site().replace("/sites/dev", "");
		Properties p = addOrders("config.ContentType=Item", "connection.AuthenticationMethod=App-Only", tokens,
				"connection.TenantID=7f3c1a52-0d4e-4b8a-9c61-2e5f8d7a1b30",
				"connection.ClientId=c2a9e6d1-4b7f-4e3a-8d15-6f0b9c3e2a74", "connection.ClientSecretKey=standin-secret");
		p.remove("connection.RuntimeUsername");
		p.remove("connection.RuntimePassword");
		assertTrue(run(p, add("appOnlySignIn", "")).contains("<Success>true</Success>"));
		assertTrue(get(ITEMS).contains("appOnlySignIn"));
		p.setProperty("connection.ClientSecretKey", "wrong");
		ActivityFault f = assertThrows(SharePointRestPluginException.class, () -> run(p, add("appOnlyWrongSecret", "")));
		assertTrue(f.getMessage().contains("401"), f.getMessage());
		assertFalse(get(ITEMS).contains("appOnlyWrongSecret"));
	}

	/** The WebName input adds into that sub-web's list; a web that does not exist is a fault naming it. */
	@Test
	void subWeb() throws Exception {
		Properties p = addOrders("config.ContentType=Item");
		assertTrue(run(p, add("subWebItem", "<WebName>team</WebName>")).contains("<Success>true</Success>"));
		assertTrue(get("/team" + ITEMS).contains("subWebItem"));
		assertFalse(get(ITEMS).contains("subWebItem"));
		ActivityFault f = assertThrows(SharePointRestPluginException.class, () -> run(p, add("subWebNope", "<WebName>nope</WebName>")));
		assertTrue(f.getMessage().contains("nope"), f.getMessage());
	}

	/** Run-time faults: a refused sign-in, a list that does not exist and a stopped server become the activity's fault. */
	@Test
	void runtimeFaults() throws Exception {
		ActivityFault f = assertThrows(SharePointRestPluginException.class,
				() -> run(addOrders("config.ContentType=Item", "connection.RuntimePassword=wrong"), add("wrongPassword", "")));
		assertTrue(f.getMessage().contains("401"), f.getMessage());
		f = assertThrows(SharePointRestPluginException.class,
				() -> run(config("AddListItemRestActivity", "NoSuchList", "config.ContentType=Item"), add("noList", "")));
		assertTrue(f.getMessage().contains("NoSuchList"), f.getMessage());
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		assertThrows(SharePointRestPluginException.class, () -> run(addOrders("config.ContentType=Item",
				"connection.SharePointRestSiteCollection=http://127.0.0.1:" + port + "/sites/dev"), add("stopped", "")));
		assertFalse(get(ITEMS).contains("wrongPassword"));
	}

	/** Init rejects a configuration without connection, web, list, content type, CAML source or OData Select, or with timeout 0. */
	@Test
	void initChecks() {
		String[][] cases = { { "Delete", "connection", "config.SharedConnection=" }, { "Delete", "no web", "config.WebName=" },
				{ "Delete", "no list", "config.ListName=" }, { "Delete", "timeout", "config.Timeout=0" }, { "Add", "content type" },
				{ "Update", "content type" }, { "Select", "query source" }, { "Select", "OData select", "config.Source=ODATA" } };
		for (String[] c : cases) {
			Properties p = config(c[0] + "ListItemRestActivity", "Orders", Arrays.copyOfRange(c, 2, c.length));
			ActivityLifecycleFault f = assertThrows(ActivityLifecycleFault.class, () -> run(p, "<ActivityInput/>"), c[1]);
			assertTrue(f.getMessage().contains(c[1]), f.getMessage());
		}
	}
}
