// Stand-in for the engine's API: a fault an activity raises, with its fault data.
package com.tibco.bw.runtime;

import javax.xml.namespace.QName;

import org.genxdm.ProcessingContext;
import org.genxdm.io.FragmentBuilder;
import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;

import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.LocalizedMessage;

/**
 * A fault with a message and an error code. Its data is an element named by
 * getFaultElementQName() whose children Message and ErrorCode hold them.
 */
public class ActivityFault extends Exception {
	private static final long serialVersionUID = 1L;

	private final String errorCode;
	private transient Object data;

	/**
	 * The error code is also the message.
	 */
	public <N> ActivityFault(ActivityContext<N> activityContext, String errorCode) {
		this(activityContext, errorCode, errorCode, null);
	}

	public <N> ActivityFault(ActivityContext<N> activityContext, LocalizedMessage message) {
		this(activityContext, message, null);
	}

	/**
	 * The error code is the name of the bundle message when it is an enum constant.
	 */
	public <N> ActivityFault(ActivityContext<N> activityContext, LocalizedMessage message, Throwable cause) {
		this(activityContext, message.getBundleMessage() instanceof Enum
				? ((Enum<?>) message.getBundleMessage()).name() : null, message.getMessage(), cause);
	}

	public <N> ActivityFault(ActivityContext<N> activityContext, String errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public static LocalizedMessage createLocalizedMessage(BundleMessage message, Object[] params) {
		return new LocalizedMessage(message, params);
	}

	/**
	 * The name of the fault's element; subclasses give their own.
	 */
	public QName getFaultElementQName() {
		return new QName(getClass().getSimpleName());
	}

	/**
	 * Returns the fault element made by buildFault(), or null before.
	 */
	public Object getData() {
		return data;
	}

	/**
	 * Builds the fault element in a new document of the given context.
	 */
	public <N> void buildFault(ProcessingContext<N> context) {
		QName name = getFaultElementQName();
		FragmentBuilder<N> builder = context.newFragmentBuilder();
		builder.startDocument(null, "xml");
		builder.startElement(name.getNamespaceURI(), name.getLocalPart(), name.getPrefix());
		builder.endElement();
		builder.endDocument();
		MutableModel<N> model = context.getMutableContext().getModel();
		N fault = model.getFirstChild(builder.getNode());
		NodeFactory<N> factory = model.getFactory(fault);
		addChild(model, factory, fault, "Message", getMessage());
		addChild(model, factory, fault, "ErrorCode", errorCode);
		data = fault;
	}

	private static <N> void addChild(MutableModel<N> model, NodeFactory<N> factory, N parent, String name, String value) {
		if (value != null) {
			N child = factory.createElement("", name, "");
			model.appendChild(child, factory.createText(value));
			model.appendChild(parent, child);
		}
	}
}
