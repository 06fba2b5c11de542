package com.tibco.palette.bw6.sharepointrest.activities;

/**
 * Base of the mappers between SharePoint field values and activity XML.
 */
public class SPFieldTypeMapper {
}
