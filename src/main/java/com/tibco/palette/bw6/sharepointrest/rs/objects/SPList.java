/*
 * Reads a list's REST JSON in the constructor. rootFolder is null unless RootFolder was expanded,
 * and fields is empty unless Fields was expanded.
 */
package com.tibco.palette.bw6.sharepointrest.rs.objects;

import com.tibco.palette.bw6.sharepointrest.rs.enums.SPBaseType;
import com.tibco.palette.bw6.sharepointrest.rs.enums.SPListTemplateType;

import org.json.JSONObject;

/**
 * A list read from its REST JSON, with its fields and root folder when they were expanded.
 */
public class SPList {
	private final String id, title, rootFolder, listItemEntityTypeFullName;
	private final SPBaseType baseType;
	private final SPListTemplateType serverTemplate;
	private final boolean requireCheckout;
	private final SPFieldCollection fields;

	public SPList(JSONObject list) {
		id = list.optString("Id");
		title = list.optString("Title");
		// BaseType is used directly as the SPBaseType ordinal, so a missing key reads as 0, which
		// is GenericList.
		baseType = SPBaseType.values()[list.optInt("BaseType")];
		// A missing BaseTemplate reads as -1. Any number the enum does not list, e.g. 102, maps to
		// InvalidType.
		serverTemplate = SPListTemplateType.fromValue(list.optInt("BaseTemplate", -1));
		JSONObject root = list.optJSONObject("RootFolder");
		rootFolder = root == null ? null : root.optString("ServerRelativeUrl");
		listItemEntityTypeFullName = list.optString("ListItemEntityTypeFullName");
		// requireCheckout mirrors the list's ForceCheckout flag, which is false when absent.
		requireCheckout = list.optBoolean("ForceCheckout");
		fields = new SPFieldCollection(list.optJSONObject("Fields"));
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public SPBaseType getBaseType() {
		return baseType;
	}

	public SPListTemplateType getServerTemplate() {
		return serverTemplate;
	}

	/** The server-relative URL of the root folder. */
	public String getRootFolder() {
		return rootFolder;
	}

	public String getListItemEntityTypeFullName() {
		return listItemEntityTypeFullName;
	}

	public boolean isRequireCheckout() {
		return requireCheckout;
	}

	public SPFieldCollection getFields() {
		return fields;
	}
}
