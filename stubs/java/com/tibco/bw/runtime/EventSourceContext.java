// Stand-in for the engine's API: what the engine tells an event source and how it takes events.
package com.tibco.bw.runtime;

import org.genxdm.ProcessingContext;
import org.genxdm.xs.components.ElementDefinition;

/**
 * The event source's name, class loader, output type and the engine's event intake.
 */
public interface EventSourceContext<N> {

	String getEventSourceName();

	ClassLoader getClassLoader();

	ProcessingContext<N> getXMLProcessingContext();

	ElementDefinition getEventSourceOutputType();

	/**
	 * Hands one event to the engine.
	 */
	void newEvent(N data, EventContext<N> context);
}
