package com.tibco.palette.bw6.sharepointrest.rs;

import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.enums.SPFieldType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPField;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPFieldCollection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPListItem;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPListItemCollection;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPBatMethodResult;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPBatResults;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPViewFields;
import com.tibco.palette.bw6.sharepointrest.rs.utils.SPRestStringUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * REST calls on the lists of a web and their items. Writes go one request per item; each item's
 * outcome is one result: its row data read back, or SharePoint's error code and message.
 */
public class SPRestListsRS {
	private final SPRestConnection connection;

	public SPRestListsRS(SPRestConnection connection) {
		this.connection = connection;
	}

	private static String list(String title) {
		return "_api/web/lists/GetByTitle(" + SPRestConnection.pathArg(title) + ")";
	}

	private static String listById(String id) {
		return "_api/web/lists(guid'" + id + "')";
	}

	private static String item(String title, int id) {
		return list(title) + "/items(" + id + ")";
	}

	/** The list with its fields and root folder. */
	public SPList getListByName(String title) throws LoginException, IOException {
		return new SPList(connection.read("GET", list(title) + "?$expand=Fields,RootFolder", null));
	}

	/** The list by id, with its fields and root folder. */
	public SPList getListById(String id) throws LoginException, IOException {
		return new SPList(connection.read("GET", listById(id) + "?$expand=Fields,RootFolder", null));
	}

	/** The fields of the list with that id. */
	public SPFieldCollection getListFields(String id) throws LoginException, IOException {
		return new SPFieldCollection(connection.read("GET", listById(id) + "/Fields", null));
	}

	/** The content types of the list, with their fields. */
	public List<SPContentType> getListContentTypes(String title) throws LoginException, IOException {
		JSONArray results = connection.read("GET", list(title) + "/ContentTypes?$expand=Fields", null).getJSONArray("results");
		List<SPContentType> types = new ArrayList<SPContentType>();
		for (int i = 0; i < results.length(); i++)
			types.add(new SPContentType(results.getJSONObject(i)));
		return types;
	}

	public SPBatResults removeGenericListItems(String title, int[] ids) throws LoginException, IOException {
		SPBatResults results = new SPBatResults();
		for (int id : ids)
			results.add(outcome(String.valueOf(id), connection.send("POST", item(title, id), "DELETE", null), null));
		return results;
	}

	/** Deletes each item's file (or folder), which removes the item with it. */
	public SPBatResults removeDocumentItems(String title, int[] ids) throws LoginException, IOException {
		SPBatResults results = new SPBatResults();
		for (int id : ids) {
			SPRestConnection.Response r = connection.send("GET", item(title, id) + "?$select=FileRef,FileSystemObjectType", null, null);
			if (r.ok()) {
				JSONObject d = r.d();
				r = connection.send("POST", SPRestWebsRS.fileOrFolder(d.getString("FileRef"), d.optInt("FileSystemObjectType")), "DELETE", null);
			}
			results.add(outcome(String.valueOf(id), r, null));
		}
		return results;
	}

	/** Items by a CAML query: ViewXml = "<View>" + query + viewFieldsXml + RowLimit + "</View>". */
	public SPListItemCollection getListItemsCAML(String title, String query, String viewFieldsXml, int rowLimit) throws LoginException, IOException {
		JSONObject camlQuery = new JSONObject().put("__metadata", new JSONObject().put("type", "SP.CamlQuery")).put("ViewXml",
				"<View>" + query + viewFieldsXml + (rowLimit > 0 ? "<RowLimit>" + rowLimit + "</RowLimit>" : "") + "</View>");
		return new SPListItemCollection(connection.read("POST", list(title) + "/GetItems", new JSONObject().put("query", camlQuery)));
	}

	/** Items by OData options, or the page at nextPage when that is set. */
	public SPListItemCollection getListItemsODATA(String title, String select, String filter, String orderBy, SPViewFields viewFields,
			int pageSize, String nextPage) throws LoginException, IOException {
		if (nextPage != null && !nextPage.isEmpty())
			return new SPListItemCollection(connection.read("GET", nextPage, null));
		StringBuilder query = new StringBuilder();
		String[][] options = { { "$select", select }, { "$filter", filter }, { "$orderby", orderBy }, { "$top", pageSize > 0 ? String.valueOf(pageSize) : null } };
		for (String[] o : options)
			if (o[1] != null && !o[1].isEmpty())
				query.append(query.length() == 0 ? "?" : "&").append(o[0]).append('=').append(SPRestConnection.encode(o[1]));
		return new SPListItemCollection(connection.read("GET", list(title) + "/items" + query, null));
	}

