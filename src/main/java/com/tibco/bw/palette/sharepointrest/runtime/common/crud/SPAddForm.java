/*
 * Contract for the activities that add an item to a SharePoint list: given a connection, the
 * target list, its content type, the configuration and the input tree, create the item and return
 * the service result.
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.AddListItemRest;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPBatResults;

import java.rmi.RemoteException;

import org.genxdm.ProcessingContext;

public interface SPAddForm<N> extends SPForm {
    public SPBatResults addNewItem(SPRestConnection connection, SPList spList, SPContentType ctype, AddListItemRest configParms, N inputData,
            ProcessingContext<N> pcx) throws RemoteException;

}
