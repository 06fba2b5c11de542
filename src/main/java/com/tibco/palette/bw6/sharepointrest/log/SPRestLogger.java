/*
 * Logging contract the library writes through; LogUtil returns the thread's bound implementation
 * or a JDK-backed one. Both error forms take arguments, and one also takes a cause.
 */
package com.tibco.palette.bw6.sharepointrest.log;

import com.tibco.neo.localized.BundleMessage;

/**
 * Logger of the plug-in's library code, writing bundle messages.
 */
public interface SPRestLogger {
	void debug(BundleMessage bundleMessage);

	void debug(BundleMessage bundleMessage, Object[] messageArgs);

	void info(BundleMessage bundleMessage);

	void info(BundleMessage bundleMessage, Object[] messageArgs);

	void error(BundleMessage bundleMessage, Object[] messageArgs);

	void error(BundleMessage bundleMessage, Object[] messageArgs, Throwable exp);
}
