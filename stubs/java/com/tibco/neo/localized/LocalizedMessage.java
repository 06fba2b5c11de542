// Stand-in for the engine's API: a bundle message together with its parameters.
package com.tibco.neo.localized;

/**
 * A bundle message and the parameters to format it with.
 */
public class LocalizedMessage {
	private final BundleMessage bundleMessage;
	private final Object[] params;

	public LocalizedMessage(BundleMessage bundleMessage, Object[] params) {
		this.bundleMessage = bundleMessage;
		this.params = params;
	}

	public BundleMessage getBundleMessage() {
		return bundleMessage;
	}

	/**
	 * Returns the formatted message.
	 */
	public String getMessage() {
		return bundleMessage.format(params);
	}

	@Override
	public String toString() {
		return getMessage();
	}
}
