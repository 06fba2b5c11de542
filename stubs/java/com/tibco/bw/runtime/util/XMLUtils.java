// Stand-in for the engine's API: XML helpers.
package com.tibco.bw.runtime.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.genxdm.ProcessingContext;

/**
 * Serializes nodes of any model.
 */
public class XMLUtils {

	/**
	 * Returns the node as XML text.
	 */
	public static <N> String serializeNode(N node, ProcessingContext<N> context) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			context.newDocumentHandler().write(out, node, "UTF-8");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
