package com.tibco.palette.bw6.sharepointrest.metadata;

import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPFieldCollection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;

/**
 * Where the activities get list metadata from.
 */
public interface SharePointRestMetaDataRepo {

	/** The list by title, or by id when the value is a GUID. */
	SPList getList(SPRestConnection connection, String titleOrId) throws Exception;

	/** The list's content type of that name with its fields, or null when the list has none. */
	SPContentType getListContentType(SPRestConnection connection, String listTitle, String contentTypeName) throws Exception;

	/** The fields of the list with that id. */
	SPFieldCollection getFieldCollection(SPRestConnection connection, String listId) throws Exception;
}
