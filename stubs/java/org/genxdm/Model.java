// Stand-in for the XML model library's API (written from its callers).
package org.genxdm;

/**
 * Read access to the nodes of an XML tree.
 */
public interface Model<N> {

	N getFirstChild(N node);

	N getFirstChildElement(N node);

	/**
	 * Returns the first child element with the given local name; a null namespace matches any.
	 */
	N getFirstChildElementByName(N node, String namespace, String localName);

	N getNextSibling(N node);

	Iterable<N> getChildElements(N node);

	/**
	 * Returns the child elements with the given local name; a null namespace matches any.
	 */
	Iterable<N> getChildElementsByName(N node, String namespace, String localName);

	String getLocalName(N node);

	/**
	 * Returns the text content of the node.
	 */
	String getStringValue(N node);

	/**
	 * Returns the attribute's value, or null when the element has no such attribute.
	 */
	String getAttributeStringValue(N node, String namespace, String localName);
}
