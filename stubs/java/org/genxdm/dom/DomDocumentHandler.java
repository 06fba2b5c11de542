// Stand-in for the XML model library: its W3C DOM implementation.
package org.genxdm.dom;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.genxdm.io.DocumentHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses text into W3C DOM documents and writes nodes as text.
 */
public class DomDocumentHandler implements DocumentHandler<Node> {

	/**
	 * Parses namespace-aware and drops whitespace-only text, as documents built by a mapper have
	 * none.
	 */
	@Override
	public Node parse(InputSource source, URI systemId) throws IOException {
		if (systemId != null) {
			source.setSystemId(systemId.toString());
		}
		try {
			DocumentBuilder builder = newDocumentBuilder();
			// errors reach the caller as exceptions only, not also as console output
			builder.setErrorHandler(new DefaultHandler());
			Document document = builder.parse(source);
			dropWhitespace(document);
			return document;
		} catch (SAXException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Writes the node; a document gets an XML declaration naming the encoding.
	 */
	@Override
	public void write(OutputStream stream, Node node, String encoding) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node.getNodeType() == Node.DOCUMENT_NODE ? "no" : "yes");
			transformer.transform(new DOMSource(node), new StreamResult(stream));
		} catch (TransformerException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	static DocumentBuilder newDocumentBuilder() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void dropWhitespace(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().isBlank()) {
				node.removeChild(child);
			} else {
				dropWhitespace(child);
			}
			child = next;
		}
	}
}
