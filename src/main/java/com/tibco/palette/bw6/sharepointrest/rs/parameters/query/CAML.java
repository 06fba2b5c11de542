package com.tibco.palette.bw6.sharepointrest.rs.parameters.query;

/**
 * Builds CAML query parts.
 */
public class CAML {
	public static Where where() {
		return new Where();
	}

	/**
	 * A Contains condition on the field: the field value holds the given value.
	 */
	public static String contains(String field, String typeName, String value) {
		return condition("Contains", field, typeName, value);
	}

	/**
	 * An Eq condition on the field: the field value equals the given value.
	 */
	public static String eq(String field, String typeName, String value) {
		return condition("Eq", field, typeName, value);
	}

	private static String condition(String operator, String field, String typeName, String value) {
		return "<" + operator + "><FieldRef Name='" + escape(field) + "' /><Value Type='" + escape(typeName) + "'>"
				+ escape(value) + "</Value></" + operator + ">";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}
}
