package com.tibco.palette.bw6.sharepointrest.exception;

import com.tibco.neo.localized.BundleMessage;

/**
 * Input data that fails validation; the activity reports it as its output instead of a fault.
 */
public class SPRestDataValidationException extends SPRestPluginException {
	private static final long serialVersionUID = -4519260735541978112L;

	public SPRestDataValidationException(BundleMessage bundleMessage, Object[] parameters) {
		super(bundleMessage, parameters);
	}
}
