/*
 * Uploads one document to a SharePoint document library, then sets the fields of the list item the
 * upload creates. addNewItem works out the target folder, the field values, the overwrite flag and
 * the file bytes from the input tree. It then calls UploadDocumentToLibrary, which sends the bytes
 * and passes the service response to validateResult. validateResult checks the status, looks up
 * the new item's id, writes the field map onto that item and checks the file in when the list
 * requires checkout. The fileSystemObjectType field carries state from addNewItem into
 * validateResult, so the two must run in that order on the same instance.
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.AddListItemRest;
import com.tibco.palette.bw6.sharepointrest.exception.SPRestDataValidationException;
import com.tibco.palette.bw6.sharepointrest.log.LogUtil;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepointrest.rs.SPRestListsRS;
import com.tibco.palette.bw6.sharepointrest.rs.SPRestWebsRS;
import com.tibco.palette.bw6.sharepointrest.rs.client.RsFactory;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.enums.SPCheckinType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPBatResults;
import com.tibco.palette.bw6.sharepointrest.rs.utils.SPRestStringUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.genxdm.Model;
import org.genxdm.ProcessingContext;

/**
 * Add List Item for Document
 *
 */
public class SPAddDocumentListItem<N> extends SPAddItemForm<N> {


	
    /**
     * Root input element names. A non-empty LocalFileLocation wins over the Video download, and
     * that download wins over FileContent.
     */
    private static final String INPUT_FileName = "FileName";
    private static final String INPUT_FileContent = "FileContent";
    private static final String INPUT_LocalFileLocation = "LocalFileLocation";
    private static final String INPUT_OverwriteExist = "OverwriteExistFile";

    
    /**
     * Name of the element holding the field values; Item is tried first and Items is the fallback.
     */
    protected static final String INPUT_Item = "Item";
    protected static final String INPUT_Items = "Items";
    
	/**
	 * Together these give the path FieldValues/Preview_Image_URL/URL under the items node, which
	 * the Video content type uses as its download source.
	 */
	private static final String INPUT_ListItemURLNode = "Preview_Image_URL";
	private static final String INPUT_ListItemURL = "URL";

