// Stand-in for the XML model library: its W3C DOM implementation.
package org.genxdm.dom;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;

import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Model over W3C DOM nodes.
 */
public class DomModel implements MutableModel<Node> {

	@Override
	public Node getFirstChild(Node node) {
		return node.getFirstChild();
	}

	@Override
	public Node getFirstChildElement(Node node) {
		return getFirstChildElementByName(node, null, null);
	}

	@Override
	public Node getFirstChildElementByName(Node node, String namespace, String localName) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (matches(n, namespace, localName)) {
				return n;
			}
		}
		return null;
	}

	@Override
	public Node getNextSibling(Node node) {
		return node.getNextSibling();
	}

	@Override
	public Iterable<Node> getChildElements(Node node) {
		return getChildElementsByName(node, null, null);
	}

	@Override
	public Iterable<Node> getChildElementsByName(Node node, String namespace, String localName) {
		List<Node> elements = new ArrayList<Node>();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (matches(n, namespace, localName)) {
				elements.add(n);
			}
		}
		return elements;
	}

	@Override
	public String getLocalName(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	@Override
	public String getStringValue(Node node) {
		return node.getTextContent();
	}

	@Override
	public String getAttributeStringValue(Node node, String namespace, String localName) {
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return null;
		}
		Attr attr = ((Element) node).getAttributeNodeNS(namespaceOrNull(namespace), localName);
		return attr == null ? null : attr.getValue();
	}

	@Override
	public NodeFactory<Node> getFactory(Node node) {
		return new Factory(ownerOf(node));
	}

	@Override
	public void appendChild(Node parent, Node child) {
		parent.appendChild(adopt(ownerOf(parent), child));
	}

	@Override
	public void insertNamespace(Node element, String prefix, String namespace) {
		String name = prefix == null || prefix.isEmpty() ? XMLConstants.XMLNS_ATTRIBUTE : XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix;
		((Element) element).setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, name, namespace);
	}

	@Override
	public void insertAttribute(Node element, Node attribute) {
		((Element) element).setAttributeNodeNS((Attr) adopt(ownerOf(element), attribute));
	}

	/**
	 * An element matches when its local name does (null matches any) and its namespace does
	 * (null matches any, "" means none).
	 */
	private boolean matches(Node node, String namespace, String localName) {
		return node.getNodeType() == Node.ELEMENT_NODE
				&& (localName == null || localName.equals(getLocalName(node)))
				&& (namespace == null || namespace.equals(node.getNamespaceURI() == null ? "" : node.getNamespaceURI()));
	}

	private static Document ownerOf(Node node) {
		return node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
	}

	private static Node adopt(Document document, Node node) {
		return node.getOwnerDocument() == document ? node : document.adoptNode(node);
	}

	static String namespaceOrNull(String namespace) {
		return namespace == null || namespace.isEmpty() ? null : namespace;
	}

	/**
	 * Creates nodes in one document.
	 */
	static class Factory implements NodeFactory<Node> {
		private final Document document;

		Factory(Document document) {
			this.document = document;
		}

		@Override
		public Node createElement(String namespace, String localName, String prefix) {
			return document.createElementNS(namespaceOrNull(namespace), qualifiedName(namespace, localName, prefix));
		}

		@Override
		public Node createText(String value) {
			return document.createTextNode(value);
		}

		@Override
		public Node createAttribute(String namespace, String localName, String prefix, String value) {
			Attr attr = document.createAttributeNS(namespaceOrNull(namespace), qualifiedName(namespace, localName, prefix));
			attr.setValue(value);
			return attr;
		}

		/**
		 * A prefix is used only with a namespace.
		 */
		private static String qualifiedName(String namespace, String localName, String prefix) {
			return namespaceOrNull(namespace) == null || prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
		}
	}
}
