/*
 * An ordered list of fields that renders itself as a CAML ViewFields element, with one FieldRef
 * per field in list order.
 */
package com.tibco.palette.bw6.sharepointrest.rs.parameters;

import com.tibco.palette.bw6.sharepointrest.rs.objects.SPField;

import java.util.ArrayList;

/**
 * The fields a query returns.
 */
public class SPViewFields extends ArrayList<SPField> {
	private static final long serialVersionUID = 1L;

	/** "<ViewFields><FieldRef Name='X' />...</ViewFields>" */
	public String getAsXmlString() {
		StringBuilder s = new StringBuilder("<ViewFields>");
		for (SPField f : this)
			s.append("<FieldRef Name='").append(f.getName()).append("' />");
		// An empty list still yields the bare pair of ViewFields tags.
		return s.append("</ViewFields>").toString();
	}
}
