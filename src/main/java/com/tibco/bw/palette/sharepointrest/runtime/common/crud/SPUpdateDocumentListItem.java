/*
 * Updates items in a document library, first optionally replacing a document's file content and
 * then writing field values, with checkout and check-in around both when the list requires
 * checkout. updateItems reads the item IDs from the input tree and stops with an error result when
 * there are none. It then calls tryToUploadDocument and moves on to updateFieldValuesWithCheck
 * only when the upload produced no error result. The new content comes from a local file path or
 * from a base64 FileContent element. IDs are parsed from the ID element of each child of Items, or
 * of Item when Items is absent.
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.UpdateListItemRest;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestPluginException;
import com.tibco.palette.bw6.sharepointrest.exception.SPRestPluginException;
import com.tibco.palette.bw6.sharepointrest.log.LogUtil;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepointrest.rs.SPRestListsRS;
import com.tibco.palette.bw6.sharepointrest.rs.SPRestWebsRS;
import com.tibco.palette.bw6.sharepointrest.rs.client.RsFactory;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.enums.SPCheckinType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPListItem;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPBatResults;

import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.genxdm.Model;
import org.genxdm.ProcessingContext;

/**
 * SPUpdateWikiPage extends this class so that it can reuse updateFieldValuesWithCheck without
 * running the upload step.
 */
public class SPUpdateDocumentListItem  extends SPUpdateItemForm{

	/**
	 * Element names looked up by local name, with a null namespace, in the activity input tree.
	 */
	private static final String INPUT_Item = "Item";
	private static final String INPUT_FileContent = "FileContent";
	private static final String INPUT_LocalFileLocation = "LocalFileLocation";
	protected static final String INPUT_BaseName = "BaseName";
	protected static final String Reserved_FileLeafRef = "FileLeafRef";

	/**
	 * Returns an error result with code 0x0000000x before any service call when no ID is found. An
	 * upload error result is returned unchanged and no fields are written. A null or error-free
	 * upload result falls through to the field update.
	 */
	@Override
	public <N> SPBatResults updateItems(SPRestConnection connection, SPList list, SPContentType ctype, UpdateListItemRest configParms, N inputData, ProcessingContext<N> pcx)  throws RemoteException, SharePointRestPluginException {
		Model<N> model = pcx.getModel();
		int[] itemIds = getInputListItemIds(model, inputData);
		if(itemIds == null || itemIds.length == 0) {
			return SPBatResults.generateErrorInstance("0x0000000x", "Input id is empty!");
		}
		SPBatResults result = tryToUploadDocument(connection, configParms, model,inputData, list);
		if( result != null && result.hasError() ){
			return result;
		}
		
		return updateFieldValuesWithCheck(connection, model,inputData, list, ctype);
	} 
	
