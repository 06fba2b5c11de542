// Stand-in for the engine's API: lets an asynchronous activity say it will finish later.
package com.tibco.bw.runtime;

/**
 * Given to an asynchronous activity's execute().
 */
public interface AsyncActivityController {

	/**
	 * Marks the execution pending for at most the given milliseconds and returns the notifier
	 * that ends it.
	 */
	AsyncActivityCompletionNotifier setPending(long waitTime);
}
