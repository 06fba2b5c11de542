/*
 * Adds a page to a wiki page library. addNewItem works out the target folder under the list's root
 * folder and requires a non-empty Name field. It takes the first row of field values and passes
 * everything to UploadWikiPageToLibrary. That method uploads a page named with an ".aspx" suffix
 * and hands the server's result, together with the field map, to the inherited validateResult.
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.AddListItemRest;
import com.tibco.palette.bw6.sharepointrest.exception.SPRestPluginException;
import com.tibco.palette.bw6.sharepointrest.log.LogUtil;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepointrest.rs.SPRestWebsRS;
import com.tibco.palette.bw6.sharepointrest.rs.client.RsFactory;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPBatResults;
import com.tibco.palette.bw6.sharepointrest.rs.utils.SPRestStringUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;

public class SPAddWikiPage<N> extends SPAddDocumentListItem<N>
{
	/**
	 * Element under FieldValues that holds the page name; a missing or empty value makes
	 * addNewItem throw before anything is uploaded.
	 */
	private static final String INPUT_Name = "Name";
	
	@Override
	public SPBatResults addNewItem(SPRestConnection connection, SPList splist, SPContentType contentType, AddListItemRest configParms
			, N inputData, ProcessingContext<N> pcx) throws RemoteException
	{
		Model<N> model = pcx.getModel();
		
		// retrieve the folder
		String folder = super.getInputRootNodeStringValueByName(model, inputData, INPUT_RootFolder);
		// An empty folder input means the list's root folder. Any other input is placed under the
		// root with exactly one joining slash added when missing, e.g. root "R" and input "Sub"
		// give "R/Sub", and input "/Sub" gives the same.
		if ("".equals(folder))
		{// get default folder
			folder = splist.getRootFolder();
		}
		else
		{
			if (!folder.startsWith("/"))
				folder = "/" + folder;
			
			folder = splist.getRootFolder() + folder;
		}
		// retrieve the file name
		N itemsNode = model.getFirstChildElementByName(inputData, null, INPUT_Items);
		// The name is read from Items/FieldValues, not from the input root like the folder.
		N fieldsNode = model.getFirstChildElementByName(itemsNode, null, INPUT_FieldValues);
		
		String Name = super.getInputRootNodeStringValueByName(model, fieldsNode, INPUT_Name);

    	if (SPRestStringUtils.IsNullOrEmpty(Name))
    		throw new SPRestPluginException(SharedMessageBundle.ERROR_INPUT, new Object[] {"The value of " + INPUT_Name + " field should not be empty."});

		Map<String, String> map = new HashMap<String, String>();
		// Only the first field-value map is used; when the list is null or empty, the empty map is
		// passed on.
		List<Map<String, String>> li = super.getInputFieldValues(model, itemsNode, contentType);
		if ((li != null) && (li.size()>0))
			map = li.get(0);

		return UploadWikiPageToLibrary(connection, splist, folder, Name, contentType.getId(), map);
	}
	
	protected SPBatResults UploadWikiPageToLibrary(SPRestConnection connection, SPList list, 
			String folder, String fileName, String contentTypeId, Map<String, String> map) throws RemoteException
	{
		Map<String, String> result = null;
		
		RsFactory factory = RsFactory.getInstance();
		SPRestWebsRS rs = factory.getSPWebsService(connection, true);
		try
		{
			// The suffix check is case-sensitive, e.g. "Home" is uploaded as "Home.aspx" and
			// "Home.aspx" stays unchanged.
			if ( !fileName.endsWith(".aspx") )
				fileName = fileName + ".aspx";
			
			result = rs.uploadWikiPage(folder, fileName);
		}
		catch (LoginException | IOException | URISyntaxException e)
		{
			// Login, I/O and URI errors are logged and rethrown as RemoteException, the only
			// checked exception this method declares.
			LogUtil.getLogger().error(SharedMessageBundle.DEBUG_DOCUMENT_UPLOAD_ERROR_MSG, new Object[]{e.getMessage()}, e);
			throw new RemoteException("Upload File failed with exception: ", e);
		}
		// validateResult receives the final file name, including the added suffix, so later steps
		// refer to the uploaded page.
		return validateResult(connection, list, folder, fileName, contentTypeId, map, result);
	}
}
