/*
 * Adds a link item to a document library by uploading a fixed link template as an .aspx file. It
 * first reads the target folder, Name and URL from the input tree. Name is required and URL must
 * be absolute, or a validation exception is thrown before any upload. The first item's field
 * values and the content type id go along with the upload through the inherited
 * UploadDocumentToLibrary.
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.AddListItemRest;
import com.tibco.palette.bw6.sharepointrest.exception.SPRestDataValidationException;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPBatResults;
import com.tibco.palette.bw6.sharepointrest.rs.utils.SPRestStringUtils;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;

public class SPAddDocumentLinkListItem<N> extends SPAddDocumentListItem<N> {
	
	private static final String INPUT_Name = "Name";
    private static final String INPUT_URL = "URL";
	
	@Override
	public SPBatResults addNewItem(SPRestConnection connection,
			SPList splist, SPContentType contentType,
			AddListItemRest configParms, N inputData,ProcessingContext<N> pcx)
					throws RemoteException {
		
		Model<N> model = pcx.getModel();
		String folder = this.getInputRootNodeStringValueByName(model, inputData, INPUT_RootFolder);
		boolean toaddInsideFolder = false;
		// An empty folder means the list's root folder. Otherwise a leading slash is added, and a
		// path that does not contain the root folder is treated as relative to it. For example,
		// root /sites/a/Docs and input Sub give /sites/a/Docs/Sub, and toaddInsideFolder becomes
		// true.
		if("".equals(folder)){
			folder = splist.getRootFolder();
		}else{
			if(!folder.startsWith("/")) folder = "/" + folder;
			if(!folder.contains(splist.getRootFolder())){
				//it is a sub folder
				folder = splist.getRootFolder() + folder;
			}
			toaddInsideFolder = true;
		}
		N itemsNode = model.getFirstChildElementByName(inputData, null, INPUT_Items);		
		N fieldsNode = model.getFirstChildElementByName(itemsNode, null, INPUT_FieldValues);
		
		// Name and URL are read from the first FieldValues element under the first items element.
		String Name = this.getInputRootNodeStringValueByName(model, fieldsNode, INPUT_Name);
		String URL = this.getInputRootNodeStringValueByName(model, fieldsNode, INPUT_URL);		
		if(SPRestStringUtils.IsNullOrEmpty(Name))
			throw new SPRestDataValidationException(SharedMessageBundle.ERROR_INPUT,
					new Object[]{"The value of Name field should not be empty."});
		if(!SPRestStringUtils.isAbsoluteURL(URL))
			throw new SPRestDataValidationException(SharedMessageBundle.ERROR_INPUT,
					new Object[]{"The URL should be start with 'http' or 'https'"});
		
		Map<String, String> map = new HashMap<String, String>();		
		// Only the first map returned is used. When there is none, an empty map is passed.
		List<Map<String, String>> li = super.getInputFieldValues(model, itemsNode, contentType);
		if(li!=null && li.size()>0)
			map = li.get(0);
		byte[] binary = SPDocumentUtils.getDocumentLinkTemplate();
		// The suffix is added only when missing, so Link becomes Link.aspx while Link.aspx stays
		// as it is.
		if(!Name.endsWith(".aspx"))
			Name += ".aspx";		
		return super.UploadDocumentToLibrary(connection, splist, folder, Name, binary, contentType.getId(), map,true,toaddInsideFolder,null);
	}
}
