package com.tibco.palette.bw6.sharepointrest.rs.enums;

/**
 * SharePoint list templates (BaseTemplate) the plug-in tells apart.
 */
public enum SPListTemplateType {
	InvalidType(-1), GenericList(100), DocumentLibrary(101), Links(103), WebPageLibrary(119), AssetLibrary(851);

	private final int value;

	private SPListTemplateType(int value) {
		this.value = value;
	}

	/**
	 * Returns the template with this value, or InvalidType when none has it.
	 */
	public static SPListTemplateType fromValue(int value) {
		for (SPListTemplateType type : values()) {
			if (type.value == value)
				return type;
		}
		return InvalidType;
	}
}
