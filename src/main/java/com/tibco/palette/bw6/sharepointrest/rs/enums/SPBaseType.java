package com.tibco.palette.bw6.sharepointrest.rs.enums;

/**
 * SharePoint list base types: ordinal() is the BaseType value.
 */
public enum SPBaseType {
	GenericList, DocumentLibrary, Unused, DiscussionBoard, Survey, Issue
}
