/*
 * Declares the update operation shared by the list item, document, folder and wiki page updaters;
 * the implementations shown may return null when there is nothing to send, so callers must handle
 * a null result.
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.UpdateListItemRest;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestPluginException;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPBatResults;

import java.rmi.RemoteException;

import org.genxdm.ProcessingContext;

public interface SPUpdateForm extends SPForm{
	public <N> SPBatResults updateItems(SPRestConnection connection, SPList list, SPContentType ctype, UpdateListItemRest configParms, N inputData, ProcessingContext<N> pcx)  throws RemoteException, SharePointRestPluginException;

}