	/** Adds items to the list, or into a folder (server-relative or absolute URL) when that is set. */
	public SPBatResults addGenericListItems(String title, List<Map<String, String>> items, String folder, String entityType)
			throws LoginException, IOException, URISyntaxException {
		SPBatResults results = new SPBatResults();
		boolean toRoot = folder == null || folder.isEmpty();
		Set<String> urlFields = toRoot ? urlFields(getListByName(title)) : null;
		for (Map<String, String> fields : items) {
			if (toRoot) {
				SPRestConnection.Response r = connection.send("POST", list(title) + "/items", null, entity(entityType, fields, urlFields));
				results.add(r.ok() ? readBack(title, r.d().getInt("Id")) : outcome(null, r, null));
			} else
				results.add(addValidated(title, path(folder), null, 0, fields));
		}
		return results;
	}

	/** Creates each item's folder (BaseName, under the list root folder), then writes its other fields. */
	public SPBatResults addFolders(String title, List<Map<String, String>> items, String rootFolder, String entityType)
			throws LoginException, IOException, URISyntaxException {
		SPBatResults results = new SPBatResults();
		SPList list = getListByName(title);
		String root = folderRoot(list, rootFolder);
		Set<String> urlFields = urlFields(list);
		for (Map<String, String> fields : items) {
			String path = root + "/" + fields.get("BaseName");
			JSONObject folder = new JSONObject().put("__metadata", new JSONObject().put("type", "SP.Folder")).put("ServerRelativeUrl", path);
			SPRestConnection.Response r = connection.send("POST", "_api/web/folders", null, folder);
			if (r.ok())
				r = connection.send("GET", SPRestWebsRS.fileOrFolder(path, 1) + "/ListItemAllFields", null, null);
			int id = r.ok() ? r.d().getInt("Id") : 0;
			Map<String, String> values = otherFields(fields);
			if (id > 0 && !values.isEmpty())
				r = connection.send("POST", item(title, id), "MERGE", entity(entityType, values, urlFields));
			results.add(r.ok() ? readBack(title, id) : outcome(id > 0 ? String.valueOf(id) : null, r, null));
		}
		return results;
	}

	/** Creates each item's folder (BaseName, under the list root folder) with its other fields, in a Links list. */
	public SPBatResults addFolderToLinks(String title, List<Map<String, String>> items, String rootFolder, String entityType)
			throws LoginException, IOException, URISyntaxException {
		SPBatResults results = new SPBatResults();
		String root = folderRoot(getListByName(title), rootFolder);
		for (Map<String, String> fields : items) {
			String path = root + "/" + fields.get("BaseName");
			int cut = path.lastIndexOf('/');
			results.add(addValidated(title, path.substring(0, cut), path.substring(cut + 1), 1, otherFields(fields)));
		}
		return results;
	}

	/**
	 * Updates each item but for its "ID"; an "FSObjType" value is not written but must match the
	 * item, else the result carries no row data and nothing is written.
	 */
	public SPBatResults updateGenericListItems(String title, Map<Integer, Map<String, String>> items, String entityType)
			throws LoginException, IOException, URISyntaxException {
		SPBatResults results = new SPBatResults();
		Set<String> urlFields = urlFields(getListByName(title));
		for (Map.Entry<Integer, Map<String, String>> e : items.entrySet()) {
			int id = e.getKey();
			Map<String, String> values = new HashMap<String, String>(e.getValue());
			values.remove("ID");
			String fsObjType = values.remove("FSObjType");
			if (fsObjType != null) {
				SPRestConnection.Response r = connection.send("GET", list(title) + "/items?$filter="
						+ SPRestConnection.encode("Id eq " + id + " and FSObjType eq " + fsObjType), null, null);
				if (!r.ok() || r.d().getJSONArray("results").isEmpty()) {
					results.add(outcome(String.valueOf(id), r, null));
					continue;
				}
			}
			SPRestConnection.Response r = connection.send("POST", item(title, id), "MERGE", entity(entityType, values, urlFields));
			results.add(r.ok() ? readBack(title, id) : outcome(String.valueOf(id), r, null));
		}
		return results;
	}

	public SPBatResults updateOneGenericListItem(String title, int id, Map<String, String> fields, String entityType)
			throws LoginException, IOException, URISyntaxException {
		return updateGenericListItems(title, Collections.singletonMap(id, fields), entityType);
	}

	/** One result: the item's row data; a missing item throws RemoteException naming it, with SharePoint's answer. */
	public SPBatResults getListItemById(String title, int id) throws LoginException, IOException {
		SPRestConnection.Response r = connection.send("GET", item(title, id), null, null);
		if (!r.ok())
			throw new RemoteException("Item " + id + " of the list " + title + ": " + r.status + " " + r.errorText());
		SPBatResults results = new SPBatResults();
		results.add(new SPBatMethodResult(String.valueOf(id), null, null, new SPListItem(r.d())));
		return results;
	}

