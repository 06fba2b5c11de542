/*
 * Lifecycle fault for this palette whose message is either plain text or a localized message built
 * from a bundle key and its parameters.
 */
package com.tibco.bw.palette.sharepointrest.runtime.exceptions;

import com.tibco.bw.runtime.ActivityFault;
import com.tibco.bw.runtime.ActivityLifecycleFault;
import com.tibco.neo.localized.BundleMessage;

public class SharePointRestActivityLifeCycleFault extends ActivityLifecycleFault {
	private static final long serialVersionUID = 9161934735676914832L;

	public SharePointRestActivityLifeCycleFault(String message) {
		super(message);
	}
	/**
	 * Keeps the underlying cause while localizing the message.
	 */
	public SharePointRestActivityLifeCycleFault(BundleMessage bundleMessageId, Object[] params, Throwable cause){
		super(ActivityFault.createLocalizedMessage(bundleMessageId, params),cause);
	}
	public SharePointRestActivityLifeCycleFault(BundleMessage bundleMessageId, Object[] params){
		super(ActivityFault.createLocalizedMessage(bundleMessageId, params));
	}
	/**
	 * For messages that take no parameters, an empty array is passed in their place.
	 */
	public SharePointRestActivityLifeCycleFault(BundleMessage bundleMessageId){
		super(ActivityFault.createLocalizedMessage(bundleMessageId, new Object[0]));
	}
}
