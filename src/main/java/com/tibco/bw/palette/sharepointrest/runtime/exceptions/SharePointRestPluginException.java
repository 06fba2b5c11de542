/*
 * Palette fault reported under its own fault element QName, with every constructor passing its
 * arguments unchanged to the base class.
 */
package com.tibco.bw.palette.sharepointrest.runtime.exceptions;

import com.tibco.bw.runtime.ActivityContext;
import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.LocalizedMessage;

import javax.xml.namespace.QName;

public class SharePointRestPluginException extends SharePointRestPluginAbstractException {

	private static final long serialVersionUID = 7149856760446009774L;
	
	@Override
	public QName getFaultElementQName() {

		// A new QName is built on each call; its namespace differs from the one used by
		// SharePointRestRemoteException.
		return new QName(
				"http://schemas.tibco.com/bw/plugins/sharepoint/6.2/SharePointRestExceptions",
				"SharePointRestPluginException");
	}

	public <N> SharePointRestPluginException(ActivityContext<N> activityContext, String errorCode) {
		super(activityContext, errorCode);
	}

	public <N> SharePointRestPluginException(ActivityContext<N> activityContext, LocalizedMessage message, Throwable e) {
		super(activityContext, message, e);
	}

	public <N> SharePointRestPluginException(ActivityContext<N> activityContext, String errorCode, String message,
			Throwable cause) {
		super(activityContext, errorCode, message, cause);
	}

	/**
	 * The message is localized by the base class from the bundle key and parameters.
	 */
	public <N> SharePointRestPluginException(ActivityContext<N> activityContext, Throwable cause,
			BundleMessage bundleMessageId, Object... params) {
		super(activityContext, cause, bundleMessageId, params);
	}

}
