// Part of the SharePoint stand-in (a stand-in for a server that cannot be had here): its HTTP server and endpoints.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.Site.Fault;
import standin.Site.Item;
import standin.Site.SpList;
import standin.Site.Web;

/**
 * A small working SharePoint stand-in on the loopback interface: the REST endpoints the plug-in calls, answered from
 * the seeded site held in memory, with Basic sign-in, app-only tokens and request digests.
 */
public final class SharePointStandIn {
	private static final Pattern ARG = Pattern.compile("(?:(\\w+)=)?(?:guid)?(?:'((?:[^']|'')*)'|([^,']+))");
	private static final Pattern TOKEN_PATH = Pattern.compile("/([^/]+)/tokens/OAuth/2");
	private static final String WIKI_TEMPLATE = "<%-- Wiki page of the SharePoint stand-in --%><html><body><div class=\"wiki\"></div></body></html>";

	private final HttpServer server;
	private final Site site = new Site();
	/**
	 * Digests and tokens are kept for the server's whole life and never expire here, though
	 * SharePoint rejects a request digest after FormDigestTimeoutSeconds and an app-only token
	 * after its expires_in seconds.
	 */
	private final Set<String> digests = new HashSet<>(), tokens = new HashSet<>();
	private final SecureRandom random = new SecureRandom();

	/** One request: its web, path segments {name in lower case, arguments}, query, body and base URL. */
	private record Call(HttpExchange ex, Web web, List<String[]> path, Map<String, String> query, byte[] body, String base) {
		String name(int i) {
			return i < path.size() ? path.get(i)[0] : "";
		}

		Map<String, String> args(int i) {
			Map<String, String> m = new HashMap<>();
			Matcher x = ARG.matcher(i < path.size() && path.get(i)[1] != null ? path.get(i)[1] : "");
			while (x.find())
				m.put(x.group(1) == null ? "" : x.group(1).toLowerCase(), x.group(2) != null ? x.group(2).replace("''", "'") : x.group(3));
			return m;
		}

		String method() {
			String m = ex.getRequestHeaders().getFirst("X-HTTP-Method");
			return m != null ? m.toUpperCase() : ex.getRequestMethod();
		}

		JSONObject json() {
			return new JSONObject(new String(body, StandardCharsets.UTF_8));
		}

		String webUrl() {
			return base + web.url;
		}

		Fault unknown() {
			return noResource(ex.getRequestURI().getPath());
		}
	}

	/** An answer: status and the value of "d" (JSON), raw bytes, or nothing. */
	private record Answer(int status, Object d) {
	}

	private SharePointStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a stand-in with freshly seeded state on the loopback port (0 = a free port). */
	public static SharePointStandIn start(int port) throws IOException {
		return new SharePointStandIn(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Runs the stand-in on the given port (default 8090, 0 = a free one) and prints its base URL. */
	public static void main(String[] args) throws IOException {
		SharePointStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("http://127.0.0.1:" + s.getPort());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			Matcher t = TOKEN_PATH.matcher(path);
			int api = path.toLowerCase().indexOf("/_api/");
			if (t.matches() && ex.getRequestMethod().equals("POST"))
				token(ex, t.group(1), query(new String(body, StandardCharsets.UTF_8)));
			else if (api < 0)
				throw noResource(path);
			else if (!signedIn(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SharePoint\"");
				throw new Fault(401, "-2147024891, System.UnauthorizedAccessException",
						"Access denied. You do not have permission to perform this action or access this resource.");
			} else {
				Web web = site.web(path.substring(0, api));
				if (web == null)
					throw Site.notFound();
				String host = ex.getRequestHeaders().getFirst("Host");
				Call c = new Call(ex, web, segments(path.substring(api + 6)), query(ex.getRequestURI().getRawQuery()), body,
						"http://" + (host != null ? host : "127.0.0.1:" + getPort()));
				if (ex.getRequestMethod().equals("POST") && !c.name(0).equals("contextinfo")
						&& !digests.contains(ex.getRequestHeaders().getFirst("X-RequestDigest")))
					throw new Fault(403, "-2130575251, Microsoft.SharePoint.SPException",
							"The security validation for this page is invalid and might be corrupted. Please use your web browser's Back button to try your operation again.");
				Answer a = route(c);
				send(ex, a.status, a.d instanceof byte[] b ? b : a.d == null ? null : new JSONObject().put("d", a.d));
			}
		} catch (Fault f) {
			send(ex, f.status, error(f.code, f.getMessage()));
		} catch (RuntimeException e) {
			send(ex, 400, error("-1, " + e.getClass().getName(), String.valueOf(e.getMessage())));
		} finally {
			ex.close();
		}
	}

	private static JSONObject error(String code, String message) {
		return new JSONObject().put("error", new JSONObject().put("code", code)
				.put("message", new JSONObject().put("lang", "en-US").put("value", message)));
	}

	/** Sends JSON, raw bytes, or no body (null). */
	private static void send(HttpExchange ex, int status, Object body) throws IOException {
		byte[] b = body instanceof byte[] raw ? raw : body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
		if (b != null)
			ex.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "application/octet-stream" : "application/json;odata=verbose;charset=utf-8");
		ex.sendResponseHeaders(status, b == null ? -1 : b.length);
		if (b != null)
			ex.getResponseBody().write(b);
	}

