// Stand-in for the engine's API: what comes with an event besides its data.
package com.tibco.bw.runtime;

/**
 * Context of one event handed to the engine.
 */
public interface EventContext<N> {
}
