/*
 * Base activity fault tied to an ActivityContext. Each constructor forwards to ActivityFault,
 * either with an error code and text or with a localized message built from a bundle key and
 * varargs parameters. SharePointRestPluginException and SharePointRestRemoteException extend it,
 * and each supplies its own fault element QName.
 */
package com.tibco.bw.palette.sharepointrest.runtime.exceptions;

import com.tibco.bw.runtime.ActivityContext;
import com.tibco.bw.runtime.ActivityFault;
import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.LocalizedMessage;

public class SharePointRestPluginAbstractException extends ActivityFault {

	private static final long serialVersionUID = -6601909031341455998L;

	public <N> SharePointRestPluginAbstractException(ActivityContext<N> activityContext, String errorCode) {
		super(activityContext, errorCode);
	}

	public <N> SharePointRestPluginAbstractException(ActivityContext<N> activityContext,
			LocalizedMessage localizedMessage, Throwable cause) {
		super(activityContext, localizedMessage, cause);
	}

	/**
	 * The cause comes before the bundle key so that the varargs parameters can come last.
	 */
	public <N> SharePointRestPluginAbstractException(ActivityContext<N> activityContext, Throwable cause,
			BundleMessage bundleMessageId, Object... params) {
		super(activityContext, ActivityFault.createLocalizedMessage(bundleMessageId, params), cause);
	}

	public <N> SharePointRestPluginAbstractException(ActivityContext<N> activityContext,
			BundleMessage bundleMessageId, Object... params) {
		super(activityContext, ActivityFault.createLocalizedMessage(bundleMessageId, params));
	}

	/**
	 * Carries an error code and free text together, without localization.
	 */
	public <N> SharePointRestPluginAbstractException(ActivityContext<N> activityContext, String errorCode, String message,
			Throwable cause) {
		super(activityContext, errorCode, message, cause);
	}

	
}