	private boolean signedIn(String auth) {
		if (auth == null)
			return false;
		if (auth.regionMatches(true, 0, "Bearer ", 0, 7))
			return tokens.contains(auth.substring(7).trim());
		if (!auth.regionMatches(true, 0, "Basic ", 0, 6))
			return false;
		String up;
		try {
			up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return false;
		}
		int i = up.indexOf(':');
		return i > 0 && up.substring(0, i).equalsIgnoreCase(site.user.getString("name"))
				&& up.substring(i + 1).equals(site.user.getString("password"));
	}

	/** An app-only token for the seeded tenant, client id and secret (client-credentials grant). */
	private void token(HttpExchange ex, String tenant, Map<String, String> form) throws IOException {
		String t = site.app.getString("tenant"), resource = form.getOrDefault("resource", "");
		if (!tenant.equals(t) || !"client_credentials".equals(form.get("grant_type"))
				|| !(site.app.getString("clientId") + "@" + t).equals(form.get("client_id"))
				|| !site.app.getString("secret").equals(form.get("client_secret"))
				|| !resource.startsWith("00000003-0000-0ff1-ce00-000000000000/") || !resource.endsWith("@" + t)) {
			send(ex, 401, new JSONObject().put("error", "invalid_client")
					.put("error_description", "The tenant, client id, client secret or resource is not valid."));
			return;
		}
		String token = hex(32);
		tokens.add(token);
		send(ex, 200, new JSONObject().put("token_type", "Bearer").put("access_token", token).put("expires_in", "3599")
				.put("resource", resource));
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return HexFormat.of().withUpperCase().formatHex(b);
	}

	/** A query string (or form) decoded, keys in lower case. */
	private static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<>();
		if (q != null)
			for (String p : q.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8).toLowerCase(),
							URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	/** The path after _api/ split at slashes outside quotes and parentheses: {name in lower case, arguments or null}. */
	private static List<String[]> segments(String path) {
		List<String[]> r = new ArrayList<>();
		int depth = 0, start = 0;
		boolean quoted = false;
		for (int i = 0; i <= path.length(); i++) {
			char c = i < path.length() ? path.charAt(i) : '/';
			if (c == '\'')
				quoted = !quoted;
			else if (!quoted && (c == '(' || c == ')'))
				depth += c == '(' ? 1 : -1;
			else if (!quoted && depth == 0 && c == '/') {
				String s = path.substring(start, i);
				int p = s.indexOf('(');
				if (!s.isEmpty())
					r.add(new String[] { (p < 0 ? s : s.substring(0, p)).toLowerCase(), p < 0 ? null : s.substring(p + 1, s.lastIndexOf(')')) });
				start = i + 1;
			}
		}
		return r;
	}

