// Stand-in for the XML model library's API (written from its callers).
package org.genxdm.io;

import java.net.URI;

/**
 * Builds a new document from start and end events.
 */
public interface FragmentBuilder<N> {

	/**
	 * Starts a new document; the URI may be null.
	 */
	void startDocument(URI documentURI, String type);

	void startElement(String namespace, String localName, String prefix);

	void endElement();

	void endDocument();

	/**
	 * Returns the document built.
	 */
	N getNode();
}
