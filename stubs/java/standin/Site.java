// Part of the SharePoint stand-in (a stand-in for a server that cannot be had here): the site, its lists, items and files.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The seeded site collection in memory: webs, lists with fields and content types, items, folders and files.
 */
final class Site {
	static final String ARGUMENT = "-2147024809, System.ArgumentException";
	static final String CLIENT_QUERY = "-1, Microsoft.SharePoint.Client.InvalidClientQueryException";
	static final String VALIDATION = "-2146232832, Microsoft.SharePoint.SPFieldValidationException";
	static final String CHECKOUT = "-2130575306, Microsoft.SharePoint.SPFileCheckOutException";
	/** Field types in FieldTypeKind order. */
	private static final List<String> KINDS = List.of("Invalid", "Integer", "Text", "Note", "DateTime", "Counter",
			"Choice", "Lookup", "Boolean", "Number", "Currency", "URL", "Computed", "Threading", "Guid", "MultiChoice",
			"GridChoice", "Calculated", "File", "Attachments", "User", "Recurrence", "CrossProjectLink", "ModStat",
			"Error", "ContentTypeId");

	/** A SharePoint error: HTTP status, error code and message. */
	static final class Fault extends RuntimeException {
		final int status;
		final String code;

		Fault(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	/** A web: its id, title, server-relative URL and lists. */
	static final class Web {
		final JSONObject d;
		final String url;
		final List<SpList> lists = new ArrayList<>();

		Web(JSONObject d) {
			this.d = d;
			url = d.getString("ServerRelativeUrl");
		}
	}

	/** A list field; d is its Field JSON. */
	static final class Field {
		final String name, type;
		final JSONObject d;

		Field(String name, JSONObject def, boolean required) {
			this.name = name;
			type = def.getString("TypeAsString");
			d = new JSONObject(def.toMap()).put("InternalName", name).put("StaticName", name)
					.put("EntityPropertyName", entityName()).put("FieldTypeKind", KINDS.indexOf(type))
					.put("Required", required || def.optBoolean("Required")).put("Hidden", def.optBoolean("Hidden"))
					.put("ReadOnlyField", def.optBoolean("ReadOnlyField"));
			if (type.equals("Text"))
				d.put("MaxLength", def.optInt("MaxLength", 255));
			if (type.equals("Number") || type.equals("Currency"))
				d.put("MinimumValue", def.optNumber("MinimumValue", -Double.MAX_VALUE))
						.put("MaximumValue", def.optNumber("MaximumValue", Double.MAX_VALUE));
			if (type.equals("Choice"))
				d.put("FillInChoice", def.optBoolean("FillInChoice")).put("Choices", results(def.getJSONArray("Choices").toList()));
		}

		String entityName() {
			return name.startsWith("_") ? "OData_" + name : name;
		}

		boolean numeric() {
			return type.equals("Number") || type.equals("Currency") || type.equals("Integer") || type.equals("Counter");
		}
	}

	/** A list content type. */
	record ContentType(String id, String name, List<Field> fields) {
	}

	/** A list or library with its items; a library's files are items holding bytes. */
	static final class SpList {
		final Web web;
		final JSONObject d;
		final String id, title, root;
		final List<Field> fields = new ArrayList<>();
		final List<ContentType> types = new ArrayList<>();
		final List<Item> items = new ArrayList<>();
		int nextId = 1;

		SpList(Web web, JSONObject d, JSONObject defs, JSONArray system) {
			this.web = web;
			this.d = d;
			id = d.getString("Id");
			title = d.getString("Title");
			root = web.url + "/" + d.getString("RootFolder");
			List<Object> required = d.has("Required") ? d.getJSONArray("Required").toList() : List.of();
			Map<String, Field> byName = new LinkedHashMap<>();
			for (Object o : d.getJSONArray("ContentTypes")) {
				JSONObject c = (JSONObject) o;
				List<Field> fs = new ArrayList<>();
				for (Object n : c.getJSONArray("Fields"))
					fs.add(byName.computeIfAbsent((String) n, k -> new Field(k, defs.getJSONObject(k), required.contains(k))));
				types.add(new ContentType(c.getString("Id"), c.getString("Name"), fs));
			}
			for (Object n : system)
				byName.computeIfAbsent((String) n, k -> new Field(k, defs.getJSONObject(k), false));
			fields.addAll(byName.values());
		}

		String entityType() {
			String n = root.substring(root.lastIndexOf('/') + 1);
			return "SP.Data." + Character.toUpperCase(n.charAt(0)) + n.substring(1) + (d.getInt("BaseType") == 0 ? "ListItem" : "Item");
		}

		/** The field by internal or entity property name ("Id" is ID), or null. */
		Field field(String name) {
			String n = name.equals("Id") ? "ID" : name.startsWith("OData_") ? name.substring(6) : name;
			return fields.stream().filter(f -> f.name.equals(n)).findFirst().orElse(null);
		}

		/** The content type by id or name, or null. */
		ContentType type(String idOrName) {
			return types.stream().filter(t -> t.id.equalsIgnoreCase(idOrName) || t.name.equals(idOrName)).findFirst().orElse(null);
		}

		/** The id of the first folder (or non-folder) content type. */
		String defaultType(boolean folder) {
			for (ContentType t : types)
				if (t.id.startsWith("0x0120") == folder)
					return t.id;
			return folder ? "0x0120" : types.get(0).id;
		}

		Item item(int id) {
			return items.stream().filter(i -> i.id == id).findFirst()
					.orElseThrow(() -> new Fault(404, ARGUMENT, "Item does not exist. It may have been deleted by another user."));
		}
	}

	/** A list item; its values are SharePoint strings by internal name, bytes are set for a file. */
	static final class Item {
		final SpList list;
		final int id;
		final Map<String, String> values = new HashMap<>();
		int version = 1;
		byte[] bytes;
		boolean checkedOut;

		Item(SpList list, int id) {
			this.list = list;
			this.id = id;
		}

		String path() {
			return values.get("FileRef");
		}

		boolean folder() {
			return "1".equals(values.get("FSObjType"));
		}
	}

	final JSONObject user, app;
	final List<Web> webs = new ArrayList<>();

	/** Loads the seed standin/seed.json from the class path. */
	Site() {
		JSONObject seed;
		try (InputStream in = Site.class.getResourceAsStream("seed.json")) {
			seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		user = seed.getJSONObject("user");
		app = seed.getJSONObject("app");
		for (Object o : seed.getJSONArray("webs")) {
			Web web = new Web((JSONObject) o);
			for (Object l : web.d.getJSONArray("lists"))
				web.lists.add(new SpList(web, (JSONObject) l, seed.getJSONObject("fields"), seed.getJSONArray("SystemFields")));
			webs.add(web);
		}
	}

	static Fault notFound() {
		return new Fault(404, "-2130575338, Microsoft.SharePoint.SPException", "File Not Found.");
	}

	static Fault exists(String path) {
		return new Fault(400, "-2130575257, Microsoft.SharePoint.SPException",
				"A file with the name '" + path + "' already exists. It was last modified by another user.");
	}

	static Fault notCheckedOut(String path) {
		return new Fault(400, CHECKOUT, "The file \"" + path + "\" is not checked out. You must first check out this document before making changes.");
	}

	static String parent(String path) {
		return path.substring(0, Math.max(path.lastIndexOf('/'), 0));
	}

	static String trim(String path) {
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	Web web(String url) {
		return webs.stream().filter(w -> w.url.equalsIgnoreCase(url)).findFirst().orElse(null);
	}

	/** The file or folder item at the server-relative path, or null. */
	Item find(Web web, String path) {
		String p = trim(path);
		for (SpList l : web.lists)
			for (Item i : l.items)
				if (i.path().equalsIgnoreCase(p))
					return i;
		return null;
	}

	/** The file (folder false) or folder item at the path; else File Not Found. */
	Item find(Web web, String path, boolean folder) {
		Item i = find(web, path);
		if (i == null || i.folder() != folder)
			throw notFound();
		return i;
	}

	/** The list holding the folder at the path (its root folder or a folder item); else File Not Found. */
	SpList folder(Web web, String path) {
		String p = trim(path);
		for (SpList l : web.lists)
			if (l.root.equalsIgnoreCase(p))
				return l;
		return find(web, p, true).list;
	}

	/** Parses a written value into the item values: content type, or a field that is not read-only. */
	void put(SpList list, Map<String, String> values, String name, Object raw) {
		String v = raw == null || raw == JSONObject.NULL ? null : String.valueOf(raw);
		if (name.equals("ContentTypeId") || name.equals("ContentType")) {
			ContentType t = v == null ? null : list.type(v);
			if (t == null)
				throw new Fault(400, ARGUMENT, "The content type '" + v + "' does not exist in the list '" + list.title + "'.");
			values.put("ContentTypeId", t.id);
			return;
		}
		Field f = list.field(name);
		if (f == null)
			throw new Fault(400, CLIENT_QUERY, "The property '" + name + "' does not exist on type '" + list.entityType()
					+ "'. Make sure to only use property names that are defined by the type.");
		if (f.d.getBoolean("ReadOnlyField"))
			throw new Fault(400, "-2147352571, Microsoft.SharePoint.SPException",
					"Invalid data has been used to update the list item. The field you are trying to update may be read only.");
		String s = normalize(f, v), title = f.d.getString("Title"), bad = null;
		if (s != null && f.type.equals("Text") && s.length() > f.d.getInt("MaxLength"))
			bad = "The value of the field '" + title + "' is longer than " + f.d.getInt("MaxLength") + " characters.";
		else if (s != null && f.type.equals("Choice") && !f.d.getBoolean("FillInChoice")
				&& !f.d.getJSONObject("Choices").getJSONArray("results").toList().contains(s))
			bad = "The value '" + s + "' is not one of the choices of the field '" + title + "'.";
		else if (s != null && f.d.has("MinimumValue") && (Double.parseDouble(s) < f.d.getDouble("MinimumValue")
				|| Double.parseDouble(s) > f.d.getDouble("MaximumValue")))
			bad = "The value of the field '" + title + "' must be between " + f.d.get("MinimumValue") + " and " + f.d.get("MaximumValue") + ".";
		if (bad != null)
			throw new Fault(400, VALIDATION, bad);
		values.put(f.name, s);
	}

	/** A value made a stored SharePoint string by the field's type (empty is null); unparsable is a 400 Fault. */
	static String normalize(Field f, String v) {
		if (v == null || v.isEmpty())
			return null;
		try {
			if (f.numeric())
				return new BigDecimal(v.trim()).stripTrailingZeros().toPlainString();
			switch (f.type) {
			case "Boolean":
				if (v.matches("(?i)true|1|yes"))
					return "1";
				if (v.matches("(?i)false|0|no"))
					return "0";
				throw new IllegalArgumentException(v);
			case "DateTime":
				Instant t;
				if (v.length() == 10)
					t = LocalDate.parse(v).atStartOfDay(ZoneOffset.UTC).toInstant();
				else {
					TemporalAccessor a = DateTimeFormatter.ISO_DATE_TIME.parseBest(v, OffsetDateTime::from, LocalDateTime::from);
					t = a instanceof OffsetDateTime o ? o.toInstant() : ((LocalDateTime) a).toInstant(ZoneOffset.UTC);
				}
				return t.truncatedTo(ChronoUnit.SECONDS).toString();
			case "URL":
				int i = v.indexOf(", ");
				String url = (i < 0 ? v : v.substring(0, i)).trim();
				if (url.isEmpty())
					return null;
				if (!url.matches("[A-Za-z][A-Za-z0-9+.-]*:.+|/.*"))
					throw new IllegalArgumentException(url);
				return url + ", " + (i < 0 ? url : v.substring(i + 2));
			default:
				return v;
			}
		} catch (RuntimeException e) {
			throw new Fault(400, VALIDATION, "Invalid " + f.type + " value '" + v + "' for the field '" + f.d.getString("Title") + "'.");
		}
	}

	/** Compares two stored values of the field (null first); numbers by value, text ignoring case. */
	static int compare(Field f, String a, String b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		return f.numeric() ? new BigDecimal(a).compareTo(new BigDecimal(b)) : a.compareToIgnoreCase(b);
	}

	/** Adds an item (a folder when folder is true) under the folder path; named by FileLeafRef or "<id>_.000". */
	Item add(SpList list, String parent, boolean folder, Map<String, String> values) {
		String leaf = values.get("FileLeafRef");
		if (leaf != null && find(list.web, parent + "/" + leaf) != null)
			throw exists(parent + "/" + leaf);
		Item it = new Item(list, list.nextId++);
		it.values.put("ContentTypeId", list.defaultType(folder));
		it.values.putAll(values);
		it.values.put("ID", String.valueOf(it.id));
		it.values.put("FSObjType", folder ? "1" : "0");
		it.values.put("FileLeafRef", leaf != null ? leaf : it.id + "_.000");
		it.values.put("FileRef", trim(parent) + "/" + it.values.get("FileLeafRef"));
		list.items.add(it);
		return it;
	}

	/** Creates the folder at the path (its parent must exist), or returns the existing one. */
	Item addFolder(Web web, String path) {
		String p = trim(path);
		Item it = find(web, p);
		return it != null ? it : add(folder(web, parent(p)), parent(p), true, Map.of("FileLeafRef", p.substring(p.lastIndexOf('/') + 1)));
	}

	/** Stores a file's bytes in the folder; a video library keeps it in a video set folder of its name. */
	Item upload(Web web, String folder, String url, byte[] bytes, boolean overwrite) {
		String path = url.startsWith("/") ? url : trim(folder) + "/" + url, name = path.substring(path.lastIndexOf('/') + 1);
		SpList list = folder(web, parent(path));
		if (list.d.getInt("BaseTemplate") == 851) {
			if (find(web, path) == null)
				add(list, parent(path), true, Map.of("FileLeafRef", name));
			path = path + "/" + name;
		}
		Item it = find(web, path);
		if (it != null && !overwrite)
			throw exists(path);
		if (it == null)
			it = add(list, parent(path), false, Map.of("FileLeafRef", name));
		it.bytes = bytes;
		it.checkedOut |= list.d.optBoolean("ForceCheckout");
		it.version++;
		return it;
	}

	/** Throws unless the file may change: checked out, or in a library that does not require checkout. */
	static void requireCheckout(Item it) {
		if (it.bytes != null && it.list.d.optBoolean("ForceCheckout") && !it.checkedOut)
			throw notCheckedOut(it.path());
	}

	/** Writes parsed values into the item; a new FileLeafRef renames it (a file keeps its extension). */
	void update(Item it, Map<String, String> values) {
		requireCheckout(it);
		Map<String, String> v = new HashMap<>(values);
		String leaf = v.remove("FileLeafRef"), old = it.path();
		String was = it.values.get("FileLeafRef");
		if (leaf != null && it.bytes != null && leaf.lastIndexOf('.') < 0 && was.lastIndexOf('.') >= 0)
			leaf += was.substring(was.lastIndexOf('.'));
		if (leaf != null && !leaf.equals(was)) {
			String path = parent(old) + "/" + leaf;
			if (find(it.list.web, path) != null)
				throw exists(path);
			for (Item i : it.list.items)
				if (i.path().startsWith(old + "/"))
					i.values.put("FileRef", path + i.path().substring(old.length()));
			it.values.put("FileRef", path);
			it.values.put("FileLeafRef", leaf);
		}
		it.values.putAll(v);
		it.version++;
	}

	/** Removes the item, and a folder's content with it. */
	void delete(Item it) {
		it.list.items.removeIf(i -> i == it || i.path().startsWith(it.path() + "/"));
	}

	static JSONObject results(Collection<?> c) {
		return new JSONObject().put("results", new JSONArray(c));
	}

	static JSONObject deferred(String uri) {
		return new JSONObject().put("__deferred", new JSONObject().put("uri", uri));
	}

	static JSONObject meta(String uri, String type) {
		JSONObject m = new JSONObject().put("type", type);
		return uri == null ? m : m.put("id", uri).put("uri", uri);
	}

	/** The API URL of a list; base is "http://host:port". */
	static String listUri(String base, SpList l) {
		return base + l.web.url + "/_api/Web/Lists(guid'" + l.id + "')";
	}

	static JSONObject webJson(String base, Web w) {
		return new JSONObject().put("__metadata", meta(base + w.url + "/_api/Web", "SP.Web")).put("Id", w.d.getString("Id"))
				.put("Title", w.d.getString("Title")).put("Url", base + w.url).put("ServerRelativeUrl", w.url);
	}

	static JSONObject listJson(String base, SpList l, Set<String> expand) {
		String uri = listUri(base, l);
		JSONObject o = new JSONObject().put("__metadata", meta(uri, "SP.List")).put("ListItemEntityTypeFullName", l.entityType())
				.put("ItemCount", l.items.size()).put("ForceCheckout", l.d.optBoolean("ForceCheckout"));
		for (String k : List.of("Id", "Title", "BaseType", "BaseTemplate"))
			o.put(k, l.d.get(k));
		o.put("RootFolder", expand.contains("rootfolder") ? folderJson(l, l.root) : deferred(uri + "/RootFolder"));
		return o.put("Fields", expand.contains("fields") ? fieldsJson(l.fields) : deferred(uri + "/Fields"));
	}

	static JSONObject fieldsJson(List<Field> fields) {
		return results(fields.stream().map(f -> f.d).toList());
	}

	static JSONObject typeJson(ContentType t, boolean expand) {
		return new JSONObject().put("__metadata", meta(null, "SP.ContentType")).put("StringId", t.id).put("Name", t.name)
				.put("Id", new JSONObject().put("__metadata", meta(null, "SP.ContentTypeId")).put("StringValue", t.id))
				.put("Fields", expand ? fieldsJson(t.fields) : deferred(""));
	}

	static JSONObject folderJson(SpList l, String path) {
		return new JSONObject().put("__metadata", meta(null, "SP.Folder")).put("Name", path.substring(path.lastIndexOf('/') + 1))
				.put("ServerRelativeUrl", path).put("ItemCount", l.items.stream().filter(i -> parent(i.path()).equalsIgnoreCase(path)).count());
	}

	static JSONObject fileJson(Item it) {
		return new JSONObject().put("__metadata", meta(null, "SP.File")).put("Name", it.values.get("FileLeafRef"))
				.put("ServerRelativeUrl", it.path()).put("Length", String.valueOf(it.bytes.length))
				.put("CheckOutType", it.checkedOut ? 0 : 2);
	}

	/** Item JSON: all fields, or the selected ones (null = all) with Id, ID and FileSystemObjectType. */
	static JSONObject itemJson(String base, Item it, Set<String> select) {
		String uri = listUri(base, it.list) + "/Items(" + it.id + ")";
		JSONObject o = new JSONObject().put("__metadata", meta(uri, it.list.entityType()).put("etag", "\"" + it.version + "\""))
				.put("FileSystemObjectType", it.folder() ? 1 : 0).put("Id", it.id).put("ID", it.id);
		for (Field f : it.list.fields)
			if (select == null || select.contains(f.name) || select.contains(f.entityName()))
				o.put(f.entityName(), value(f, it.values.get(f.name)));
		return o;
	}

	/** A stored value as item JSON. */
	static Object value(Field f, String v) {
		if (v == null)
			return JSONObject.NULL;
		if (f.numeric())
			return new BigDecimal(v);
		if (f.type.equals("Boolean"))
			return v.equals("1");
		if (f.type.equals("URL")) {
			int i = v.indexOf(", ");
			return new JSONObject().put("__metadata", meta(null, "SP.FieldUrlValue")).put("Url", v.substring(0, i))
					.put("Description", v.substring(i + 2));
		}
		return v;
	}
}
