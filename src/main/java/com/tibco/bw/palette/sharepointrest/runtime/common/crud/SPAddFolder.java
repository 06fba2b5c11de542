/*
 * Creates folders in a SharePoint list from the items under the Items input. addNewItem reads the
 * optional RootFolder, turns each item into a field map through the base class and stamps the
 * content type id on it. checkFolderValues then turns each item that has a FileLeafRef into a
 * folder entry whose name is combined with the root folder. The whole list is sent in one
 * lists-service call, and Links lists use their own call.
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.AddListItemRest;
import com.tibco.palette.bw6.sharepointrest.rs.SPRestListsRS;
import com.tibco.palette.bw6.sharepointrest.rs.client.RsFactory;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.enums.SPListTemplateType;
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

public class SPAddFolder<N> extends SPAddItemForm<N> {

	/**
	 * Returns null when Items yields no list. Exceptions of the service call are printed and
	 * rethrown as RemoteException carrying their message.
	 */
	@Override
	public SPBatResults addNewItem(SPRestConnection connection,
			SPList splist, SPContentType contentType,
			AddListItemRest configParms, N inputData, ProcessingContext<N> pcx) throws RemoteException {
		
		Model<N> model = pcx.getModel();
		
		// rootFolder stays null when the element is missing, and combineFolderPath then uses each
		// folder name unchanged.
		N rootFolderNode = model.getFirstChildElementByName(inputData, null, INPUT_RootFolder);
        String rootFolder = null;
        if(rootFolderNode != null){
        	rootFolder = model.getStringValue(rootFolderNode);
        }
		
		N itemsNode = model.getFirstChildElementByName(inputData, null, INPUT_Items);
		List<Map<String, String>> items = super.getInputFieldValues(model, itemsNode,contentType);
		
		SPBatResults results = null;
		
		if(items != null){
	        for(Map<String,String> item: items){
	              // Every item gets the content type id before checkFolderValues runs, so all of
	              // them reach the service with ContentTypeId set.
	              item.put("ContentTypeId", contentType.getId());
	        }
	        items = checkFolderValues(items, rootFolder);
	      
	        RsFactory factory = RsFactory.getInstance();
	        SPRestListsRS rs = factory.getSPListsService(connection, false);        
	            
	        try {
	            // Lists built on the Links template take a separate service call; every other
	            // template uses addFolders.
	            if(splist.getServerTemplate() == SPListTemplateType.Links){
	              results = rs.addFolderToLinks(splist.getTitle(), items,rootFolder, splist.getListItemEntityTypeFullName());
	            }else{
	              results = rs.addFolders(splist.getTitle(), items,rootFolder, splist.getListItemEntityTypeFullName());
	            }
	        } catch (LoginException e) {
	            e.printStackTrace();
	            throw new RemoteException(e.getMessage());
	        } catch (IOException e) {
	            e.printStackTrace();
	            throw new RemoteException(e.getMessage());
	        } catch (URISyntaxException e) {
	            e.printStackTrace();
	            throw new RemoteException(e.getMessage());
	        }
	      
		}
		return results;
	}

	/**
	 * Changes each map in place and returns the same list. An item with a non-empty FileLeafRef
	 * gets FSObjType "1" and a BaseName holding the combined path, and its FileLeafRef is removed;
	 * other items pass through untouched.
	 */
	private List<Map<String, String>> checkFolderValues(List<Map<String, String>> items, String rootFolder) throws RemoteException {
		if(items != null && items.size() >0){
	          for(Map<String,String> item: items){
	              if(item.containsKey("FileLeafRef")){
	                String folderName = item.get("FileLeafRef");
	                if(folderName != null && folderName.length() > 0){
	                    folderName = combineFolderPath(rootFolder, folderName);
	                    if(!(item.containsKey("ContentTypeId") || item.containsKey("ContentType"))){
	                      item.put("ContentType", "Folder");
	                    }
	                    item.put("FSObjType", "1");
	                    item.put("BaseName", folderName);
	                    item.remove("FileLeafRef");
	                }
	              }
	          }
	        }
		return items;
	}
	

	/**
	 * Builds the folder path under the root folder. A null or blank root returns folderName as
	 * given. An absolute URL root keeps only the last segment, so folder "a/b/c" gives "c".
	 * Otherwise the trimmed parts are joined with one slash, so root "Lib" and folder "New" give
	 * "Lib/New".
	 */
	private String combineFolderPath(String rootFolder, String folderName) {
	    if(rootFolder == null || rootFolder.trim().isEmpty()){
	      return folderName;
	    }
	    
	    rootFolder = SPRestStringUtils.Trim(rootFolder, "/");
	    folderName = SPRestStringUtils.Trim(folderName, "/");
	    
	    if(SPRestStringUtils.isAbsoluteURL(rootFolder)){
	      int index = folderName.lastIndexOf("/");
	      return index > 0? folderName.substring(index + 1) : folderName;
	    }
	    String folderPath = rootFolder + "/" +folderName;
	    folderPath = SPRestStringUtils.Trim(folderPath, "/");

	    return folderPath;
	  }

}