	/**
	 * Returns null when upload is not configured, no content is given, or the update answers with
	 * status 204. Otherwise it returns an error result or throws. Only the ID under
	 * Item/FieldValues is used for the upload, so at most one document gets new content per call.
	 */
	private <N> SPBatResults tryToUploadDocument(SPRestConnection connection, UpdateListItemRest configParms, Model<N> model, N inputData, SPList list) 
			throws RemoteException, SharePointRestPluginException{
		
		// URL stays null unless a local file is larger than the HTTP entity limit; it is passed to
		// updateFile together with the bytes.
		byte[] binary = null;
		String fileURL = "";
		String URL = null;
		boolean bUpload = configParms.isUploadDocument();
		if(bUpload) {
			N localFileURL = model.getFirstChildElementByName(inputData, null, INPUT_LocalFileLocation);
			if(localFileURL != null) {
				fileURL = model.getStringValue(localFileURL);
			}
			// A non-empty LocalFileLocation takes precedence, and FileContent is read only when
			// the path is empty or the element is absent.
			if (fileURL.length() > 0) {
				// The file is read with DocumentProperty.MaxDocumentSize(true) passed as the size
				// argument. When the bytes exceed the HTTP entity limit, the path is kept in URL.
				binary = SPDocumentUtils.getLocalFileContent(fileURL,DocumentProperty.MaxDocumentSize(true));
				if(binary.length > DocumentProperty.MaxDocumentSizeHttpEntity()){
					URL = fileURL;
				}		
			}  
			else {
				// Any failure while reading or decoding FileContent becomes an
				// SPRestPluginException with ERROR_INPUT and the exception's text.
				try {
					N fileContent = model.getFirstChildElementByName(inputData, null, INPUT_FileContent);
					if(fileContent != null) {
						// The element text is turned into bytes with the platform default charset
						// and then base64-decoded.
						binary = Base64.decodeBase64(model.getStringValue(fileContent).getBytes());
					}			
				} catch (Exception e) {
					throw new SPRestPluginException(SharedMessageBundle.ERROR_INPUT, new Object[] {e.toString()});	
				}
				
				// Decoded inline content above the HTTP entity limit is rejected with a
				// file-too-big message.
				if (binary != null){
					if(binary.length > DocumentProperty.MaxDocumentSizeHttpEntity()){
						if(URL == null){
							throw new SPRestPluginException(SharedMessageBundle.ERROR_INPUT,new Object[]{DocumentProperty.getMessage_FileTooBig(false)});
						}
					}
				}
			}
		}
		// A null or zero-length array skips the upload, so null is returned and the field update
		// still runs.
		if(binary != null && binary.length > 0){
			N itemNode = model.getFirstChildElementByName(inputData, null, INPUT_Item);
			N fieldValuesNode = model.getFirstChildElementByName(itemNode, null, INPUT_FieldValues);
			N listItemId = model.getFirstChildElementByName(fieldValuesNode, null, INPUT_ListItemID);
			if (listItemId != null) {
				// A non-numeric ID throws NumberFormatException, which is not caught here.
				int itemId = Integer.valueOf(model.getStringValue(listItemId));
				
				RsFactory factory = RsFactory.getInstance();
				SPRestListsRS rs = factory.getSPListsService(connection, false);		
				String relatedUrl = null;
				try {
					// The server-relative URL is resolved from the item's row data and its
					// file-system object type. Login and IO failures are rethrown as
					// RemoteException.
					SPListItem listItem = rs.getListItemById(list.getTitle(), itemId).getResultById(String.valueOf(itemId)).getRowData();
					relatedUrl = rs.getServerRelativeURL(list.getTitle(), itemId, listItem.getfSObjType());
				}catch (LoginException | IOException e) {
					e.printStackTrace();
					throw new RemoteException(e.getMessage());
				}
				boolean bGetSub = true;
				SPRestWebsRS webrs = factory.getSPWebsService(connection, bGetSub);
				// The checkout outcome is only logged; a failed checkout does not stop the upload.
				if(list.isRequireCheckout()) {
					LogUtil.getLogger().info(SharedMessageBundle.INFO_TRACE_DOC_CHECKOUT,new Object[] {relatedUrl});
					boolean checkoutResult = false;
					try {
						checkoutResult = webrs.checkOutFile(relatedUrl);
					} catch (LoginException | IOException
							| URISyntaxException e) {
						e.printStackTrace();
						throw new RemoteException(e.getMessage());
					}
					if(checkoutResult) {
						LogUtil.getLogger().info(SharedMessageBundle.INFO_TRACE_DOC_CHECKOUT_SUCCESS);
					} else {
						LogUtil.getLogger().info(SharedMessageBundle.INFO_TRACE_DOC_CHECKOUT_FAIL);
					}
				}
				// The empty map is replaced by updateFile's answer, which is read below under the
				// keys StatusCode and ResponseBody.
				Map<String, String> result = new HashMap<String, String>();
				try {
					result = webrs.updateFile(relatedUrl, binary, URL);
				} catch (LoginException | IOException | URISyntaxException e) {
					e.printStackTrace();
					throw new RemoteException(e.getMessage());
				}
				// Only a "HTTP/1.1 204 NO CONTENT" status line counts as success. Any other
				// status, other 2xx codes included, becomes an error result whose text is the
				// response body, and a file checked out above is checked in again.
				String statusCode = result.get("StatusCode");
				if(!statusCode.toUpperCase().contains("HTTP/1.1 204 NO CONTENT")){
					String errorMsg = result.get("ResponseBody");
					SPBatResults BatResults = SPBatResults.generateErrorInstance(statusCode, errorMsg);
					// A failed check-in is only printed, so the upload's error result is still
					// what gets returned.
					if(list.isRequireCheckout()) {
						try {
							webrs.checkInFile(relatedUrl, "BW plugin update", SPCheckinType.OverwriteCheckIn);
						} catch (LoginException | IOException | URISyntaxException e) {
							e.printStackTrace();
						}
					}
					return BatResults;
				}
			} 
		}
		// Null tells updateItems there was no error. After a successful upload the file stays
		// checked out here; updateFieldValuesWithCheck checks it out again and checks it in after
		// the field write.
		return null;
	}
	