	private static Set<String> names(String list) {
		return list == null || list.isBlank() || list.trim().equals("*") ? null : new LinkedHashSet<>(Arrays.asList(list.trim().split("\\s*,\\s*")));
	}

	private static Fault noResource(String path) {
		return new Fault(404, "-1, Microsoft.SharePoint.Client.ResourceNotFoundException", "Cannot find resource for the request " + path + ".");
	}

	private Answer route(Call c) {
		String m = c.method();
		if (c.name(0).equals("contextinfo") && m.equals("POST")) {
			String digest = "0x" + hex(64) + "," + DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss -0000", Locale.ENGLISH).format(ZonedDateTime.now(ZoneOffset.UTC));
			digests.add(digest);
			// The answer carries only the digest, its timeout and the web URL, fewer properties
			// than SharePoint's GetContextWebInformation, which also has LibraryVersion and
			// SiteFullUrl among others.
			return new Answer(200, new JSONObject().put("GetContextWebInformation", new JSONObject().put("FormDigestValue", digest)
					.put("FormDigestTimeoutSeconds", 1800).put("WebFullUrl", c.webUrl())));
		}
		if (!c.name(0).equals("web"))
			throw c.unknown();
		switch (c.name(1)) {
		case "":
			return new Answer(200, Site.webJson(c.base, c.web));
		case "lists":
			return list(c, m);
		case "folders":
			if (!m.equals("POST"))
				break;
			Item f = site.addFolder(c.web, c.json().getString("ServerRelativeUrl"));
			return new Answer(201, Site.folderJson(f.list, f.path()));
		case "getfilebyserverrelativeurl":
			return file(c, m, site.find(c.web, c.args(1).get(""), false));
		case "getfolderbyserverrelativeurl":
			return folder(c, m, c.args(1).get(""));
		}
		throw c.unknown();
	}

	/** A list by title or id, and its fields, content types and items. */
	private Answer list(Call c, String m) {
		boolean byId = c.path.get(1)[1] != null;
		String key = byId ? c.args(1).get("") : c.name(2).equals("getbytitle") ? c.args(2).get("") : null;
		if (key == null)
			throw c.unknown();
		SpList l = c.web.lists.stream().filter(x -> byId ? x.id.equalsIgnoreCase(key) : x.title.equalsIgnoreCase(key)).findFirst()
				.orElseThrow(() -> new Fault(404, "-2130575322, Microsoft.SharePoint.SPException",
						"List '" + key + "' does not exist at site with URL '" + c.webUrl() + "'."));
		int k = byId ? 2 : 3;
		Set<String> expand = new HashSet<>(Arrays.asList(c.query.getOrDefault("$expand", "").toLowerCase().split("\\s*,\\s*")));
		Set<String> select = names(c.query.get("$select"));
		switch (c.name(k) + " " + m) {
		case " GET":
			return new Answer(200, Site.listJson(c.base, l, expand));
		case "fields GET":
			return new Answer(200, Site.fieldsJson(l.fields));
		case "contenttypes GET":
			return new Answer(200, Site.results(l.types.stream().map(t -> Site.typeJson(t, expand.contains("fields"))).toList()));
		case "getitems POST":
			// Only ViewXml is read from the query; other CamlQuery properties such as
			// ListItemCollectionPosition and FolderServerRelativeUrl are ignored, so this call
			// offers no paging, unlike SharePoint.
			ItemQuery cq = ItemQuery.caml(l, c.json().getJSONObject("query").getString("ViewXml"));
			return new Answer(200, Site.results(cq.run().stream().map(i -> Site.itemJson(c.base, i, cq.fields)).toList()));
		case "addvalidateupdateitemusingpath POST":
			return addValidate(c, l);
		case "items GET":
			if (c.path.get(k)[1] != null)
				return new Answer(200, Site.itemJson(c.base, l.item(Integer.parseInt(c.args(k).get(""))), select));
			return page(c, l, select);
		case "items POST":
			return new Answer(201, Site.itemJson(c.base, site.add(l, l.root, false, values(l, c.json())), null));
		case "items MERGE":
			// No If-Match header is checked, so a stale etag never gets SharePoint's 412
			// precondition failure and the update always goes through.
			site.update(l.item(Integer.parseInt(c.args(k).get(""))), values(l, c.json()));
			return new Answer(204, null);
		case "items DELETE":
			site.delete(l.item(Integer.parseInt(c.args(k).get(""))));
			return new Answer(200, null);
		}
		throw c.unknown();
	}

