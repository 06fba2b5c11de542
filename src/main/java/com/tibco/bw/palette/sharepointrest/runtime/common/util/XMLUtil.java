/*
 * Static helpers that move XML between text and genxdm node trees. They cover parsing a string
 * through a DocumentHandler, reading the text of a named child element, serializing a node to
 * UTF-8 text, building a document with one empty root element, and pretty-printing.
 * serializeNodeWithPrettyFormat chains XMLUtils serialization with formatXml. It switches the
 * thread's context class loader to the supplied one for that work and then restores the previous
 * loader.
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.util;

import com.tibco.bw.runtime.util.XMLUtils;
import com.tibco.palette.bw6.sharepointrest.rs.utils.SPRestStringUtils;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;
import org.genxdm.io.DocumentHandler;
import org.genxdm.io.FragmentBuilder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLUtil {
	public static <N> N parseDocument(DocumentHandler<N> handler, String xmlData) throws Exception {
	     
		// A null handler or blank, whitespace-only text yields null instead of an exception, so
		// callers must check the result for null.
		if (handler == null || SPRestStringUtils.isNullOrWhitespace(xmlData))
			return null;
		InputSource is = new InputSource(new StringReader(xmlData));
		return handler.parse(is, null);
	}
	
	public static <N> String getChildStringValue(Model<N> model, N node, String childName)
	{
		N childNode = getChildByName(model, node, childName);
		// A missing child gives "" rather than null, so callers cannot tell an absent element from
		// an empty one.
		return childNode == null ? "" : model.getStringValue(childNode);
	}
	
	public static <N> N getChildByName(Model<N> model, N node, String childName)
	{
	    if (model == null || node == null || SPRestStringUtils.isNullOrWhitespace(childName))
	        return null;

	    Iterable<N> it = model.getChildElementsByName(node, null, childName);
	    // Only the first matching child is returned; later children with the same name are
	    // ignored.
	    if (it.iterator().hasNext())
	    {
	    	return it.iterator().next();
	    }
	    
	    return null;
	}
	
	public static <N> String serializeDocument(DocumentHandler<N> handler, N xDoc) throws Exception  {
		if (handler == null || xDoc == null) 
			return null;
		try
		{
		   ByteArrayOutputStream stream = new ByteArrayOutputStream();
		   // The bytes are written and decoded with the same UTF-8 charset, so non-ASCII text
		   // round-trips unchanged.
		   handler.write(stream, xDoc, "UTF-8");
		   return stream.toString("UTF-8");
		}
		catch(Exception e)
		{
			// Prints the trace and then rethrows the same exception, so the caller still sees the
			// failure.
			e.printStackTrace();
			throw e;
		}
	}

	public static <N> N generateEmptyDocument(ProcessingContext<N>  processContext, String rootName, String namespace)  {
		   // Unlike the parse helpers, a missing context or blank root name is rejected with an
		   // exception instead of returning null.
		   if (processContext == null || SPRestStringUtils.isNullOrWhitespace(rootName))
		      throw new IllegalArgumentException();

		   FragmentBuilder<N> builder = processContext.newFragmentBuilder();
		   try
		   {
			   // Opens the document, opens and closes one root element with prefix "nsroot" in the
			   // given namespace, then closes the document. The returned node is the document, and
			   // callers take its first child to reach the root.
			   builder.startDocument(null, "xml");
			   builder.startElement(namespace, rootName, "nsroot");
			   builder.endElement();
			   builder.endDocument();
			   return builder.getNode();
		   }
		   catch(Exception e)
		   {
			   throw new RuntimeException(e);
		   }
	}
	
	public static <N> String serializeNodeWithPrettyFormat(N node, ProcessingContext<N>  processContext, ClassLoader cl)
	{
		String returnStr = null;
		ClassLoader startingClassLoader = Thread.currentThread().getContextClassLoader();
		// Lets the serializer and the JAXP factories resolve their implementations through cl; the
		// previous loader is put back before returning.
		Thread.currentThread().setContextClassLoader(cl);
		String xmlString = XMLUtils.serializeNode(node, processContext);
		try
		{
			// Null or empty serialization is returned as is, which skips a parse that would fail
			// on empty input.
			if (xmlString == null || xmlString.length() == 0)
			{
				returnStr = xmlString;
			}
			else
			{
				returnStr = formatXml(xmlString, cl);
			}
		}
		catch(Throwable e)
		{
			// fall back to the unformatted text
			returnStr = xmlString;
		}
		
		
		Thread.currentThread().setContextClassLoader(startingClassLoader);
		return returnStr;
	}
	
	public static String formatXml(String xmlText, ClassLoader cl) throws Exception
	{
	    TransformerFactory transformerFactory = TransformerFactory.newInstance();
	    // Indents by 4 spaces per nesting level; the INDENT "yes" property below is what turns
	    // indentation on.
	    transformerFactory.setAttribute("indent-number", 4);
	    Transformer transformer = transformerFactory.newTransformer(); 
	    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    StreamResult result = new StreamResult(new StringWriter());
	    
	    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	    // Any DOCTYPE declaration makes parsing throw, and serializeNodeWithPrettyFormat then
	    // falls back to the unformatted text.
	    docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	    StringReader reader =  new StringReader(xmlText);
	    InputSource input = new InputSource(reader);
	    Document doc = docBuilder.parse(input);
	    DOMSource source = new DOMSource(doc);
	    transformer.transform(source, result);
	    return result.getWriter().toString();
	}
}
