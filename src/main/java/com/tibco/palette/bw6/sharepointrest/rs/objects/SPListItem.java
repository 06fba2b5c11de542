package com.tibco.palette.bw6.sharepointrest.rs.objects;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list item; its values are kept as SharePoint strings by internal name: numbers plainly,
 * booleans "true"/"false", URL "url, description", multi-choice ";#a;#b;#", unset null.
 */
public class SPListItem {
	private final Map<String, String> values = new HashMap<String, String>();

	public SPListItem(JSONObject item) {
		for (String key : item.keySet()) {
			Object v = item.get(key);
			if (v instanceof JSONObject) {
				JSONObject o = (JSONObject) v;
				JSONArray results = o.optJSONArray("results");
				if (o.has("Url"))
					values.put(key, o.optString("Url") + ", " + o.optString("Description"));
				else if (results != null) {
					StringBuilder s = new StringBuilder(";#");
					for (Object choice : results)
						s.append(choice).append(";#");
					values.put(key, results.isEmpty() ? "" : s.toString());
				}
			} else
				values.put(key, v == JSONObject.NULL ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
		}
	}

	public int getId() {
		return Integer.parseInt(values.getOrDefault("Id", values.get("ID")));
	}

	/** 0 for an item, 1 for a folder. */
	public int getfSObjType() {
		String v = values.get("FileSystemObjectType");
		return v == null ? 0 : Integer.parseInt(v);
	}

	/** The value of a field by its internal name, or "OData_" + name, or null. */
	public String getFieldValue(SPField field) {
		String name = field.getName();
		return values.containsKey(name) ? values.get(name) : values.get("OData_" + name);
	}
}
