/*
 * Updates folder items in a list. Field values for each child of Items are collected, FSObjType is
 * forced to 1 in every item's map, and all items are sent in one updateGenericListItems call. Any
 * result that reports success but carries no row data is turned into an error with code 0xFFFFFFFF
 * and the text "item does not exist.".
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.UpdateListItemRest;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestPluginException;
import com.tibco.palette.bw6.sharepointrest.rs.SPRestListsRS;
import com.tibco.palette.bw6.sharepointrest.rs.client.RsFactory;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPBatMethodResult;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPBatResults;

import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;

public class SPUpdateFolder extends SPUpdateItemForm{

	@Override
	public <N> SPBatResults updateItems(SPRestConnection connection, SPList list, SPContentType ctype,
			UpdateListItemRest configParms, N inputData, ProcessingContext<N> pcx)
			throws SharePointRestPluginException, RemoteException {
		Model<N> model = pcx.getModel();
		// Only Items is read; when it is absent the inherited reader returns an empty map and null
		// is returned.
		N itemsNode = model.getFirstChildElementByName(inputData, null, INPUT_Items);
		Map<Integer, Map<String, String>> ItemsMap = super.getInputFieldValues(model, itemsNode, ctype);
		// The maps are changed in place, and the same map object comes back.
		ItemsMap = checkFolderValues(ItemsMap);
		if (ItemsMap.size() > 0) {
			RsFactory factory = RsFactory.getInstance();
			SPRestListsRS rs = factory.getSPListsService(connection, false);	
			
			SPBatResults results = null;
			try {
				results = rs.updateGenericListItems(list.getTitle(), ItemsMap, list.getListItemEntityTypeFullName());
			} catch (LoginException | IOException
					| URISyntaxException e) {
				e.printStackTrace();
				throw new RemoteException(e.getMessage());
			}
			
			// The batch results are edited in place before they are returned.
			for(int i=0; i < results.size(); i++){
				 SPBatMethodResult result = results.get(i);
				 if(result.IsSuccess() && (result.getRowData() == null)){
					 result.setErrorCode("0xFFFFFFFF");
					 result.setErrorText("item does not exist.");
				 }
			 }
			return results;
		} else {
			return null;
		}
	}
	/**
	 * Puts "1" under FSObjType in every item's field map, overwriting any value taken from the
	 * input.
	 */
	private Map<Integer, Map<String, String>> checkFolderValues(Map<Integer, Map<String, String>> ItemsMap){
		Iterator<Map<String, String>> itemsIterator = ItemsMap.values().iterator();
		while(itemsIterator.hasNext()){
			Map<String, String> fieldValues = itemsIterator.next();
				fieldValues.put("FSObjType", "1");
		}
		return ItemsMap;
	}
}
