/*
 * Adds one SharePoint list item per run, using the content type named in the activity
 * configuration. initConfigParms reads that content type and rejects an empty one. It must run
 * before execute, because execute uses the contentTypeName field it sets. execute picks a
 * connection, which the input's WebName element may point at a sub-web. It then looks up the list
 * and the content type through the inherited cached lookups and passes them to an add form from
 * SPFormFactory. The form's return value goes into the inherited results holder, and evalOutput
 * builds the activity output from it.
 */
package com.tibco.bw.palette.sharepointrest.runtime;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.AbstractSharedConnectionActivity;
import com.tibco.bw.palette.sharepointrest.model.sharepointrest.AddListItemRest;
import com.tibco.bw.palette.sharepointrest.runtime.base.SharePointRestCrudAbstractActivity;
import com.tibco.bw.palette.sharepointrest.runtime.common.crud.SPAddForm;
import com.tibco.bw.palette.sharepointrest.runtime.common.crud.SPFormFactory;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestActivityLifeCycleFault;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestPluginAbstractException;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestPluginException;
import com.tibco.bw.runtime.ActivityLifecycleFault;
import com.tibco.bw.runtime.ActivityLogger;
import com.tibco.bw.runtime.ProcessContext;
import com.tibco.bw.runtime.annotation.Property;
import com.tibco.bw.sharedresource.sharepointrest.runtime.SharePointRestConnectionResource;
import com.tibco.neo.localized.LocalizedMessage;
import com.tibco.palette.bw6.sharepointrest.log.LogUtil;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.utils.SPRestStringUtils;

import org.genxdm.Model;

public class AddListItemRestActivity<N> extends SharePointRestCrudAbstractActivity<N> {
	
	@Property
	public AddListItemRest activityConfig;
	@Property(name = "sharedConnection")
	public SharePointRestConnectionResource sharedResource;
	/**
	 * Set once by initConfigParms from the configuration; a null or empty value fails
	 * initialisation, so a successfully initialised activity always holds a non-empty name here.
	 */
	protected String contentTypeName;

	@Override
	protected void initConfigParms() throws ActivityLifecycleFault {
		// The base configuration is read first, so a fault there stops initialisation before the
		// content type check.
		super.initConfigParms();
		// Get ContentType input
		this.contentTypeName = activityConfig.getContentType();
		// Verify
		if (SPRestStringUtils.IsNullOrEmpty(contentTypeName)) {
			// A missing content type aborts initialisation with a lifecycle fault that carries
			// this activity's name, so the problem shows at startup rather than on each call.
			throw new SharePointRestActivityLifeCycleFault(SharedMessageBundle.ERROR_CANNOT_FIND_CONTENT_TYPE_NAME_CONFIG, new Object[] { this.getActivityName() });
		}

	}
	
	@Override
	public N execute(N input, ProcessContext<N> processContext) throws Exception {
		// Get ActivityLogger
		ActivityLogger logger = this.getActivityLogger();
		Model<N> model = processContext.getXMLProcessingContext().getMutableContext().getModel();
		// WebName is optional; when it is absent, dynamicSubWebURL stays empty and is passed on
		// unchanged to the connection lookup.
		N dynamicWebName = model.getFirstChildElementByName(input, null, "WebName");
		String dynamicSubWebURL = "";
		if(dynamicWebName!=null) {
			dynamicSubWebURL = model.getStringValue(dynamicWebName);
		}
		SPRestConnection connection = getSPRestConnectionOverwriteByInputDynamicWebName(dynamicSubWebURL);
		logger.debug(SharedMessageBundle.DEBUG_DYNAMIC_WEB_URL, new Object[]{connection.getURL()});
		
		// listName comes from the inherited getListName; if any of the three values is null, no
		// add is made and results is left as it was.
		String listName = getListName();
		String contentType = getContentTypeName();
		if (connection != null && listName != null && contentType != null) {
			 SPList list = getSPListCached(connection,listName);
			 // The content type is looked up inside the named list, so both lookups need the same
			 // list name.
			 SPContentType ctype = getListContentTypeCached(connection,listName,contentTypeName);
			 if(list!=null && ctype!=null) {
				 // The factory picks a form for this list and content type; a null form skips the
				 // add, but evalOutput still runs on whatever results holds.
				 SPAddForm<N> form = SPFormFactory.getInstance().getAddNewItemForm(list,ctype);
				 if(form !=null) {
					 // The form gets the resolved list and content type together with the
					 // configuration, the input node and the XML context; its return value is what
					 // evalOutput later reads.
					 results.set(form.addNewItem(connection, list, ctype, activityConfig,input,processContext.getXMLProcessingContext()));
				 }
			 }
		}
		return evalOutput(input, processContext.getXMLProcessingContext());
	}
	
	@Override
	protected void validateActivityInput(N input) throws SharePointRestPluginAbstractException {
		// Verify 
		if(input == null) {
			// A null input is logged through LogUtil and then raised as a plugin exception bound
			// to this activity's context.
			String errInfo = "Activity Input is null";
			LocalizedMessage message = new LocalizedMessage(SharedMessageBundle.ERROR_INPUT, new String[]{errInfo});
			LogUtil.getLogger().error(SharedMessageBundle.ERROR_INPUT, new Object[]{errInfo});
			throw new SharePointRestPluginException(activityContext, message, null);
		}
	}
	// =============================abstract method===============
	@Override
	protected AbstractSharedConnectionActivity getActivityConfig() {
		return activityConfig;
	}
	@Override
	protected SharePointRestConnectionResource getSharePointRestConnectionResource() {
		return sharedResource;
	}
	@Override
	public String getContentTypeName() {
		return contentTypeName;
	}
	@Override
	protected int getTimeOut() {
		return activityConfig.getTimeout();
	}
}
