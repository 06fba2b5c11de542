/*
 * Unchecked exception that keeps a bundle message and its arguments, so callers can read the
 * message key as well as the localized text.
 */
package com.tibco.palette.bw6.sharepointrest.exception;

import com.tibco.neo.localized.BundleMessage;

/**
 * Unchecked plug-in error carrying a bundle message and its parameters; the message is the
 * formatted bundle text.
 */
public class SPRestPluginException extends RuntimeException {
	private static final long serialVersionUID = 3308741406273175208L;

	private final BundleMessage bundleMessage;
	private final Object[] parameters;

	public SPRestPluginException(BundleMessage bundleMessage, Object[] parameters) {
		this(bundleMessage, parameters, null);
	}

	public SPRestPluginException(BundleMessage bundleMessage, Object[] parameters, Throwable cause) {
		super(cause);
		this.bundleMessage = bundleMessage;
		this.parameters = parameters;
	}

	public BundleMessage getBundleMessage() {
		return bundleMessage;
	}

	public Object[] getParameters() {
		return parameters;
	}

	@Override
	public String getMessage() {
		// The text is formatted on each call rather than stored, so the message the superclass
		// builds from the cause is never returned.
		return bundleMessage.format(parameters);
	}
}
