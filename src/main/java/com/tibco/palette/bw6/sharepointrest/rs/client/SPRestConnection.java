package com.tibco.palette.bw6.sharepointrest.rs.client;

import com.tibco.palette.bw6.sharepointrest.PluginConfiguration;
import com.tibco.palette.bw6.sharepointrest.constants.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A SharePoint web with its sign-in settings, and the transport of the REST calls made to it.
 */
public class SPRestConnection {
	private static final String JSON = "application/json;odata=verbose";

	private String url, deploymentType, authType, userName, userName2, password, password2;
	private String krb5ConfigFile, loginConfigFile, clientID, tenantID, clientSecretKey;
	private String proxyHost, proxyPort, proxyUserName, proxyPassword;
	private int timeout;
	private String token, digest;
	private long tokenExpiry, digestExpiry;

	/** The requestor types and schemes answered in the current thread's request. */
	private final ThreadLocal<Set<String>> answered = ThreadLocal.withInitial(HashSet::new);

	/**
	 * Answers the server with the runtime (or else design-time) user and the proxy with the proxy
	 * user, so the JDK can answer NTLM, Basic or Negotiate challenges; once per requestor type and
	 * scheme in a request, so a wrong password is not tried again but NTLM is still answered after
	 * a failed Negotiate.
	 */
	private final Authenticator authenticator = new Authenticator() {
		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			boolean proxy = getRequestorType() == RequestorType.PROXY;
			String user = proxy ? proxyUserName : user(), pw = proxy ? proxyPassword : (empty(userName) ? password2 : password);
			return empty(user) || !answered.get().add(getRequestorType() + " " + getRequestingScheme()) ? null
					: new PasswordAuthentication(user, pw == null ? new char[0] : pw.toCharArray());
		}
	};

	/** One answer: status code, status line and body text. */
	public static class Response {
		public final int status;
		public final String statusLine, body;

		Response(int status, String statusLine, String body) {
			this.status = status;
			this.statusLine = statusLine;
			this.body = body;
		}

		public boolean ok() {
			return status / 100 == 2;
		}

		/** The "d" object of an odata=verbose answer. */
		public JSONObject d() {
			return new JSONObject(body).getJSONObject("d");
		}

		/** SharePoint's error code, or the status line when the body holds no SharePoint error. */
		public String errorCode() {
			JSONObject e = error();
			return e == null ? statusLine : e.optString("code");
		}

		/** SharePoint's error message, or the body when it holds no SharePoint error. */
		public String errorText() {
			JSONObject e = error();
			return e == null ? body : e.optJSONObject("message") == null ? e.optString("message") : e.getJSONObject("message").optString("value");
		}

		private JSONObject error() {
			try {
				return new JSONObject(body).optJSONObject("error");
			} catch (JSONException e) {
				return null;
			}
		}
	}

	/**
	 * Joins the site collection URL and the web name, e.g. ("http://h/sites/dev/", "/team/") gives
	 * "http://h/sites/dev/team"; a null, empty or "/" web leaves the site URL.
	 */
	public void setURL(String site, String web) {
		String w = web == null ? "" : web.replaceAll("^/+|/+$", "");
		url = (site == null ? "" : site.replaceAll("/+$", "")) + (w.isEmpty() ? "" : "/" + w);
		digest = null;
	}

	public String getURL() {
		return url;
	}

	public void setDeploymentType(String deploymentType) {
		this.deploymentType = deploymentType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserName2(String userName2) {
		this.userName2 = userName2;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPassword2(String password2) {
		this.password2 = password2;
	}

	public void setKerberosKrb5ConfigFile(String krb5ConfigFile) {
		this.krb5ConfigFile = krb5ConfigFile;
	}

	public void setKerberosLoginConfigfile(String loginConfigFile) {
		this.loginConfigFile = loginConfigFile;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public void setTenantID(String tenantID) {
		this.tenantID = tenantID;
	}

	public void setClientSecretKey(String clientSecretKey) {
		this.clientSecretKey = clientSecretKey;
	}

	/** The connect and read timeout; 0, or a negative value, is none. */
	public void setTimeoutInMilliSeconds(int timeout) {
		this.timeout = Math.max(timeout, 0);
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setProxyUserName(String proxyUserName) {
		this.proxyUserName = proxyUserName;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	/** Percent-encodes a value for a URL (space as %20). */
	public static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** A quoted path argument: quotes doubled, percent-encoded but for '/' and the quotes. */
	public static String pathArg(String s) {
		return "'" + encode(s.replace("'", "''")).replace("%2F", "/").replace("%27", "'") + "'";
	}

	/**
	 * Sends one request to an absolute URL or one relative to the web URL ("_api/..."). The body is
	 * a JSONObject, the bytes of a file or null; xMethod is the X-HTTP-Method or null. A final 401
	 * or 403 throws LoginException.
	 */
	public Response send(String method, String target, String xMethod, Object body) throws LoginException, IOException {
		return exchange(method, target.startsWith("http") ? target : url + "/" + target, xMethod, body, true);
	}

	/** Sends a request and returns the "d" object of its answer; an error answer throws RemoteException. */
	public JSONObject read(String method, String target, JSONObject body) throws LoginException, IOException {
		return ok(send(method, target, null, body)).d();
	}

	private static Response ok(Response r) throws RemoteException {
		if (!r.ok())
			throw new RemoteException(r.status + " " + r.errorText());
		return r;
	}

	private Response exchange(String method, String target, String xMethod, Object body, boolean signIn) throws LoginException, IOException {
		Proxy proxy = empty(proxyHost) ? Proxy.NO_PROXY
				: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, empty(proxyPort) ? 80 : Integer.parseInt(proxyPort.trim())));
		HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection(proxy);
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		c.setRequestMethod(method);
		c.setRequestProperty("Accept", JSON);
		c.setAuthenticator(authenticator);
		if (signIn) {
			if (Constants.AUTH_METHOD_KERBEROS.equals(authType)) {
				setProperty("java.security.krb5.conf", krb5ConfigFile);
				setProperty("java.security.auth.login.config", loginConfigFile);
				System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
			} else if (Constants.AUTH_METHOD_APP_ONLY.equals(authType) || (Constants.DEPLOYMENT_TYPE_ONLINE.equals(deploymentType) && !empty(clientID)))
				c.setRequestProperty("Authorization", "Bearer " + token());
			if ("POST".equals(method) && !target.endsWith("/_api/contextinfo"))
				c.setRequestProperty("X-RequestDigest", digest());
		}
		if (xMethod != null) {
			c.setRequestProperty("X-HTTP-Method", xMethod);
			c.setRequestProperty("IF-MATCH", "*");
		}
		answered.get().clear();
		if ("POST".equals(method)) {
			c.setRequestProperty("Content-Type", body instanceof JSONObject ? JSON
					: body instanceof String ? "application/x-www-form-urlencoded" : "application/octet-stream");
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body == null ? new byte[0] : body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		String text = "";
		try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
			if (in != null)
				text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Response r = new Response(status, c.getHeaderField(0), text);
		if (status == 401 || status == 403)
			throw new LoginException(status + " " + r.errorText());
		return r;
	}

	/** The app-only token, taken by client-credentials grant and kept until it expires. */
	private String token() throws LoginException, IOException {
		if (token == null || System.currentTimeMillis() > tokenExpiry) {
			String base = PluginConfiguration.getObject().getProperty(Constants.PROP_TOKEN_SERVICE_URL);
			String form = "grant_type=client_credentials&client_id=" + encode(clientID + "@" + tenantID) + "&client_secret="
					+ encode(clientSecretKey) + "&resource=" + encode("00000003-0000-0ff1-ce00-000000000000/" + new URL(url).getAuthority() + "@" + tenantID);
			JSONObject t = new JSONObject(ok(exchange("POST", (empty(base) ? Constants.DEFAULT_TOKEN_SERVICE_URL : base.replaceAll("/+$", ""))
					+ "/" + tenantID + "/tokens/OAuth/2", null, form, false)).body);
			token = t.getString("access_token");
			tokenExpiry = System.currentTimeMillis() + (t.optLong("expires_in", 3600) - 60) * 1000;
		}
		return token;
	}

	/** The form digest of the web, taken from contextinfo and kept until it expires. */
	private String digest() throws LoginException, IOException {
		if (digest == null || System.currentTimeMillis() > digestExpiry) {
			JSONObject info = read("POST", "_api/contextinfo", null).getJSONObject("GetContextWebInformation");
			digest = info.getString("FormDigestValue");
			digestExpiry = System.currentTimeMillis() + (info.optLong("FormDigestTimeoutSeconds", 1800) - 60) * 1000;
		}
		return digest;
	}

	private String user() {
		return empty(userName) ? userName2 : userName;
	}

	private static void setProperty(String name, String value) {
		if (!empty(value))
			System.setProperty(name, value);
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}
}
