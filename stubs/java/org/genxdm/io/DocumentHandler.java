// Stand-in for the XML model library's API (written from its callers).
package org.genxdm.io;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import org.xml.sax.InputSource;

/**
 * Reads documents from text and writes nodes as text.
 */
public interface DocumentHandler<N> {

	/**
	 * Parses a document; the system id may be null.
	 */
	N parse(InputSource source, URI systemId) throws IOException;

	void write(OutputStream stream, N node, String encoding) throws IOException;
}
