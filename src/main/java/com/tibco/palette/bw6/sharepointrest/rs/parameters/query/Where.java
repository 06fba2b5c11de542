package com.tibco.palette.bw6.sharepointrest.rs.parameters.query;

/**
 * A CAML Where clause whose conditions are all required: they are joined by nested And elements.
 */
public class Where {
	private String condition;

	/**
	 * Adds a condition: "<And><And>c1c2</And>c3</And>" after three calls.
	 */
	public Where and(String cond) {
		condition = condition == null ? cond : "<And>" + condition + cond + "</And>";
		return this;
	}

	/**
	 * The Where element, or "" when it has no condition.
	 */
	@Override
	public String toString() {
		return condition == null ? "" : "<Where>" + condition + "</Where>";
	}
}
