package com.tibco.palette.bw6.sharepointrest.activities;

/**
 * The form a field value is read for: adding, updating or querying items.
 */
public enum SPFormType {
	NewForm, UpdateForm, QueryForm
}
