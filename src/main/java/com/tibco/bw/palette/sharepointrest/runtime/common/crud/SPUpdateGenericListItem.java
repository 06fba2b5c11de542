/*
 * Updates plain list items. The inherited getInputFieldValues builds a map from item ID to field
 * values out of the children of Items, and the lists service sends them in one
 * updateGenericListItems call. Login, IO and URI errors are printed and rethrown as
 * RemoteException with their message.
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.UpdateListItemRest;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestPluginException;
import com.tibco.palette.bw6.sharepointrest.rs.SPRestListsRS;
import com.tibco.palette.bw6.sharepointrest.rs.client.RsFactory;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPBatResults;

import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;

public class SPUpdateGenericListItem  extends SPUpdateItemForm{
	

	@Override
	public <N> SPBatResults updateItems(SPRestConnection connection,
			SPList list, SPContentType ctype,
			UpdateListItemRest configParms, N inputData, ProcessingContext<N> pcx)
			throws SharePointRestPluginException, RemoteException {
		Model<N> model = pcx.getModel();
		// Only Items is read here, with no fallback to Item as the document updater has.
		N itemsNode = model.getFirstChildElementByName(inputData, null, INPUT_Items);
		Map<Integer, Map<String, String>> ItemMap = getInputFieldValues(model, itemsNode, ctype);
		// An empty map, from a missing Items element or from no child carrying an ID, gives a null
		// result and no request.
		if (ItemMap.size() > 0) {
			RsFactory factory = RsFactory.getInstance();
			SPRestListsRS rs = factory.getSPListsService(connection, false);	
			
			SPBatResults results = null;
			try {
				results = rs.updateGenericListItems(list.getTitle(), ItemMap, list.getListItemEntityTypeFullName());
			} catch (LoginException | IOException
					| URISyntaxException e) {
				e.printStackTrace();
				throw new RemoteException(e.getMessage());
			}
			
			return results;
		} else {
			return null;
		}
	}

}
