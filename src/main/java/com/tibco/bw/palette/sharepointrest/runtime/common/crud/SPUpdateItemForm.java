/*
 * Base for the list item updaters. It holds the shared input element names and turns an input node
 * into a map from item ID to field name and value pairs ready for the lists service. Each child of
 * the parent node is one item, and each of that item's children is matched to a content-type field
 * by its display name. The value is then converted, trimmed, validated and stored under the
 * field's internal name. Items without an ID element are dropped.
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestPluginException;
import com.tibco.palette.bw6.sharepointrest.activities.SPFormType;
import com.tibco.palette.bw6.sharepointrest.rs.enums.SPFieldType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPField;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPFieldCollection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.genxdm.Model;

public abstract class SPUpdateItemForm implements SPUpdateForm{
	protected static final String INPUT_ActivityInput = "ActivityInput";
	protected static final String INPUT_DynamicSubWebURL = "WebName";
	protected static final String INPUT_Items = "Items";
	protected static final String INPUT_FieldValues = "FieldValues";
	protected static final String INPUT_ListItemID = "ID";
	protected static final String INPUT_FileName = "Name";
	protected static final String INPUT_FileTitle = "Title";


	@Override
	public boolean isReusable() {
		return true;
	}
	
	/**
	 * Example: an item with ID 3 and Title "x" gives {3: {ID: "3", <Title's internal name>: "x"}},
	 * because the ID is also stored in the inner map. A repeated ID replaces the earlier item's
	 * map.
	 */
	protected <N> Map<Integer, Map<String, String>> getInputFieldValues(Model<N> model, N itemsParentNode, SPContentType ctype) throws SharePointRestPluginException {
		Map<Integer, Map<String, String>> itemMap = new HashMap<Integer, Map<String, String>>();
		SPFieldCollection collection = ctype.getFields();
		// The field collection is fetched first, so ctype must not be null even when the parent
		// node is.
		if (itemsParentNode == null) {
			return itemMap;
		}
		for(Iterator<N> itemIt = model.getChildElements(itemsParentNode).iterator(); itemIt.hasNext(); ){
			Map<String, String> map = new HashMap<String, String>();
			N fieldsNode = itemIt.next();
			//loop the fields
			if(fieldsNode != null){
				for (Iterator<N> it = model.getChildElements(fieldsNode).iterator(); it.hasNext();) {
					N  child = it.next();
					checkAndFillFieldMap(map, model, child, collection);
				}
			}
			//get id
			N listItemId = model.getFirstChildElementByName(fieldsNode, null, INPUT_ListItemID);
			if (listItemId != null) {
				String listItemIdStr = model.getStringValue(listItemId);
				// A non-numeric ID throws NumberFormatException out of this method.
				int itemId = Integer.valueOf(listItemIdStr);
				itemMap.put(itemId, map);
			}
		}
		return itemMap;
	}
	
	protected <N> void checkAndFillFieldMap(Map<String, String> map, Model<N> model, N xNode, SPFieldCollection collection)
		throws SharePointRestPluginException{
		
		String fieldDisplayName = model.getLocalName(xNode);
		// The ID element is stored as is, without a field lookup or validation.
		if(INPUT_ListItemID.equals(fieldDisplayName)){
			String v = model.getStringValue(xNode);
			map.put(INPUT_ListItemID, v);
			return;
		}
		SPField field =  collection.getFieldByBWDisplayName(fieldDisplayName);
		SPFieldType type = field.getType();
		String value = SPFieldTypeMapperRT.getInputFieldValue(model, xNode, field, SPFormType.UpdateForm);
		// A null value leaves the field out of the update, and so does an empty value for a
		// required field.
		if(value == null){
			return ;
		}else if((value.length() == 0) && field.isRequired()){
			return ;
		}
		// Text and Note values are cut to the field's maximum length. For example, with a maximum
		// of 255, a 300-character value keeps its first 255 characters.
		if((type.equals(SPFieldType.Text) || type.equals(SPFieldType.Note))){
			if(value.length() > field.getMaxTextLength()){
				value = value.substring(0, field.getMaxTextLength());
			}
		}

		// The validator runs on the trimmed value before it is stored under the field's internal
		// name, not its display name.
		FieldValueValidator validator = new FieldValueValidator(); 
		validator.checkFieldValue(field, value); 
		map.put(field.getName(), value);
	}
	

}