	/**
	 * For lists that require checkout, the steps run in this order: resolve every item's URL,
	 * check out all items, write the fields, resolve the URLs again, then check in each item with
	 * an overwrite check-in. A failed checkout or check-in is only logged. Check-in runs even when
	 * the update result holds errors or the update throws. Any lookup or service exception is
	 * rethrown as RemoteException.
	 */
	protected <N> SPBatResults updateFieldValuesWithCheck(SPRestConnection connection, Model<N> model, N inputData, SPList list, SPContentType ctype) throws RemoteException, SharePointRestPluginException {
		SPBatResults result = null;
		// IDs are parsed again from the input, not passed in, so SPUpdateWikiPage can call this
		// method directly.
		int[] itemIds = getInputListItemIds(model, inputData);
		if(list.isRequireCheckout()) {
			//do check out
			RsFactory factory = RsFactory.getInstance();
			SPRestListsRS rs = factory.getSPListsService(connection, false);	
			// Keyed by item ID, so a duplicated ID yields one URL and is checked out and checked
			// in only once.
			Map<Integer, String> map = new HashMap<Integer, String>();	
			for (int itemId : itemIds) {
				try{
					SPListItem listItem = rs.getListItemById(list.getTitle(), itemId).getResultById(String.valueOf(itemId)).getRowData();
					String relativeUrl = rs.getServerRelativeURL(list.getTitle(), itemId, listItem.getfSObjType());
					map.put(itemId, relativeUrl);
				}catch (LoginException | IOException e) {
					e.printStackTrace();
					throw new RemoteException(e.getMessage());
				}
			} 
			// Thrown when itemIds is empty, because then no URL was resolved.
			if(map == null || map.size() == 0){
				throw new SPRestPluginException(SharedMessageBundle.ERROR_INPUT,new Object[]{"can not find document by id"});
			}
			for(String url : map.values()) {
				LogUtil.getLogger().info(SharedMessageBundle.INFO_TRACE_DOC_CHECKOUT,new Object[] {url});
				boolean bGetSub = true;
				// A separate webs service is obtained for each URL, with the sub-web flag set.
				SPRestWebsRS webrs = factory.getSPWebsService(connection, bGetSub);
				boolean checkout = false;
				try {
					checkout = webrs.checkOutFile(url);
				} catch (LoginException | IOException | URISyntaxException e) {
					e.printStackTrace();
					throw new RemoteException(e.getMessage());
				}
				if(checkout) {
					LogUtil.getLogger().info(SharedMessageBundle.INFO_TRACE_DOC_CHECKOUT_SUCCESS);
				} else {
					LogUtil.getLogger().info(SharedMessageBundle.INFO_TRACE_DOC_CHECKOUT_FAIL);
				}
			}
		
			//do update
			try {
				result = updateFieldValues(connection, model, inputData, list, ctype);
			} finally {
			
				//do checkin
				for (int itemId : itemIds) {
					try{
						SPListItem listItem = rs.getListItemById(list.getTitle(), itemId).getResultById(String.valueOf(itemId)).getRowData();
						String relativeUrl = rs.getServerRelativeURL(list.getTitle(), itemId, listItem.getfSObjType());
						map.put(itemId, relativeUrl);
					}catch (LoginException | IOException e) {
						e.printStackTrace();
						throw new RemoteException(e.getMessage());
					}
				} 
				for(String url : map.values()) {
					LogUtil.getLogger().info(SharedMessageBundle.INFO_TRACE_DOC_CHECKIN2,new Object[] {url});
					boolean bGetSub = true;
					SPRestWebsRS webrs = factory.getSPWebsService(connection, bGetSub);
					boolean checkIn = false;
				
					try {
						// Checks in with the comment "BW plugin update" and the OverwriteCheckIn
						// type.
						checkIn = webrs.checkInFile(url, "BW plugin update",SPCheckinType.OverwriteCheckIn);
					} catch (LoginException | IOException | URISyntaxException e) {
						e.printStackTrace();
						throw new RemoteException(e.getMessage());
					}
					if(checkIn) {
						LogUtil.getLogger().info(SharedMessageBundle.INFO_TRACE_DOC_CHECKIN_SUCCESS);
					} else {
						LogUtil.getLogger().info(SharedMessageBundle.INFO_TRACE_DOC_CHECKIN_FAIL);
					}
				}
			}
		} else {
			result = updateFieldValues(connection, model, inputData, list, ctype);
		}
		return result;
	}
	
