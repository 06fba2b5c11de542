package com.tibco.palette.bw6.sharepointrest.rs.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of list items, with the URL of the next page while more remain.
 */
public class SPListItemCollection {
	private final List<SPListItem> items = new ArrayList<SPListItem>();
	private final String positionNext;

	/** Reads a REST collection ({"results":[..],"__next":..}). */
	public SPListItemCollection(JSONObject collection) {
		JSONArray results = collection.getJSONArray("results");
		for (int i = 0; i < results.length(); i++)
			items.add(new SPListItem(results.getJSONObject(i)));
		positionNext = collection.optString("__next", null);
	}

	public List<SPListItem> getSpListItemList() {
		return items;
	}

	public String getListItemCollectionPositionNext() {
		return positionNext;
	}
}
