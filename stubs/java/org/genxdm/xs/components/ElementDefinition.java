// Stand-in for the XML model library's API (written from its callers).
package org.genxdm.xs.components;

/**
 * The schema definition of an element: its name.
 */
public interface ElementDefinition {

	String getLocalName();

	String getTargetNamespace();
}
