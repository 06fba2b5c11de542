/*
 * Checks one input value against the SharePoint field it targets. It throws
 * SPRestDataValidationException with a readable message on the first rule broken. Rules are tried
 * in order: required, URL form, numeric range, then fixed choice list. Later rules are not reached
 * once one fails, so only one problem is reported per call.
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.palette.bw6.sharepointrest.exception.SPRestDataValidationException;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepointrest.rs.enums.SPFieldType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPField;
import com.tibco.palette.bw6.sharepointrest.rs.utils.SPRestStringUtils;

import java.util.List;

public class FieldValueValidator {

	public void checkFieldValue(SPField field,String value){
		SPFieldType type = field.getType();
		if(field.isRequired()){
			// A value made only of spaces counts as empty for a required field.
			if(SPRestStringUtils.IsNullOrEmpty(value) || value.trim().length()==0){
				throw new SPRestDataValidationException(SharedMessageBundle.ERROR_INPUT_VALIDATION_ERROR,
						new Object[]{"The value of field " + field.getBWDisplayName() + " is invalid,it should not be empty"});
			}
		}
		if(type.equals(SPFieldType.URL)){
			// The URL form check runs whether or not the field is required.
			if(!SPRestStringUtils.isAbsoluteURL(value)){
				throw new SPRestDataValidationException(SharedMessageBundle.ERROR_INPUT_VALIDATION_ERROR,
						new Object[]{"The value of field " + field.getBWDisplayName() + " is invalid,it should start with 'http://' or 'https://'"});
			}else if(field.isRequired() && (value.equalsIgnoreCase("http://") || value.equalsIgnoreCase("https://"))){
				throw new SPRestDataValidationException(SharedMessageBundle.ERROR_INPUT_VALIDATION_ERROR,
						new Object[]{"The value of field " + field.getBWDisplayName() + " is invalid,it should be a valid URL"});
			}
		}
		if(type.equals(SPFieldType.Integer) || type.equals(SPFieldType.Number) || type.equals(SPFieldType.Currency)){
			double number = 0;
			try{
				// Integer, Number and Currency values are all parsed as double. A null value makes
				// Double.valueOf throw, and it is reported as not a number.
				number = Double.valueOf(value);
			}catch(Exception e){
				throw new SPRestDataValidationException(SharedMessageBundle.ERROR_INPUT_VALIDATION_ERROR,
						new Object[]{"The value of field " + field.getBWDisplayName() + " is invalid,it is should be a number"});
			}
			// Both bounds are inclusive. With range 0 to 10, both 0 and 10 pass, while 10.5 fails.
			if(number<field.getMinRange() || number>field.getMaxRange()){
				String errorTemplate = "The value of field [%s] is invalid,it is should great than %s and less than %s";
				String error = String.format(errorTemplate, 
						field.getBWDisplayName(),
						field.getMinRange(),
						field.getMaxRange());
				throw new SPRestDataValidationException(SharedMessageBundle.ERROR_INPUT_VALIDATION_ERROR,
						new Object[]{error});
			}
		}
		// Fields that allow fill-in choices accept any value. Otherwise the value must equal one
		// choice exactly, case included, and the message lists the choices with the trailing comma
		// trimmed.
		if(type.equals(SPFieldType.Choice) && !field.isFillInChoice()){
			List<String> choice = field.getChoices();
			if(!choice.contains(value)){
				String error = "The value of field " + field.getBWDisplayName() + " is invalid,it should in [";
				for(String option : choice){
					error += option + ",";
				}
				if(error.endsWith(","))
					error = error.substring(0,error.length()-1);
				throw new SPRestDataValidationException(SharedMessageBundle.ERROR_INPUT_VALIDATION_ERROR,
						new Object[]{error});
			}
		}
	}
}