	/**
	 * Passed to getDocumentId when looking up the uploaded item. Each add starts it at 0, and only
	 * the Video path sets it to 1.
	 */
	int fileSystemObjectType = 0;
	
	
	@Override
	public SPBatResults addNewItem(SPRestConnection connection,
			SPList spList, SPContentType ctype,	AddListItemRest configParms, N inputData, ProcessingContext<N> pcx) throws RemoteException {

		Model<N> model = pcx.getModel();
		// Reset on every call because validateResult reads this field; without it, a Video add
		// would leave 1 behind for the next document add.
		fileSystemObjectType = 0;
		
		// step 1. folder
		String rootFolder = getInputRootNodeStringValueByName(model, inputData, INPUT_RootFolder);
		// Stays false when RootFolder is blank, so the upload then goes to the list's own root
		// folder.
		boolean toaddInsideFolder = false;
		if ("".equals(rootFolder)){
			rootFolder = spList.getRootFolder();
		}else{
			// Example: with a list root of "/Lib", the input "Sub" becomes "/Sub", which does not
			// contain "/Lib", so the result is "/Lib/Sub"; the input "/Lib/Sub" is kept as it is.
			if (rootFolder.startsWith("/") == false) {
				rootFolder = "/" + rootFolder; 
			} 
			// This is a substring test, not a prefix test, so any path that contains the list root
			// anywhere is left unprefixed.
			if (rootFolder.contains(spList.getRootFolder()) == false){
				rootFolder = spList.getRootFolder() + rootFolder;
			}
			toaddInsideFolder = true;
		}
		
		// step 2. file name
		String fileName = getInputRootNodeStringValueByName(model, inputData, INPUT_FileName);

		// step 3. fields
		N itemsNode = model.getFirstChildElementByName(inputData, null, INPUT_Item);
		// If neither Item nor Items is present, the field lookup gets null, yields an empty list,
		// and map stays empty.
		if (itemsNode == null){
			itemsNode = model.getFirstChildElementByName(inputData, null, INPUT_Items);
		}

		Map<String, String> map = new HashMap<String, String>();

		List<Map<String, String>> li = super.getInputFieldValues(model, itemsNode, ctype);
		// Only the first item's fields are used, because one upload makes exactly one list item;
		// any further items are ignored.
		if (li != null && li.size() > 0){
			map = li.get(0);
		}
		
		// step 4: overwritten?
		boolean overwrite = false;
		String overwriteString = getInputRootNodeStringValueByName(model, inputData, INPUT_OverwriteExist);
		if (overwriteString != null && overwriteString.length() > 0){
			// Boolean.valueOf gives true only for "true" in any letter case; any other text means
			// no overwrite.
			overwrite =Boolean.valueOf(overwriteString);
		}
		
		// step 5: get file content ( from file content or from local file)
		byte[] binary = null;
		String localFileURL = getInputRootNodeStringValueByName(model, inputData, INPUT_LocalFileLocation);

		String fileUrl = null;
		if (localFileURL != null && localFileURL.length()> 0){
			// The local file is read with the size limit from DocumentProperty. If it is bigger
			// than the HTTP entity limit, its path is kept in fileUrl and handed to uploadFile.
			binary = SPDocumentUtils.getLocalFileContent(localFileURL, DocumentProperty.MaxDocumentSize(true));
			if (binary.length > DocumentProperty.MaxDocumentSizeHttpEntity()){
				fileUrl = localFileURL;
			}
		}
		else
		if (ctype.getName().equals("Video")){
			try {
				N fieldValuesNode = model.getFirstChildElementByName(itemsNode, null, INPUT_FieldValues);
				N listItemUrlNode = model.getFirstChildElementByName(fieldValuesNode, null, INPUT_ListItemURLNode);
				N listItemUrl = model.getFirstChildElementByName(listItemUrlNode, null, INPUT_ListItemURL);
				String url = model.getStringValue(listItemUrl);
				if (url != null && url.length() > 0){
					binary = SPRestStringUtils.downloadBinaryFromUrl(new URL(url));
					if ("".equals(fileName)){
						// When no FileName was supplied, the last path segment of the URL becomes
						// the name; a URL ending in "/media/clip.mp4" gives "clip.mp4".
						fileName = url.substring(url.lastIndexOf("/")+1);
					}
				}	
				// Set even when the URL is empty; in that case binary stays null and the
				// empty-document check below rejects the input.
				fileSystemObjectType = 1;
			} catch (IOException e) {
				// A malformed URL or a failed download is reported as an input validation error,
				// not as a RemoteException.
				throw new SPRestDataValidationException(SharedMessageBundle.ERROR_INPUT, new Object[]{e.toString()});
			}
			
		} else {
			// When FileContent is absent the helper returns "", which decodes to zero bytes and is
			// then rejected as an empty document.
			binary = Base64.decodeBase64(getInputRootNodeStringValueByName(model, inputData, INPUT_FileContent).getBytes());
		}
		
		if (binary == null || binary.length ==0){
			throw new SPRestDataValidationException(SharedMessageBundle.ERROR_INPUT, new Object[]{"Document is empty"});
		}
		
		// Oversize content passes only on the local-file path, where fileUrl is set; oversize
		// Base64 or downloaded content is refused here.
		if (binary.length > DocumentProperty.MaxDocumentSizeHttpEntity() && fileUrl == null){
			throw new SPRestDataValidationException(SharedMessageBundle.ERROR_INPUT, new Object[]{DocumentProperty.getMessage_FileTooBig(false)});
		}
		
		// step 6: update
		return UploadDocumentToLibrary(connection, spList, rootFolder,
				fileName, binary, ctype.getId(), map, overwrite, toaddInsideFolder, fileUrl);
		
		
	}	
	
