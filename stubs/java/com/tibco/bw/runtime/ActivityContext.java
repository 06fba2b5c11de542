// Stand-in for the engine's API: what the engine tells an activity about itself.
package com.tibco.bw.runtime;

import org.genxdm.xs.components.ElementDefinition;

/**
 * The activity's name, module, class loader and output type.
 */
public interface ActivityContext<N> {

	String getActivityName();

	String getModuleName();

	ClassLoader getClassLoader();

	ElementDefinition getActivityOutputType();
}
