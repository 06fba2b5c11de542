/*
 * Builds a field description from its REST JSON in the constructor: the type, the flags, the
 * text-length and numeric-range limits, and the choice values. getBWDisplayName turns the title
 * into an XML name, which SPFieldCollection matches on and sorts by.
 */
package com.tibco.palette.bw6.sharepointrest.rs.objects;

import com.tibco.palette.bw6.sharepointrest.rs.enums.SPFieldType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A field of a list or content type, read from its REST JSON.
 */
public class SPField {
	private final String name, title;
	private final SPFieldType type;
	private final boolean required, hidden, readOnly, fillInChoice;
	private final int maxTextLength;
	private final double minRange, maxRange;
	private final List<String> choices = new ArrayList<String>();

	public SPField(JSONObject f) {
		name = f.optString("InternalName");
		// The title falls back to the internal name when Title is absent.
		title = f.optString("Title", name);
		int kind = f.optInt("FieldTypeKind");
		// FieldTypeKind is used as the SPFieldType ordinal. A missing key reads as 0 (Invalid),
		// and any value outside the enum, e.g. 31, also maps to Invalid instead of throwing.
		type = kind >= 0 && kind < SPFieldType.values().length ? SPFieldType.values()[kind] : SPFieldType.Invalid;
		required = f.optBoolean("Required");
		hidden = f.optBoolean("Hidden");
		readOnly = f.optBoolean("ReadOnlyField");
		fillInChoice = f.optBoolean("FillInChoice");
		// Only Text fields get a length limit, which is 255 when MaxLength is absent. Other types
		// get Integer.MAX_VALUE.
		maxTextLength = type == SPFieldType.Text ? f.optInt("MaxLength", 255) : Integer.MAX_VALUE;
		// Missing bounds open the range to the full double span. The code uses -Double.MAX_VALUE
		// because Double.MIN_VALUE is positive.
		minRange = f.optDouble("MinimumValue", -Double.MAX_VALUE);
		maxRange = f.optDouble("MaximumValue", Double.MAX_VALUE);
		// Choices come as {"results":[...]}. An absent object or array leaves the list empty.
		JSONObject c = f.optJSONObject("Choices");
		JSONArray values = c == null ? null : c.optJSONArray("results");
		for (int i = 0; values != null && i < values.length(); i++)
			choices.add(values.optString(i));
	}

	/** The internal name. */
	public String getName() {
		return name;
	}

	public SPFieldType getType() {
		return type;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isFillInChoice() {
		return fillInChoice;
	}

	public int getMaxTextLength() {
		return maxTextLength;
	}

	public double getMinRange() {
		return minRange;
	}

	public double getMaxRange() {
		return maxRange;
	}

	public List<String> getChoices() {
		return choices;
	}

	public boolean canShowInNewForm() {
		return !hidden && !readOnly;
	}

	public boolean canShowInEditForm() {
		return !hidden && !readOnly;
	}

	/**
	 * The title made an XML NCName: characters an NCName cannot hold become '_', and '_' is put
	 * first when the first character cannot start one ("Due Date" gives "Due_Date").
	 */
	public String getBWDisplayName() {
		StringBuilder s = new StringBuilder();
		for (char c : title.toCharArray())
			s.append(isNameStart(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
					|| (c >= 0x300 && c <= 0x36F) || c == 0x203F || c == 0x2040 ? c : '_');
		// An empty title gives "_", and a leading digit gets a prefix, e.g. "2nd" gives "_2nd".
		if (s.length() == 0 || !isNameStart(s.charAt(0)))
			s.insert(0, '_');
		return s.toString();
	}

	/**
	 * These are the XML NameStartChar ranges for single UTF-16 chars. Surrogate chars fall outside
	 * them and become '_'.
	 */
	private static boolean isNameStart(char c) {
		return c == '_' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= 0xC0 && c <= 0x2FF && c != 0xD7 && c != 0xF7)
				|| (c >= 0x370 && c <= 0x1FFF && c != 0x37E) || c == 0x200C || c == 0x200D || (c >= 0x2070 && c <= 0x218F)
				|| (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF) || (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD);
	}
}
