package com.tibco.palette.bw6.sharepointrest.rs.objects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields of a list or content type.
 */
public class SPFieldCollection {
	private final List<SPField> fields = new ArrayList<SPField>();

	/** Reads the fields of a REST collection ({"results":[..]}); null gives none. */
	public SPFieldCollection(JSONObject collection) {
		JSONArray results = collection == null ? null : collection.optJSONArray("results");
		for (int i = 0; results != null && i < results.length(); i++)
			fields.add(new SPField(results.getJSONObject(i)));
	}

	public List<SPField> getSpFieldCollection() {
		return fields;
	}

	/** The field with that BW display name, or null. */
	public SPField getFieldByBWDisplayName(String name) {
		for (SPField f : fields)
			if (f.getBWDisplayName().equals(name))
				return f;
		return null;
	}

	/** The fields that are not hidden. */
	public List<SPField> getVisibleFields() {
		List<SPField> visible = new ArrayList<SPField>();
		for (SPField f : fields)
			if (!f.isHidden())
				visible.add(f);
		return visible;
	}

	/** Sorts the fields by BW display name. */
	public void sort() {
		fields.sort(Comparator.comparing(SPField::getBWDisplayName));
	}
}
