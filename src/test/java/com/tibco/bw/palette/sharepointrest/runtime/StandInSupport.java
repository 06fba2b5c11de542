package com.tibco.bw.palette.sharepointrest.runtime;

import host.Runner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import standin.SharePointStandIn;

import com.tibco.palette.bw6.sharepointrest.rs.SPRestWebsRS;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;

/**
 * Starts the SharePoint stand-in once for all tests, on a free loopback port, and runs
 * activities through the runner as the engine joins them.
 */
public abstract class StandInSupport {
	protected static final String USER = "spadmin";
	protected static final String PASSWORD = "Passw0rd!";
	protected static SharePointStandIn server;

	protected static synchronized String site() {
		if (server == null) {
			try {
				server = SharePointStandIn.start(0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return "http://127.0.0.1:" + server.getPort() + "/sites/dev";
	}

	/** A runner configuration for the activity on the list, connected to the stand-in; extra are "key=value" pairs. */
	protected static Properties config(String activity, String list, String... extra) {
		Properties p = new Properties();
		p.setProperty("activity", activity);
		p.setProperty("config.SharedConnection", "SharePointConnection");
		p.setProperty("config.WebName", "/");
		p.setProperty("config.ListName", list);
		p.setProperty("config.Timeout", "30");
		p.setProperty("connection.SharePointRestSiteCollection", site());
		p.setProperty("connection.AuthenticationMethod", "NTLM");
		p.setProperty("connection.RuntimeUsername", USER);
		p.setProperty("connection.RuntimePassword", PASSWORD);
		for (String pair : extra) {
			int i = pair.indexOf('=');
			p.setProperty(pair.substring(0, i), pair.substring(i + 1));
		}
		return p;
	}

	protected static String run(Properties config, String inputXml) throws Exception {
		return Runner.run(config, inputXml);
	}

	/** GETs a path of the stand-in (under /sites/dev) as the seeded user and returns the body. */
	protected static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(site() + path.replace(" ", "%20")).openConnection();
		c.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
		c.setRequestProperty("Accept", "application/json;odata=verbose");
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** True when the file can be checked out now through the plug-in's REST client, that is, it was left checked in. */
	protected static boolean checkedIn(String url) throws Exception {
		SPRestConnection c = new SPRestConnection();
		c.setURL(site(), "/");
		c.setUserName(USER);
		c.setPassword(PASSWORD);
		c.setTimeoutInMilliSeconds(30000);
		return new SPRestWebsRS(c).checkOutFile(url);
	}

	protected static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
