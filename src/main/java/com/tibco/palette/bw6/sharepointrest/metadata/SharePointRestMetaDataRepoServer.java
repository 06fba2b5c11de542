/*
 * Answers each metadata lookup by building a fresh lists service from RsFactory and making one
 * request through it; nothing is cached between calls.
 */
package com.tibco.palette.bw6.sharepointrest.metadata;

import com.tibco.palette.bw6.sharepointrest.rs.SPRestListsRS;
import com.tibco.palette.bw6.sharepointrest.rs.client.RsFactory;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPFieldCollection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;

/**
 * Reads list metadata from the server through the REST lists service.
 */
public class SharePointRestMetaDataRepoServer implements SharePointRestMetaDataRepo {
	/**
	 * Matches hex groups of 8, 4, 4, 4 and 12 characters joined by hyphens, in either letter case.
	 * String.matches needs the whole value to match, so braces or surrounding text make the value
	 * a title.
	 */
	private static final String GUID = "[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}";

	@Override
	public SPList getList(SPRestConnection connection, String titleOrId) throws Exception {
		SPRestListsRS lists = RsFactory.getInstance().getSPListsService(connection, false);
		return titleOrId.matches(GUID) ? lists.getListById(titleOrId) : lists.getListByName(titleOrId);
	}

	@Override
	public SPContentType getListContentType(SPRestConnection connection, String listTitle, String contentTypeName) throws Exception {
		// Names compare exactly and case-sensitively; the first match in the server's order wins,
		// and no match gives null.
		for (SPContentType type : RsFactory.getInstance().getSPListsService(connection, false).getListContentTypes(listTitle))
			if (type.getName().equals(contentTypeName))
				return type;
		return null;
	}

	@Override
	public SPFieldCollection getFieldCollection(SPRestConnection connection, String listId) throws Exception {
		return RsFactory.getInstance().getSPListsService(connection, false).getListFields(listId);
	}
}
