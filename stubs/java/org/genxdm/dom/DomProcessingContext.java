// Stand-in for the XML model library: its W3C DOM implementation.
package org.genxdm.dom;

import org.genxdm.ProcessingContext;
import org.genxdm.io.DocumentHandler;
import org.genxdm.io.FragmentBuilder;
import org.genxdm.mutable.MutableContext;
import org.genxdm.mutable.MutableModel;
import org.w3c.dom.Node;

/**
 * Processing context over W3C DOM nodes.
 */
public class DomProcessingContext implements ProcessingContext<Node>, MutableContext<Node> {
	private final DomModel model = new DomModel();

	@Override
	public MutableModel<Node> getModel() {
		return model;
	}

	@Override
	public MutableContext<Node> getMutableContext() {
		return this;
	}

	@Override
	public FragmentBuilder<Node> newFragmentBuilder() {
		return new DomFragmentBuilder();
	}

	@Override
	public DocumentHandler<Node> newDocumentHandler() {
		return new DomDocumentHandler();
	}
}