	/**
	 * Sends the field values of all items in a single updateGenericListItems call. It reads from
	 * Items, or from Item when Items is absent, and returns null without a request when no child
	 * carries an ID.
	 */
	private <N> SPBatResults updateFieldValues(SPRestConnection connection, Model<N> model, N inputData, SPList list, SPContentType ctype) throws RemoteException, SharePointRestPluginException {
		RsFactory factory = RsFactory.getInstance();
		SPRestListsRS rs = factory.getSPListsService(connection, false);	
		N tempNode = model.getFirstChildElementByName(inputData, null, INPUT_Items);
		if (tempNode == null) {
			tempNode = model.getFirstChildElementByName(inputData, null, INPUT_Item ); 
		}
		Map<Integer, Map<String, String>> ItemMap = getInputFieldValues(model, tempNode, ctype);
		if (ItemMap.size() > 0) {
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
	
	/**
	 * Delegates to SPUpdateItemForm with no changes.
	 */
	@Override
	protected <N> Map<Integer, Map<String, String>> getInputFieldValues(
			Model<N> model, N itemsParentNode, SPContentType ctype) throws SharePointRestPluginException {
		return super.getInputFieldValues(model, itemsParentNode, ctype);
	}
	
	/**
	 * Example: Items children with ID 5, no ID and ID 7 give [5, 7]. Order follows the child order
	 * and duplicates are kept. Returns an empty array when neither Items nor Item exists.
	 */
	private <N> int[] getInputListItemIds(Model<N> model, N inputData) {
		N tempNode = model.getFirstChildElementByName(inputData, null, INPUT_Items);
		if( tempNode == null) {
			tempNode = model.getFirstChildElementByName(inputData, null, INPUT_Item);
		}
		if (tempNode == null) {
			return new int[0];
		}
		
		List<Integer> idList = new ArrayList<Integer>();
		
		for( Iterator<N> it_FieldValues = model.getChildElements(tempNode).iterator();
				it_FieldValues.hasNext();) {
			N fieldValuesNode = it_FieldValues.next();
			N listItemId = model.getFirstChildElementByName(fieldValuesNode, null, INPUT_ListItemID);
			if (listItemId != null) {
				String listItemIdStr = model.getStringValue(listItemId);
				// A non-numeric ID throws NumberFormatException out of this method.
				int itemId = Integer.valueOf(listItemIdStr);
				idList.add(itemId);
			}
		}
		
		int[] ids = new int[idList.size()];
		if( ids.length > 0 ) {
			for( int i = 0 ; i < ids.length ; ++i ) {
				Integer id = idList.get(i);
				ids[i] = (id == null) ? 0 : id.intValue();
			}
		}
		
		return ids;
	}


}
