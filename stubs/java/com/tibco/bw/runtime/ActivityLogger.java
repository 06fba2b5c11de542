// Stand-in for the engine's API: the logger the engine gives an activity.
package com.tibco.bw.runtime;

import com.tibco.neo.localized.BundleMessage;

/**
 * Logs bundle messages formatted with their parameters.
 */
public interface ActivityLogger {

	boolean isTraceEnabled();

	boolean isDebugEnabled();

	boolean isInfoEnabled();

	boolean isWarnEnabled();

	boolean isErrorEnabled();

	void trace(String message);

	void trace(BundleMessage message, Object... params);

	void debug(BundleMessage message, Object... params);

	void info(BundleMessage message, Object... params);

	void warn(BundleMessage message, Object... params);

	void error(BundleMessage message, Object... params);
}
