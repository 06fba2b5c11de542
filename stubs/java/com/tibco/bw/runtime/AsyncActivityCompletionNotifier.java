// Stand-in for the engine's API: ends a pending asynchronous execution.
package com.tibco.bw.runtime;

import java.io.Serializable;

/**
 * Hands the outcome of an execution to the engine, which passes it to postExecute().
 */
public interface AsyncActivityCompletionNotifier {

	void setReady(Serializable message);
}
