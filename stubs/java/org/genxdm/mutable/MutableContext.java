// Stand-in for the XML model library's API (written from its callers).
package org.genxdm.mutable;

/**
 * Access to the model that changes trees.
 */
public interface MutableContext<N> {

	MutableModel<N> getModel();
}
