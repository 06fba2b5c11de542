// Stand-in for the engine's API: carries an XML node across threads as text.
package com.tibco.bw.runtime.util;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

import org.genxdm.ProcessingContext;
import org.xml.sax.InputSource;

/**
 * Holds a node serialized to text and parses it back.
 */
public class SerializableXMLDocument<N> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String xml;

	public SerializableXMLDocument(ProcessingContext<N> context, N node) {
		this.xml = node == null ? null : XMLUtils.serializeNode(node, context);
	}

	/**
	 * Returns the root element parsed from the text, or null for a null node.
	 */
	public N getXMLDocument(ProcessingContext<N> context) throws IOException {
		if (xml == null) {
			return null;
		}
		N document = context.newDocumentHandler().parse(new InputSource(new StringReader(xml)), null);
		return context.getModel().getFirstChildElement(document);
	}
}