	/** The item's server-relative URL (FileRef). */
	public String getServerRelativeURL(String title, int id, int fsObjType) throws LoginException, IOException {
		return connection.read("GET", item(title, id) + "?$select=FileRef", null).getString("FileRef");
	}

	private SPBatMethodResult readBack(String title, int id) throws LoginException, IOException {
		SPRestConnection.Response r = connection.send("GET", item(title, id), null, null);
		return outcome(String.valueOf(id), r, r.ok() ? new SPListItem(r.d()) : null);
	}

	/** A success with the row data for a 2xx answer, else SharePoint's error code and message. */
	private static SPBatMethodResult outcome(String id, SPRestConnection.Response r, SPListItem row) {
		return r.ok() ? new SPBatMethodResult(id, null, null, row) : new SPBatMethodResult(id, r.errorCode(), r.errorText(), row);
	}

	/**
	 * Adds an item (type 0) or a folder named leaf (type 1) into a folder by
	 * AddValidateUpdateItemUsingPath; a value with an exception makes the result an error.
	 */
	private SPBatMethodResult addValidated(String title, String folder, String leaf, int type, Map<String, String> fields)
			throws LoginException, IOException {
		JSONObject info = new JSONObject().put("__metadata", new JSONObject().put("type", "SP.ListItemCreationInformationUsingPath"))
				.put("FolderPath", resourcePath(folder)).put("UnderlyingObjectType", type);
		if (leaf != null)
			info.put("LeafName", resourcePath(leaf));
		JSONArray formValues = new JSONArray();
		for (Map.Entry<String, String> f : fields.entrySet())
			formValues.put(new JSONObject().put("__metadata", new JSONObject().put("type", "SP.ListItemFormUpdateValue"))
					.put("FieldName", f.getKey()).put("FieldValue", f.getValue()));
		JSONObject body = new JSONObject().put("listItemCreateInfo", info).put("formValues", formValues).put("bNewDocumentUpdate", false);
		SPRestConnection.Response r = connection.send("POST", list(title) + "/AddValidateUpdateItemUsingPath", null, body);
		if (!r.ok())
			return outcome(null, r, null);
		int id = 0;
		JSONArray values = r.d().getJSONObject("AddValidateUpdateItemUsingPath").getJSONArray("results");
		for (int i = 0; i < values.length(); i++) {
			JSONObject v = values.getJSONObject(i);
			if (v.optBoolean("HasException"))
				return new SPBatMethodResult(null, v.optString("FieldName"), v.optString("ErrorMessage"), null);
			id = Math.max(id, v.optInt("ItemId"));
		}
		return readBack(title, id);
	}

	private static JSONObject resourcePath(String url) {
		return new JSONObject().put("__metadata", new JSONObject().put("type", "SP.ResourcePath")).put("DecodedUrl", url);
	}

	/** The item body: the entity type and the values as strings, but a URL field's value as an SP.FieldUrlValue. */
	private static JSONObject entity(String entityType, Map<String, String> fields, Set<String> urlFields) {
		JSONObject body = new JSONObject().put("__metadata", new JSONObject().put("type", entityType));
		for (Map.Entry<String, String> f : fields.entrySet())
			body.put(f.getKey(), urlFields.contains(f.getKey()) ? urlValue(f.getValue()) : f.getValue());
		return body;
	}

	/** "url, description" text as an SP.FieldUrlValue (the description is the URL when none is given); empty is null. */
	private static Object urlValue(String text) {
		if (text == null || text.isEmpty())
			return JSONObject.NULL;
		int i = text.indexOf(", ");
		String url = i < 0 ? text : text.substring(0, i);
		return new JSONObject().put("__metadata", new JSONObject().put("type", "SP.FieldUrlValue")).put("Url", url)
				.put("Description", i < 0 ? url : text.substring(i + 2));
	}

	/** The internal names of the list's URL fields. */
	private static Set<String> urlFields(SPList list) {
		Set<String> names = new HashSet<String>();
		for (SPField f : list.getFields().getSpFieldCollection())
			if (f.getType() == SPFieldType.URL)
				names.add(f.getName());
		return names;
	}

	/** The fields of a folder item but for BaseName, FSObjType and ContentType. */
	private static Map<String, String> otherFields(Map<String, String> fields) {
		Map<String, String> values = new HashMap<String, String>(fields);
		values.keySet().removeAll(List.of("BaseName", "FSObjType", "ContentType"));
		return values;
	}

	/** The folder paths are under: the path of an absolute rootFolder, else the list's root folder. */
	private static String folderRoot(SPList list, String rootFolder) {
		return SPRestStringUtils.isAbsoluteURL(rootFolder) ? path(rootFolder).replaceAll("/+$", "") : list.getRootFolder();
	}

	/** The path of an absolute URL; a server-relative URL as it is. */
	private static String path(String url) {
		return url.replaceFirst("(?i)^https?://[^/]*", "");
	}
}
