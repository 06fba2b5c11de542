/*
 * Adds one or more plain list items to a SharePoint list. It resolves the list name from the list
 * title and turns an optional RootFolder into a folder path under the list root. It reads every
 * item under Items into a field map through the base class and stamps the content type id on each
 * one. All maps then go to the lists service in a single call.
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.AddListItemRest;
import com.tibco.palette.bw6.sharepointrest.rs.SPRestListsRS;
import com.tibco.palette.bw6.sharepointrest.rs.client.RsFactory;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPBatResults;
import com.tibco.palette.bw6.sharepointrest.rs.utils.SPRestStringUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;

public class SPAddGenericListItem<N> extends SPAddItemForm<N> {

	
	@Override
	public SPBatResults addNewItem(SPRestConnection connection,
			SPList spList, SPContentType ctype,
			AddListItemRest configParms, N inputData, ProcessingContext<N> pcx) throws RemoteException {
		// The service call uses the name that SPRestStringUtils derives from the display title,
		// not the title itself.
		String listTitle = SPRestStringUtils.getListNameValueFromDisplayName(spList.getTitle());
		
	    RsFactory factory = RsFactory.getInstance();
	    SPRestListsRS rs = factory.getSPListsService(connection, false);	    
		
	    
	    Model<N> model = pcx.getModel();
	    N rootFolderNode = model.getFirstChildElementByName(inputData, null, INPUT_RootFolder);
	    String folderName = null;
	    if(rootFolderNode != null){
	    	folderName = model.getStringValue(rootFolderNode);
	    	// Spaces are trimmed first, then slashes; a relative name is placed under the list
	    	// root folder. With list root "/Lists/Tasks" and input " /Sub/ ", the result is
	    	// "/Lists/Tasks/Sub". An absolute URL is kept as it is.
	    	if(!SPRestStringUtils.IsNullOrEmpty(folderName)){
		    	folderName = SPRestStringUtils.Trim(folderName, " ");
		    	folderName = SPRestStringUtils.Trim(folderName, "/");
		    	if(SPRestStringUtils.isAbsoluteURL(folderName) == false){
		    		folderName = spList.getRootFolder() + "/" + folderName;
		    	}
	    	}
	    }
	    
	    N itemsNode = model.getFirstChildElementByName(inputData, null,
				INPUT_Items);
	    List<Map<String, String>> listMap = super.getInputFieldValues(model, itemsNode, ctype);
	      
	    SPBatResults results = null;
	    // Each item gets the content type id of the chosen content type, and all items are sent in
	    // one request.
	    if(listMap != null){
	    	for (Map<String,String> map :listMap){
	    		map.put("ContentTypeId", ctype.getId());
	    	}
	    	
	    	try {
	    		results = rs.addGenericListItems(listTitle, listMap, folderName, spList.getListItemEntityTypeFullName());
	    	} catch (LoginException | IOException | URISyntaxException e) {
	    		e.printStackTrace();
	            // Login, I/O and URI failures are printed and rethrown as a RemoteException
	            // carrying only the message.
	            throw new RemoteException(e.getMessage());
	    	}
	    }
	    return results;
	}

}
