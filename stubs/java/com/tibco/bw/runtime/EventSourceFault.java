// Stand-in for the engine's API: a fault of an event source.
package com.tibco.bw.runtime;

import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.LocalizedMessage;

/**
 * A fault of an event source; its message is the formatted localized message.
 */
public class EventSourceFault extends Exception {
	private static final long serialVersionUID = 1L;

	public <N> EventSourceFault(EventSourceContext<N> context, LocalizedMessage message, Throwable cause) {
		super(message.getMessage(), cause);
	}

	public static LocalizedMessage createLocalizedMessage(BundleMessage message, Object[] params) {
		return new LocalizedMessage(message, params);
	}
}