	/**
	 * Sends the upload through the webs service. Login, I/O and URI failures are logged and
	 * wrapped in a RemoteException, and the response map goes on to validateResult.
	 */
	protected SPBatResults UploadDocumentToLibrary(SPRestConnection connection, SPList list, String folder, String fileName, byte[] binary, String contentTypeId, Map<String,String> map,
			boolean overwrite,  boolean toaddInsideFolder,String URL) throws RemoteException{

		RsFactory factory = RsFactory.getInstance();
		SPRestWebsRS rs = factory.getSPWebsService(connection, true);

		Map<String, String> result = null;
		try {
			result = rs.uploadFile(folder, fileName, binary, overwrite, toaddInsideFolder, URL);
		} catch (LoginException | IOException | URISyntaxException e) {
			LogUtil.getLogger().error(SharedMessageBundle.DEBUG_DOCUMENT_UPLOAD_ERROR_MSG, new Object[] {e.getMessage()}, e);
	        throw new RemoteException("Upload File failed with exception: ", e);
		}	
		
		return this.validateResult(connection, list, folder, fileName, contentTypeId,  map, result);
	}
	
		
	
	
	protected SPBatResults validateResult(SPRestConnection connection, SPList list,String folder, String fileName,
			String contentTypeId, Map<String, String> map, Map<String, String> result) throws RemoteException{

		// The response map must carry StatusCode and ResponseBody. A status such as "HTTP/1.1 409
		// Conflict" ends here as an error result with the response body as its text.
		String statusCode = result.get("StatusCode");

		// any status other than "200 OK" or "UNKNOWN" is reported as an error result
		if (statusCode.toUpperCase().contains("HTTP/1.1 200 OK") == false && statusCode.toUpperCase().contains("UNKNOWN") == false){
			//debug message
			LogUtil.getLogger().debug(SharedMessageBundle.DEBUG_DOCUMENT_UPLOAD_RESULT, new Object[]{statusCode});
			String errorMsg = result.get("ResponseBody");
			
			// debug message
			LogUtil.getLogger().debug(SharedMessageBundle.DEBUG_DOCUMENT_UPLOAD_ERROR_MSG, new Object[]{errorMsg});

			
			// Returned before any id lookup, so a rejected upload never changes list item fields.
			return SPBatResults.generateErrorInstance(statusCode,errorMsg);
			
		}else{
			//debug message
			LogUtil.getLogger().debug(SharedMessageBundle.DEBUG_DOCUMENT_UPLOAD_SUCCESS_MSG);

		}
		
		// step 2 get document id
		int id = 0;
		RsFactory factory = RsFactory.getInstance();
		SPRestWebsRS rs = factory.getSPWebsService(connection, true);
		
        // The item is found by folder plus "/" plus file name, with the type flag set in
        // addNewItem; for folder "/Lib/Sub" and file "a.pdf" the key is "/Lib/Sub/a.pdf".
        try {
        	// A failed lookup is printed and rethrown. An id of 0 takes the error branch below.
        	id = rs.getDocumentId(folder+"/"+fileName,fileSystemObjectType);
		} catch (LoginException | IOException e) {
			e.printStackTrace();
			throw new RemoteException("Get Document Id failed with exception: ", e);
		}

        if (id > 0){

    		// This changes the caller's map, so the content type is written together with the user
    		// fields in the same update.
    		map.put("ContentTypeId", contentTypeId);

    		// step 2 update list item
    		SPRestListsRS listRS = factory.getSPListsService(connection, false);
            String listTitle = list.getTitle();
            SPBatResults BatResults = null;
            try {
                // The update goes through the lists service using the list title and the entity
                // type name, with the id just found.
                BatResults = listRS.updateOneGenericListItem(listTitle, id, map, list.getListItemEntityTypeFullName());
            } catch (LoginException | IOException | URISyntaxException e) {
                e.printStackTrace();
                throw new RemoteException("Update List Item failed with exception: ", e);
            } 
            
            // step 3 check in
    		if (BatResults != null && list.isRequireCheckout()){
                // Check-in runs only when the update returned a result and the list requires
                // checkout. A false result is only logged, but any exception fails the whole call.
                try{
    	        	LogUtil.getLogger().info(SharedMessageBundle.INFO_TRACE_DOC_CHECKIN, new Object[]{id, folder + "/" + fileName});
    	            boolean checkInResult = rs.checkInFile(folder + "/" + fileName, "BW plugin upload", SPCheckinType.MinorCheckIn);
    	            if (checkInResult){
    	            	LogUtil.getLogger().info(SharedMessageBundle.INFO_TRACE_DOC_CHECKIN_SUCCESS);
    	            }else{
    	            	LogUtil.getLogger().info(SharedMessageBundle.INFO_TRACE_DOC_CHECKIN_FAIL);
    	            }
    	        }
                catch (Exception ex){
    	        	LogUtil.getLogger().error(SharedMessageBundle.ERROR_DOC_CHECKIN_FAIL_HAS_EXCEPTION, new Object[]{id,folder,fileName}, ex);
    		        throw new RemoteException("File Check in failed with exception: ", ex);
                } 
    		} 

            return BatResults;

        }else{
        	LogUtil.getLogger().info(SharedMessageBundle.INFO_TRACE_DOC_CHECKIN_CAN_NOT_GETDOC, new Object[]{folder, fileName});

        	// An upload that passed the status check but whose item can't be found is reported as
        	// an error with the original response body.
        	String errorText = result.get("ResponseBody");
        	String errorCodeString = statusCode;
        	// A status text containing SUCCESS is swapped for the fixed code "0x0000000X", so the
        	// error result does not carry a success status.
        	if (errorCodeString.toUpperCase().contains("SUCCESS")){
        		errorCodeString = "0x0000000X";
        	}

            return SPBatResults.generateErrorInstance(errorCodeString,errorText);
        	
        }
		
	}

	
}
