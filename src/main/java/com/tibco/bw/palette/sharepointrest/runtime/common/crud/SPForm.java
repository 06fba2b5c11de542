package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

/**
 * Common type for the add and update form objects handed out by SPFormFactory.
 */
public interface SPForm
{	
	// Reusable forms are cached by the factory; others are created anew on each request.
	boolean isReusable();
}
