/*
 * Reads one content type's REST JSON in the constructor into its id, name and fields. The fields
 * are empty when Fields was not expanded.
 */
package com.tibco.palette.bw6.sharepointrest.rs.objects;

import org.json.JSONObject;

/**
 * A content type of a list, with its fields.
 */
public class SPContentType {
	private final String id, name;
	private final SPFieldCollection fields;

	public SPContentType(JSONObject ct) {
		JSONObject idObject = ct.optJSONObject("Id");
		// The id comes from "StringId" when present, or else from the "StringValue" of an "Id"
		// object. With neither, it is null.
		id = ct.optString("StringId", idObject == null ? null : idObject.optString("StringValue"));
		name = ct.optString("Name");
		fields = new SPFieldCollection(ct.optJSONObject("Fields"));
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public SPFieldCollection getFields() {
		return fields;
	}
}
