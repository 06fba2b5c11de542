/*
 * Shared base for the add-item forms. It reads values from the genxdm input tree and turns each
 * item element under an items node into a map from field to string value. Each child element is
 * matched to a content type field by display name, checked, truncated to the field's length and
 * validated before it is stored. The maps are then rekeyed by internal field name for the REST
 * calls, with a leading underscore rewritten to "OData__".
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.palette.bw6.sharepointrest.activities.SPFormType;
import com.tibco.palette.bw6.sharepointrest.exception.SPRestPluginException;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepointrest.rs.enums.SPFieldType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPField;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPFieldCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.genxdm.Model;

public abstract class SPAddItemForm<N> implements SPAddForm<N> {
    /**
     * Names of elements in the activity input tree that the subclasses look up by local name.
     */
    public static final String INPUT_ActivityInput = "ActivityInput";
    public static final String INPUT_ActivityInputType = "ActivityInputType";
    public static final String INPUT_DynamicSubWebURL = "WebName";
    public static final String INPUT_RootFolder = "RootFolder";
    
    public static final String INPUT_Items = "Items";
    public static final String INPUT_ItemsType = "ItemsType";
    
    public static final String INPUT_FieldValues = "FieldValues";
    
    
    /**
     * Returns "" rather than null when the model, node or name is null or when the element is
     * missing, so callers can compare with "".
     */
    protected String getInputRootNodeStringValueByName(Model<N> model, N inputData, String rootNodeName){
		String value = "";
		if (model != null && inputData != null && rootNodeName != null){
			N rootNode = model.getFirstChildElementByName(inputData, null, rootNodeName);
			if (rootNode != null){
				value = model.getStringValue(rootNode);
			}
		}
		return value;
    }
    
    @Override
    public boolean isReusable() {
        // Returns true; any per-call state a subclass keeps in fields has to be reset at the start
        // of each call.
        return true;
    }

    /**
     * True as soon as any non-null field is both shown on the new form and required; a null or
     * empty collection gives false.
     */
    protected boolean isItemsNodeRequiredOfInputTab(SPFieldCollection fields) {
        boolean containRequired = false;
        if (fields != null && fields.getSpFieldCollection().size() > 0) {
            for (SPField f : fields.getSpFieldCollection()) {
                if (f == null)
                    continue;
                if (f.canShowInNewForm() && f.isRequired()) {
                    containRequired = true;
                    break;
                }
            }
        }
        return containRequired;
    }

    /**
     * Never returns null: with no items node the result is an empty list. Each child of the node
     * becomes one map in document order.
     */
    protected List<Map<String, String>> getInputFieldValues(Model<N> model, N itemsParentNode, SPContentType ctype) {
        return convertToStringMapList(getInputFieldValuesByField(model, itemsParentNode, ctype));
    }
    

    
    protected List<Map<SPField, String>> getInputFieldValuesByField(Model<N> model, N itemsParentNode, SPContentType ctype) {
        List<Map<SPField, String>> list = new ArrayList<Map<SPField, String>>();
        SPFieldCollection collection = ctype.getFields();
        if (itemsParentNode != null) {
            // Each child element of the parent is one item, and each of that item's child elements
            // is one field value.
            Iterator<N> newItems = model.getChildElements(itemsParentNode).iterator();
            while (newItems.hasNext()) {
                N fieldsNode = newItems.next();
                Map<SPField, String> map = new HashMap<SPField, String>();
                if (fieldsNode != null) {
                    Iterator<N> it = model.getChildElements(fieldsNode).iterator();
                    while (it.hasNext()) {
                        N child = it.next();
                        checkAndFillFieldMap(map, model, child, collection);
                    }
                    list.add(map);
                }
            }
            return list;

        } else {
            return list;
        }
    }

    /**
     * The element's local name must match a field's display name, or the whole input fails with
     * SPRestPluginException.
     */
    protected void checkAndFillFieldMap(Map<SPField, String> map, Model<N> model, N xNode, SPFieldCollection collection) {
        String fieldDisplayName = model.getLocalName(xNode);
        SPField field = collection.getFieldByBWDisplayName(fieldDisplayName);
        if (field == null) {
            throw new SPRestPluginException(SharedMessageBundle.ERROR_INPUT_VALIDATION_ERROR, new Object[] { "fieldName is invalid:" + fieldDisplayName });
        }

        SPFieldType type = field.getType();
        String value = SPFieldTypeMapperRT.getInputFieldValue(model, xNode, field, SPFormType.NewForm);
        // A missing value is stored as "" for a required field, so the validator still sees it; an
        // optional field with no value is left out of the map.
        if (value == null) {
            if (field.isRequired()) {
                value = "";
            } else
                return;
        }

        // truncate text values to the field's maximum length
        if ((type.equals(SPFieldType.Text) || type.equals(SPFieldType.Note)) && value != null) {
            // Example: with a maximum length of 255, a 300-character value keeps its first 255
            // characters.
            if (value.length() > field.getMaxTextLength()) {
                value = value.substring(0, field.getMaxTextLength());
            }
        }

        // The validator runs after truncation, so it checks the value that is actually sent.
        FieldValueValidator validator = new FieldValueValidator();
        validator.checkFieldValue(field, value);
        map.put(field, value);

    }

    /**
     * Keeps the item order and returns an empty list for null or empty input.
     */
    protected List<Map<String, String>> convertToStringMapList(List<Map<SPField, String>> list) {
        List<Map<String, String>> stringList = new ArrayList<Map<String, String>>();
        if (list != null && list.size() > 0) {
            for (Map<SPField, String> map : list) {
                stringList.add(convertToStringMap(map));
            }
            return stringList;
        } else
            return stringList;
    }

    protected Map<String, String> convertToStringMap(Map<SPField, String> map) {
        Map<String, String> stringMap = new HashMap<String, String>();
        if (map != null && map.size() > 0) {
            for (SPField field : map.keySet()) {
                String fieldName = field.getName();
                // Only the first underscore is replaced, so the name "_Status" becomes the key
                // "OData__Status".
                if (fieldName.startsWith("_")) {
                    stringMap.put(fieldName.replaceFirst("_", "OData__"), map.get(field));
                } else {
                    stringMap.put(fieldName, map.get(field));
                }
            }
            return stringMap;
        } else {
            return stringMap;
        }
    }

}
