/*
 * Lets code log without passing a logger around: a caller binds its logger to the thread, library
 * code calls getLogger, and the caller unbinds when done. Without a binding, the shared logger
 * backed by java.util.logging is used.
 */
package com.tibco.palette.bw6.sharepointrest.log;

import com.tibco.neo.localized.BundleMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the logger bound to the current thread. Without one, messages go to java.util.logging.
 */
public class LogUtil {
	private static final ThreadLocal<SPRestLogger> BOUND = new ThreadLocal<SPRestLogger>();
	private static final SPRestLogger FALLBACK = new JdkLogger();

	public static void bindLogger(SPRestLogger logger) {
		BOUND.set(logger);
	}

	public static void unbindLogger() {
		// remove clears the thread's entry; on pooled threads a missing unbind would leave the
		// logger in place for the next task.
		BOUND.remove();
	}

	public static SPRestLogger getLogger() {
		SPRestLogger logger = BOUND.get();
		return logger != null ? logger : FALLBACK;
	}

	/**
	 * Writes the formatted messages through java.util.logging: debug as FINE, info as INFO,
	 * error as SEVERE.
	 */
	private static class JdkLogger implements SPRestLogger {
		private final Logger logger = Logger.getLogger("com.tibco.palette.bw6.sharepointrest");

		public void debug(BundleMessage bundleMessage) {
			// The one-argument forms pass an empty array, so any placeholders in the pattern stay
			// unfilled in the output.
			debug(bundleMessage, new Object[0]);
		}

		public void debug(BundleMessage bundleMessage, Object[] messageArgs) {
			// The level check skips formatting the bundle text when FINE is off.
			if (logger.isLoggable(Level.FINE))
				logger.fine(bundleMessage.format(messageArgs));
		}

		public void info(BundleMessage bundleMessage) {
			info(bundleMessage, new Object[0]);
		}

		public void info(BundleMessage bundleMessage, Object[] messageArgs) {
			logger.info(bundleMessage.format(messageArgs));
		}

		public void error(BundleMessage bundleMessage, Object[] messageArgs) {
			logger.severe(bundleMessage.format(messageArgs));
		}

		public void error(BundleMessage bundleMessage, Object[] messageArgs, Throwable exp) {
			logger.log(Level.SEVERE, bundleMessage.format(messageArgs), exp);
		}
	}
}
