/*
 * Updates wiki page items by reusing the document updater's field update with its checkout and
 * check-in handling. It skips both the empty-ID check and the document upload, so the
 * configuration is ignored. getUpdateWikiPageInstance returns a new instance on each call.
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.UpdateListItemRest;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestPluginException;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPBatResults;

import java.rmi.RemoteException;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;

public class SPUpdateWikiPage extends SPUpdateDocumentListItem{
	
	public static SPUpdateWikiPage getUpdateWikiPageInstance() {
		return new SPUpdateWikiPage();
	}
	
	@Override
	public <N> SPBatResults updateItems(SPRestConnection connection, SPList list, SPContentType ctype, UpdateListItemRest configParms, N inputData, ProcessingContext<N> pcx)  throws RemoteException, SharePointRestPluginException {
		Model<N> model = pcx.getModel();
		// With no IDs in the input and a list that requires checkout, this throws the "can not
		// find document by id" exception instead of returning an error result.
		return super.updateFieldValuesWithCheck(connection, model,inputData, list, ctype);
	} 
	
	

}
