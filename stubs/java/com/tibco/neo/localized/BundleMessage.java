// Stand-in for the engine's API: a message text of a resource bundle.
package com.tibco.neo.localized;

/**
 * One message of a bundle, formatted with its parameters.
 */
public interface BundleMessage {

	/**
	 * Returns the message text with the given parameters filled in.
	 */
	String format(Object[] params);
}
