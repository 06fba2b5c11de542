// Stand-in for the XML model library's API (written from its callers).
package org.genxdm;

import org.genxdm.io.DocumentHandler;
import org.genxdm.io.FragmentBuilder;
import org.genxdm.mutable.MutableContext;

/**
 * Entry point to one node representation: its model, builders and parser.
 */
public interface ProcessingContext<N> {

	Model<N> getModel();

	MutableContext<N> getMutableContext();

	FragmentBuilder<N> newFragmentBuilder();

	DocumentHandler<N> newDocumentHandler();
}
