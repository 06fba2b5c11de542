// Stand-in for the XML model library's API (written from its callers).
package org.genxdm.mutable;

/**
 * Creates nodes for one tree. An empty namespace means none.
 */
public interface NodeFactory<N> {

	N createElement(String namespace, String localName, String prefix);

	N createText(String value);

	N createAttribute(String namespace, String localName, String prefix, String value);
}
