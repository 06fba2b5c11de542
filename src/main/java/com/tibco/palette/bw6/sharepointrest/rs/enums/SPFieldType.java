package com.tibco.palette.bw6.sharepointrest.rs.enums;

/**
 * SharePoint field types, in FieldTypeKind order: ordinal() is the FieldTypeKind value.
 */
public enum SPFieldType {
	Invalid, Integer, Text, Note, DateTime, Counter, Choice, Lookup, Boolean, Number, Currency, URL, Computed,
	Threading, Guid, MultiChoice, GridChoice, Calculated, File, Attachments, User, Recurrence, CrossProjectLink,
	ModStat, Error, ContentTypeId, PageSeparator, ThreadIndex, WorkflowStatus, AllDayEvent, WorkflowEventType
}
