package com.tibco.palette.bw6.sharepointrest.rs.parameters.query;

/**
 * A CAML Query element.
 */
public class Query {
	private Where where;

	public void setWhere(Where where) {
		this.where = where;
	}

	/**
	 * "<Query><Where>...</Where></Query>", or "<Query></Query>" without a condition.
	 */
	@Override
	public String toString() {
		return "<Query>" + (where == null ? "" : where.toString()) + "</Query>";
	}
}
