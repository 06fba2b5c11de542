/*
 * Fault for errors reported by the remote server, exposed under its own fault element QName and
 * built from an error code, text or a localized bundle message.
 */
package com.tibco.bw.palette.sharepointrest.runtime.exceptions;

import com.tibco.bw.runtime.ActivityContext;
import com.tibco.bw.runtime.ActivityFault;
import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.LocalizedMessage;

import javax.xml.namespace.QName;

public class SharePointRestRemoteException extends SharePointRestPluginAbstractException {
    private static final long serialVersionUID = 8726231969140194630L;

    @Override
    public QName getFaultElementQName()
    {
        // This namespace differs from the one SharePointRestPluginException uses, so the two
        // faults map to different schema elements.
        return new QName("http://schemas.tibco.com/bw/plugins/sharepointrest/5.0/SharePointRestExceptions", "SharePointRestRemoteException");
    }


    /**
     * For faults that have an error code and text but no cause; null is passed as the cause.
     */
    public SharePointRestRemoteException(ActivityContext<?> activityContext, String errorCode, String message) {
        super(activityContext, errorCode, message, null);
    }

    public <N> SharePointRestRemoteException(ActivityContext<N> activityContext, String errorCode) {
        super(activityContext, errorCode);
    }

    public <N> SharePointRestRemoteException(ActivityContext<N> activityContext, LocalizedMessage message, Throwable e) {
        super(activityContext, message, e);
    }

    /**
     * Builds the localized message here and uses the base constructor that takes a message, which
     * gives the same result as the base constructor that takes a bundle key.
     */
    public <N> SharePointRestRemoteException(ActivityContext<N> activityContext, Throwable cause,
                                           BundleMessage bundleMessageId, Object... params) {
        super(activityContext, ActivityFault.createLocalizedMessage(bundleMessageId, params), cause);
    }

}
