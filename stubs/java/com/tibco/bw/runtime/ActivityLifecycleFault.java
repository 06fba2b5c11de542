// Stand-in for the engine's API: a fault while an activity or event source starts or stops.
package com.tibco.bw.runtime;

import com.tibco.neo.localized.LocalizedMessage;

/**
 * Raised from init(), start() and stop(); its message is the formatted localized message.
 */
public class ActivityLifecycleFault extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ActivityLifecycleFault(String message) {
		super(message);
	}

	public ActivityLifecycleFault(Throwable cause) {
		super(cause);
	}

	public ActivityLifecycleFault(LocalizedMessage message) {
		super(message.getMessage());
	}

	public ActivityLifecycleFault(LocalizedMessage message, Throwable cause) {
		super(message.getMessage(), cause);
	}
}
