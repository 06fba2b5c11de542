// Stand-in for the XML model library's API (written from its callers).
package org.genxdm.mutable;

import org.genxdm.Model;

/**
 * A model that also changes trees.
 */
public interface MutableModel<N> extends Model<N> {

	/**
	 * Returns a factory that creates nodes in the tree (document) of the given node.
	 */
	NodeFactory<N> getFactory(N node);

	/**
	 * Appends the child to the parent, taking it over from another tree when needed.
	 */
	void appendChild(N parent, N child);

	/**
	 * Declares the prefix for the namespace on the element.
	 */
	void insertNamespace(N element, String prefix, String namespace);

	void insertAttribute(N element, N attribute);
}
