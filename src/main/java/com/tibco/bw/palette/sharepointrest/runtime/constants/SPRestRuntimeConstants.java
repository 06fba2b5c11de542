/*
 * Element names used by activity input and output schemas. INPUT_ListItemID and OUTPUT_ListItemID
 * share the value "ID".
 */
package com.tibco.bw.palette.sharepointrest.runtime.constants;

public interface SPRestRuntimeConstants {

	String INPUT_ActivityInput = "ActivityInput";
	String INPUT_Items = "Items";
	String INPUT_FieldValues = "FieldValues";
	String INPUT_ListItemID = "ID";

	String OUTPUT_ActivityOutput = "ActivityOutput";
	String OUTPUT_Success = "Success";
	String OUTPUT_Results = "Results";
	String OUTPUT_Result = "Result";
	String OUTPUT_ErrorMSG = "ErrorMessage";
	String OUTPUT_ListItem = "Item";
	String OUTPUT_ListItemID = "ID";

	
}
