// Stand-in for the XML model library: its W3C DOM implementation.
package org.genxdm.dom;

import java.net.URI;

import org.genxdm.io.FragmentBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Builds a new W3C DOM document.
 */
public class DomFragmentBuilder implements FragmentBuilder<Node> {
	private Document document;
	private Node current;

	/**
	 * Starts a new document; this builder builds XML documents only, whatever the type says.
	 */
	@Override
	public void startDocument(URI documentURI, String type) {
		document = DomDocumentHandler.newDocumentBuilder().newDocument();
		if (documentURI != null) {
			document.setDocumentURI(documentURI.toString());
		}
		current = document;
	}

	@Override
	public void startElement(String namespace, String localName, String prefix) {
		current = current.appendChild(new DomModel.Factory(document).createElement(namespace, localName, prefix));
	}

	@Override
	public void endElement() {
		current = current.getParentNode();
	}

	/**
	 * Ends the document; no more elements can be started.
	 */
	@Override
	public void endDocument() {
		current = null;
	}

	@Override
	public Node getNode() {
		return document;
	}
}
