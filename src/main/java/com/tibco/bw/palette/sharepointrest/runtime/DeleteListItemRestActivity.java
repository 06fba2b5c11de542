/*
 * Deletes SharePoint list items by ID. execute reads an optional WebName and the ID elements from
 * the input, then chooses the connection. It sends all IDs in one call, to either the
 * document-item or the generic-item removal service, depending on the list's base type. The
 * outcome goes into the inherited results holder, and evalOutput builds the output from it.
 * generateOutputData overrides the base hook that writes one method result as an Item element
 * holding the operated ID. isDocumentLibrary uses the shared m_SPListCache, keyed by connection
 * URL and list title, so list metadata is reused across calls.
 */
package com.tibco.bw.palette.sharepointrest.runtime;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.AbstractSharedConnectionActivity;
import com.tibco.bw.palette.sharepointrest.model.sharepointrest.DeleteListItemRest;
import com.tibco.bw.palette.sharepointrest.runtime.base.SharePointRestCrudAbstractActivity;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestPluginException;
import com.tibco.bw.runtime.ActivityLogger;
import com.tibco.bw.runtime.ProcessContext;
import com.tibco.bw.runtime.annotation.Property;
import com.tibco.bw.sharedresource.sharepointrest.runtime.SharePointRestConnectionResource;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepointrest.rs.SPRestListsRS;
import com.tibco.palette.bw6.sharepointrest.rs.client.RsFactory;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.enums.SPBaseType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPBatMethodResult;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPBatResults;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.genxdm.Model;
import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;

public class DeleteListItemRestActivity<N> extends SharePointRestCrudAbstractActivity<N> {
	@Property
	public DeleteListItemRest activityConfig;
	/**
	 * Name of the repeated input element that holds an item ID; the output ID element uses the
	 * same name.
	 */
	protected static final String INPUT_ListItemID = "ID";
	protected static final String OUTPUT_ErrorMSG = "ErrorMessage";
	protected static final String OUTPUT_ListItem = "Item";
	protected static final String OUTPUT_ListItemID = "ID";
	@Property(name = "sharedConnection")
	public SharePointRestConnectionResource sharedResource;
	@Override
	protected AbstractSharedConnectionActivity getActivityConfig() {
		return activityConfig;
	}
	
	/**
	 * Deletion uses no content type, so null is returned to the base class.
	 */
	@Override
	protected String getContentTypeName() {
		return null;
	}

	@Override
	protected int getTimeOut() {
		return activityConfig.getTimeout();
	}
	@Override
	protected SharePointRestConnectionResource getSharePointRestConnectionResource() {
		return sharedResource;
	}

	@Override
	protected N execute(N input, ProcessContext<N> processContext) throws Exception {
		// An exception from executeInternal skips evalOutput. The early returns that store an
		// error result still reach it.
		executeInternal(input, processContext);
		return evalOutput(input, processContext.getXMLProcessingContext());
	}

	private void executeInternal(N input, ProcessContext<N> processContext) throws Exception {
		ActivityLogger logger = this.getActivityLogger();
		Model<N> model = processContext.getXMLProcessingContext().getMutableContext().getModel();
		
		N dynamicWebName = model.getFirstChildElementByName(input, null, "WebName");
		String dynamicSubWebURL = "";
		if(dynamicWebName!=null) {
			dynamicSubWebURL = model.getStringValue(dynamicWebName);
		}
		SPRestConnection connection = getSPRestConnectionOverwriteByInputDynamicWebName(dynamicSubWebURL);// this connection may modify by webName
		logger.debug(SharedMessageBundle.DEBUG_DYNAMIC_WEB_URL, new Object[]{connection.getURL()});
		if (connection != null) {
			RsFactory factory = RsFactory.getInstance();
			SPRestListsRS rs = factory.getSPListsService(connection, false);
			
			// Starts at the first ID element and walks its following siblings, passing each one's
			// text to Integer.valueOf; text that is not an integer throws NumberFormatException
			// out of execute.
			N idNode = model.getFirstChildElementByName(input, null, INPUT_ListItemID);
			List<Integer> idList = new ArrayList<Integer>();
			while(idNode != null) {
				String id = model.getStringValue(idNode);
				idList.add(Integer.valueOf(id));
				idNode = model.getNextSibling(idNode);
			}
			// When no ID element is present, no service call is made and results holds an error
			// instance instead.
			if(idList.size()==0) {
				results.set(SPBatResults.generateErrorInstance("0x00000X", "Input is empty"));// generate Error instance
				return ;
			}
			// The boxed IDs are unboxed into the int array that both removal calls take; for
			// example, ID elements 3 and 7 give {3, 7}.
			int[] ids = new int[idList.size()];
			for(int i = 0 ;i<ids.length;i++) {
				Integer id = idList.get(i);
				ids[i] = id==null?0:id.intValue();
			}
			
			// listName is inherited; the list's base type decides which removal call is used.
			boolean isDocumentItem = this.isDocumentLibrary(connection, listName);
			if(!isDocumentItem) {// not document, call delete( list name, ids )
				results.set(rs.removeGenericListItems(listName, ids));
				return;
			}else {
				// A null result from removeDocumentItems is replaced by an error instance, so this
				// branch never leaves results null.
				results.set(rs.removeDocumentItems(listName,ids));
				if(results.get()==null) {
					results.set(SPBatResults.generateErrorInstance("0x00000X", "Input error, can not find document item"));// generate Error instance
				}
				return;
			}
			
		}
	}
	
	/**
	 * Returns true only when the list is found and its base type is DocumentLibrary; a list that
	 * cannot be found is treated as a generic list.
	 */
	private boolean isDocumentLibrary(SPRestConnection connection, String listTitle) throws SharePointRestPluginException, LoginException, URISyntaxException, IOException {
		// The key joins the site URL and the list title with '$'; for example, URL U and title
		// Docs give U$Docs, so lists with the same title on different webs get separate entries.
		String key = connection.getURL() + "$" + listTitle;
		SPList list = m_SPListCache.get(key);
		if( list == null ) {
			RsFactory factory = RsFactory.getInstance();
			SPRestListsRS rs = factory.getSPListsService(connection, false);
			list = rs.getListByName(listTitle);
			// The fetched list is stored under the key, so later calls for the same web and list
			// can skip the service lookup.
			m_SPListCache.put(key, list);
		}
		if(list != null) {
			SPBaseType baseType = list.getBaseType();
			if( baseType.equals(SPBaseType.DocumentLibrary) ) {
				return true;
			}
		}
		return false;
	}
	
	
	
	@Override
	protected void generateOutputData(MutableModel<N> mutableModel, NodeFactory<N> nodeFactory, N outputResultNode, SPBatMethodResult result){
		// Builds the ID element with the operated ID as text, then appends Item under the result
		// node and ID under Item; an operated ID of 12 yields an Item element whose ID child holds
		// 12.
		N childNode = nodeFactory.createElement("", OUTPUT_ListItemID, "");
		N valueNode = nodeFactory.createText(String.valueOf(result.getOperateId()));
		mutableModel.appendChild(childNode, valueNode);
		
		N outputListItem = nodeFactory.createElement("", OUTPUT_ListItem, "");
		mutableModel.appendChild(outputResultNode, outputListItem);
		mutableModel.appendChild(outputListItem, childNode);
	}
}
