/*
 * Translates SharePoint field values between XML nodes and plain strings. getInputFieldValue reads
 * an input node into the string sent to SharePoint, with special handling for nil nodes, URL
 * fields and boolean-like types. createOutputNode builds an output element named by the field's BW
 * display name from a returned string. Numeric text is cleaned first, and the work is dispatched
 * to private builders for URL, date-time, boolean and all-day-event fields. URL values are carried
 * as one string of URL and description joined and split on URLSplitter.
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.palette.bw6.sharepointrest.activities.SPFieldTypeMapper;
import com.tibco.palette.bw6.sharepointrest.activities.SPFormType;
import com.tibco.palette.bw6.sharepointrest.rs.enums.SPFieldType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPField;
import com.tibco.palette.bw6.sharepointrest.rs.utils.SPRestStringUtils;

import org.genxdm.Model;
import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;

public class SPFieldTypeMapperRT  extends SPFieldTypeMapper
{
	/**
	 * Used both to join URL and description on input and to split them on output, so a description
	 * containing ", " does not round-trip as one part.
	 */
	private static String URLSplitter = ", ";
	
	/**
	 * A node is nil only when its xsi:nil attribute equals "true" in any case; a missing or other
	 * value means not nil.
	 */
	private static <N> boolean isNilNode(Model<N> model, N xNode)
	{
		String nil = model.getAttributeStringValue(xNode, "http://www.w3.org/2001/XMLSchema-instance", "nil");
		return ("true".equalsIgnoreCase(nil));
	}
		
	public static <N> String getInputFieldValue(Model<N> model, N xNode, SPField field, SPFormType spFormType)
	{
		// A nil input yields null rather than an empty string, letting callers tell "clear the
		// field" from "empty text".
		if (isNilNode(model, xNode))
			return null;
		String value = null;
		SPFieldType type = field.getType();
		// On new and update forms, the URL and Description children are joined with URLSplitter. A
		// missing child contributes an empty string.
		if (type.equals(SPFieldType.URL) && (spFormType == SPFormType.NewForm || spFormType == SPFormType.UpdateForm))
		{
			N url = model.getFirstChildElementByName(xNode, null, "URL");
			N desc = model.getFirstChildElementByName(xNode, null, "Description");
			
			String urlValue = "";
			String description = "";
			if (url != null)
				urlValue = model.getStringValue(url);
			
			if (desc != null)
				description = model.getStringValue(desc);

			value = SPRestStringUtils.join(new String[] { urlValue, description }, URLSplitter);
		}
		else if (type.equals(SPFieldType.Boolean) || type.equals(SPFieldType.AllDayEvent) || type.equals(SPFieldType.Recurrence) || type.equals(SPFieldType.CrossProjectLink))
		{
			value = model.getStringValue(xNode);
			boolean bv = Boolean.valueOf(value);
			value = (bv ? "true" : "false");	
		}
		else
			value = model.getStringValue(xNode);
		
		return value;
	}
	
	
	public static <N> N createOutputNode(MutableModel<N> mutableModel, NodeFactory<N> nodeFactory, SPField field, String value, boolean a4nil)
	{
		SPFieldType type = field.getType();
		String fieldDisplayName = field.getBWDisplayName();
		// Null and empty values both take the empty-node path, so the output never has an element
		// with empty text from here.
		if ((value == null) || (value.length() == 0))
		{
			return generateEmptyNode(nodeFactory, mutableModel, field, value, a4nil);
		}
		else
		{
			// Numeric types drop a trailing " %", every comma and every "$" before output, e.g.
			// "$1,234.50" becomes "1234.50" and "12 %" becomes "12".
			if (type == SPFieldType.Number || 
				type == SPFieldType.Integer || 
				type == SPFieldType.Counter || 
				type == SPFieldType.Currency) 
			{
				if ( value.endsWith(" %") )
					value = value.replace(" %", "");
				if ( value.contains(",") )
					value = value.replace(",", "");
				if ( value.contains("$") )
					value = value.replace("$", "");
			}

			if (type == SPFieldType.URL)
				return createURLOutputNode(mutableModel, nodeFactory, fieldDisplayName, value);
			else if (type == SPFieldType.DateTime)
				return createDateTimeOutputNode(nodeFactory, mutableModel, fieldDisplayName, value);
			else if (type == SPFieldType.Recurrence || type == SPFieldType.Boolean)
				return createBooleanOutputNode(nodeFactory, mutableModel, fieldDisplayName, value);	
			else if (type == SPFieldType.AllDayEvent)
				return createAllDayEventOutputNode(nodeFactory, mutableModel, fieldDisplayName, value);
			else
			{ // treat the field as string type
				// Types not dispatched above, including the cleaned numeric types, become an
				// element with a single text child.
				final N fieldNode = nodeFactory.createElement("", fieldDisplayName, ""); 
				N valueNode = nodeFactory.createText(value);
				
				mutableModel.appendChild(fieldNode, valueNode);
				
				return fieldNode;	
			}
		}
	}
	
	
	/**
	 * Because value is set to null before the checks, the result is an empty element, marked
	 * xsi:nil="true" when a4nil is true and left bare otherwise.
	 */
	private static <N> N generateEmptyNode(NodeFactory<N> nodeFactory, MutableModel<N> mutableModel, 
			SPField field, String value, boolean a4nil)
	{
		String fieldDisplayName = field.getBWDisplayName();
		final N fieldNode = nodeFactory.createElement("", fieldDisplayName, "");
		
		value = getFieldDefaultValue(field);
		
		value = null;
		
		if ("".equals(value))
		{
			N valueNode = nodeFactory.createText("");
			
			mutableModel.appendChild(fieldNode, valueNode);
		}
		else if (value == null && a4nil)
		{
			// The xsi prefix is declared on the element itself so the prefixed nil attribute is
			// bound when the node is serialized on its own.
			mutableModel.insertNamespace(fieldNode, "xsi", "http://www.w3.org/2001/XMLSchema-instance");
			N attr = nodeFactory.createAttribute("http://www.w3.org/2001/XMLSchema-instance", "nil" , "xsi", "true" );
			mutableModel.insertAttribute(fieldNode, attr);
		}
		
		return fieldNode;
	}
	
	private static <N> N createURLOutputNode(MutableModel<N> mutableModel, NodeFactory<N> nodeFactory, 
			String fieldBWDisplayName, String value)
	{
		
		final N fieldNode = nodeFactory.createElement("", fieldBWDisplayName, "");
		
		// Produces URL then Description children; a value with no separator gets an empty
		// Description.
		String[] urlAnddesc = getURLAndDescription(value);
		
		N childNode = nodeFactory.createElement("", "URL", "");
		N valueNode = nodeFactory.createText(urlAnddesc[0]);
		
		mutableModel.appendChild(fieldNode, childNode);
		mutableModel.appendChild(childNode, valueNode);
		
		childNode = nodeFactory.createElement("", "Description", "");
		valueNode = nodeFactory.createText(urlAnddesc[1]);
		
		mutableModel.appendChild(fieldNode, childNode);
		mutableModel.appendChild(childNode, valueNode);
			
		return fieldNode;	
	}

	private static <N> N createDateTimeOutputNode(NodeFactory<N> nodeFactory, MutableModel<N> mutableModel, 
			String fieldDisplayName, String value)
	{		
		// The text is parsed and re-written through SPRestStringUtils, so the output carries
		// whatever DateToISO8601String produces for the parsed date rather than the raw input.
		final String sdt = SPRestStringUtils.DateToISO8601String(SPRestStringUtils.ISO8601StringToDateEx(value));
		final N fieldNode = nodeFactory.createElement("", fieldDisplayName, "");
		N valueNode = nodeFactory.createText(sdt);
		
		mutableModel.appendChild(fieldNode, valueNode);
			
		return fieldNode;	
	}
	
	private static <N> N createBooleanOutputNode(NodeFactory<N> nodeFactory, MutableModel<N> mutableModel, 
			String fieldDisplayName, String value)
	{

		// "Yes" and "No" in any case map to "true" and "false"; any other text, e.g. "true" or
		// "0", is passed through unchanged.
		value = (value.equalsIgnoreCase("Yes") ? "true" : 
			value.equalsIgnoreCase("No") ? "false" : value);
		
		final N fieldNode = nodeFactory.createElement("", fieldDisplayName, "");
		N valueNode = nodeFactory.createText(value);
		mutableModel.appendChild(fieldNode, valueNode);
			
		return fieldNode;	
	}
	
	private static <N> N createAllDayEventOutputNode(NodeFactory<N> nodeFactory, MutableModel<N> mutableModel, 
			String fieldDisplayName, String value)
	{
	
		// Only "No" in any case gives "false"; every other non-empty value, including "false"
		// itself, is written as "true".
		value = (value.equalsIgnoreCase("No") ? "false" :  "true");
		
		final N fieldNode = nodeFactory.createElement("", fieldDisplayName, "");
		N valueNode = nodeFactory.createText(value);
		mutableModel.appendChild(fieldNode, valueNode);
			
		return fieldNode;	
	}
		
	/**
	 * Text, Note, URL and Choice fields default to the empty string; every other type defaults to
	 * null.
	 */
	private static String getFieldDefaultValue(SPField field)
	{
		String dft = null;
		
		SPFieldType type = field.getType();
		if (type == SPFieldType.Text || type == SPFieldType.Note || type == SPFieldType.URL || type == SPFieldType.Choice)
			dft = "";

		return dft;
	}
	
	/**
	 * Example: "a, b" gives ["a", "b"], and "a" gives ["a", ""]. "a, b, c" splits into three
	 * parts, so only "a" is kept and the description stays empty. A null or empty input gives two
	 * empty strings.
	 */
	private static String[] getURLAndDescription(String urlValue)
	{
		String[] url_Desc = { "", "" };
		
		if (urlValue != null && urlValue.length()>0) 
		{
			String[] values = urlValue.split(URLSplitter);
			url_Desc[0] = values[0];
			if (values.length == 2)
				url_Desc[1] = values[1];

		}
		
		return url_Desc;
	}	
}