	/** The written values of an item body (items POST, MERGE), parsed; a wrong entity type is a 400. */
	private Map<String, String> values(SpList l, JSONObject body) {
		JSONObject meta = body.optJSONObject("__metadata");
		if (meta != null && !l.entityType().equals(meta.optString("type")))
			throw new Fault(400, Site.CLIENT_QUERY, "A type named '" + meta.optString("type")
					+ "' could not be resolved by the model. When a model is available, each type name must resolve to a valid type.");
		Map<String, String> v = new HashMap<>();
		for (String k : body.keySet())
			if (!k.equals("__metadata"))
				site.put(l, v, k, urlText(l.field(k), body.get(k)));
		return v;
	}

	/** A URL field's SP.FieldUrlValue made the form text "url, description"; any other value of it is a 400. */
	private static Object urlText(Site.Field f, Object raw) {
		if (f == null || !f.type.equals("URL") || raw == JSONObject.NULL)
			return raw;
		if (!(raw instanceof JSONObject o) || !o.has("Url"))
			throw new Fault(400, Site.CLIENT_QUERY, "A value of the field '" + f.name + "' must be an SP.FieldUrlValue object.");
		return o.optString("Url") + ", " + o.optString("Description");
	}

	/** One page of the filtered, ordered items and the link to the next while more remain. */
	private Answer page(Call c, SpList l, Set<String> select) {
		List<Item> all = ItemQuery.odata(l, c.query.get("$filter"), c.query.get("$orderby")).run();
		int top = Integer.parseInt(c.query.getOrDefault("$top", "100")), from = 0;
		Matcher last = Pattern.compile("p_ID=(\\d+)").matcher(c.query.getOrDefault("$skiptoken", ""));
		if (last.find())
			for (int i = 0; i < all.size(); i++)
				if (all.get(i).id == Integer.parseInt(last.group(1)))
					from = i + 1;
		List<Item> page = all.subList(from, Math.min(all.size(), from + top));
		JSONObject d = Site.results(page.stream().map(i -> Site.itemJson(c.base, i, select)).toList());
		if (from + top < all.size()) {
			StringBuilder next = new StringBuilder(Site.listUri(c.base, l) + "/items?$skiptoken=")
					.append(encode("Paged=TRUE&p_ID=" + page.get(page.size() - 1).id)).append("&$top=").append(top);
			for (String p : List.of("$select", "$filter", "$orderby"))
				if (c.query.get(p) != null)
					next.append('&').append(p).append('=').append(encode(c.query.get(p)));
			d.put("__next", next.toString());
		}
		return new Answer(200, d);
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** An item (or folder) in a folder from form values, created only when no value fails. */
	private Answer addValidate(Call c, SpList l) {
		JSONObject b = c.json(), info = b.getJSONObject("listItemCreateInfo");
		JSONObject fp = info.optJSONObject("FolderPath");
		String folder = fp == null || fp.optString("DecodedUrl").isEmpty() ? l.root : Site.trim(fp.getString("DecodedUrl"));
		boolean isFolder = info.optInt("UnderlyingObjectType") == 1;
		if (site.folder(c.web, folder) != l)
			throw Site.notFound();
		Map<String, String> v = new HashMap<>();
		if (isFolder)
			v.put("FileLeafRef", info.getJSONObject("LeafName").getString("DecodedUrl"));
		List<JSONObject> results = new ArrayList<>();
		JSONArray form = b.optJSONArray("formValues");
		for (int i = 0; form != null && i < form.length(); i++) {
			JSONObject fv = form.getJSONObject(i);
			String error = null;
			try {
				site.put(l, v, fv.getString("FieldName"), fv.opt("FieldValue"));
			} catch (Fault f) {
				error = f.getMessage();
			}
			results.add(result(fv.getString("FieldName"), fv.opt("FieldValue"), error));
		}
		Site.ContentType type = l.type(v.getOrDefault("ContentTypeId", l.defaultType(isFolder)));
		for (Site.Field f : type == null ? List.<Site.Field>of() : type.fields())
			if (f.d.getBoolean("Required") && v.get(f.name) == null) {
				JSONObject r = results.stream().filter(x -> x.getString("FieldName").equals(f.name)).findFirst().orElse(null);
				if (r == null)
					results.add(r = result(f.name, null, null));
				r.put("ErrorMessage", "You can't leave this blank.").put("HasException", true);
			}
		boolean failed = results.stream().anyMatch(r -> r.getBoolean("HasException"));
		int id = failed ? 0 : site.add(l, folder, isFolder, v).id;
		if (!failed)
			results.add(result("Id", String.valueOf(id), null));
		results.forEach(r -> r.put("ItemId", id));
		return new Answer(200, new JSONObject().put("AddValidateUpdateItemUsingPath", Site.results(results)));
	}

	private static JSONObject result(String field, Object value, String error) {
		return new JSONObject().put("FieldName", field).put("FieldValue", value == null ? JSONObject.NULL : value)
				.put("ErrorMessage", error == null ? JSONObject.NULL : error).put("HasException", error != null);
	}

	/** A file's item, check-out and check-in, bytes, deletion. */
	private Answer file(Call c, String m, Item f) {
		switch (c.name(2) + " " + m) {
		case " DELETE":
			site.delete(f);
			return new Answer(200, null);
		case "listitemallfields GET":
			return new Answer(200, Site.itemJson(c.base, f, null));
		case "checkout POST":
			if (f.checkedOut)
				throw new Fault(400, Site.CHECKOUT, "The file \"" + f.path() + "\" is checked out for editing by " + site.user.getString("name") + ".");
			f.checkedOut = true;
			return new Answer(200, new JSONObject().put("CheckOut", JSONObject.NULL));
		// The comment and checkintype arguments are ignored, so every check-in raises the version
		// by one, where SharePoint treats minor, major and overwrite check-ins differently.
		case "checkin POST":
			if (!f.checkedOut)
				throw Site.notCheckedOut(f.path());
			f.checkedOut = false;
			f.version++;
			return new Answer(200, new JSONObject().put("CheckIn", JSONObject.NULL));
		case "$value GET":
			return new Answer(200, f.bytes);
		case "$value PUT":
			Site.requireCheckout(f);
			f.bytes = c.body;
			f.version++;
			return new Answer(204, null);
		}
		throw c.unknown();
	}

	/** A folder's item, files added to it, its deletion. */
	private Answer folder(Call c, String m, String path) {
		String op = c.name(2) + (c.name(2).equals("files") ? "/" + c.name(3) : "") + " " + m;
		switch (op) {
		case " DELETE":
			site.delete(site.find(c.web, path, true));
			return new Answer(200, null);
		case "listitemallfields GET":
			return new Answer(200, Site.itemJson(c.base, site.find(c.web, path, true), null));
		case "files/add POST":
			Map<String, String> a = c.args(3);
			return new Answer(200, Site.fileJson(site.upload(c.web, path, a.get("url"), c.body, Boolean.parseBoolean(a.get("overwrite")))));
		case "files/addtemplatefile POST":
			byte[] page = WIKI_TEMPLATE.getBytes(StandardCharsets.UTF_8);
			return new Answer(200, Site.fileJson(site.upload(c.web, path, c.args(3).get("urloffile"), page, false)));
		}
		throw c.unknown();
	}
}
