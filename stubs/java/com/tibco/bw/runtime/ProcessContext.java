// Stand-in for the engine's API: one run of an activity within a process.
package com.tibco.bw.runtime;

import org.genxdm.ProcessingContext;

/**
 * The current execution and the XML processing context for its nodes.
 */
public interface ProcessContext<N> {

	/**
	 * Returns the id that tells this execution apart from others of the same activity.
	 */
	String getActivityExecutionId();

	ProcessingContext<N> getXMLProcessingContext();
}
