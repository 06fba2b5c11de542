/*
 * Updates a document link item through the inherited updateFieldValuesWithCheck. It passes the
 * connection, list, content type, model and input node and returns that call's result.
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

public class SPUpdateDocumentLinkListItem extends SPUpdateDocumentListItem
{

	@Override
	public <N> SPBatResults updateItems(SPRestConnection connection, SPList list, SPContentType ctype, UpdateListItemRest configParms 
            , N inputData, ProcessingContext<N> pcx) throws RemoteException , SharePointRestPluginException
	{
		Model<N> model = pcx.getModel();
		// The processing context is used only for its model, and configParms is not read here.
		return super.updateFieldValuesWithCheck(connection, model, inputData, list, ctype);
	}

}
