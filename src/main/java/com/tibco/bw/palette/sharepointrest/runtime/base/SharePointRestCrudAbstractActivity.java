/*
 * Base class for SharePoint list CRUD activities. At init it reads and checks the web name, list
 * name and timeout from the activity config. At output time it turns the SPBatResults left in the
 * per-thread slot into an ActivityOutput tree. Subclasses supply the config and the content type
 * name, and each execution must store its results in the results ThreadLocal before evalOutput
 * runs on the same thread. List and content type metadata are fetched through the metadata
 * repository once per key and kept in maps that all executions share until destroy clears them.
 */
package com.tibco.bw.palette.sharepointrest.runtime.base;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.AbstractSharedConnectionActivity;
import com.tibco.bw.palette.sharepointrest.model.sharepointrest.ListItemRestActivity;
import com.tibco.bw.palette.sharepointrest.runtime.common.crud.SPFieldTypeMapperRT;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestActivityLifeCycleFault;
import com.tibco.bw.runtime.ActivityLifecycleFault;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPField;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPFieldCollection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPListItem;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPBatMethodResult;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPBatResults;
import com.tibco.palette.bw6.sharepointrest.rs.utils.SPRestStringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;
import org.genxdm.io.FragmentBuilder;
import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;

/**
 * N is the XML node type of the genxdm model used for the input and output trees.
 */
public abstract class SharePointRestCrudAbstractActivity<N> extends SharePointRestAbstractActivity<N> {
	
	/**
	 * Set once by initConfigParms and then read by every execution. listName holds the value form
	 * returned by getListName, and generateOutputData uses it to look up the content type.
	 */
	protected String webName;
	protected String listName;
	/**
	 * Set by each execution on its own pool thread and taken by evalOutput, so executions that
	 * overlap do not see each other's results.
	 */
	protected final ThreadLocal<SPBatResults> results = new ThreadLocal<SPBatResults>();
	/**
	 * Cache keys are "<connection URL>$<list title>$<content type>", so the same list title on
	 * another site gets its own entry. Executions that overlap share them.
	 */
	protected Map<String, SPContentType> m_SPContentTypeCache = Collections.synchronizedMap(new HashMap<String, SPContentType>());
	/**
	 * Keyed by connection URL and list title only, without the content type part the other cache
	 * adds.
	 */
	protected Map<String, SPList> m_SPListCache = Collections.synchronizedMap(new HashMap<String, SPList>());
	
	protected abstract AbstractSharedConnectionActivity getActivityConfig();
	
	/**
	 * Passed to getListContentTypeCached when output fields are chosen, so it becomes the third
	 * part of that cache key.
	 */
	protected abstract String getContentTypeName();
	
	@Override
	public String getSharePointRestConnectionPropertyValue() {
		return getActivityConfig().getSharedConnection();
	}
	
	/**
	 * Checks run in the order web name, list name, timeout. The first one that fails throws a
	 * lifecycle fault carrying the activity name, so the activity never starts with a missing
	 * setting.
	 */
	@Override
	protected void initConfigParms() throws ActivityLifecycleFault {
		webName = getWebName();
		// getWebName returns null for any config that is not a ListItemRestActivity, so such
		// configs stop here.
		if(SPRestStringUtils.IsNullOrEmpty(webName))
			throw new SharePointRestActivityLifeCycleFault(SharedMessageBundle.ERROR_CANNOT_FIND_WEB_NAME_CONFIG,new Object[]{this.getActivityName()});
		listName = getListName();
		if(SPRestStringUtils.IsNullOrEmpty(listName))
			throw new SharePointRestActivityLifeCycleFault(SharedMessageBundle.ERROR_CANNOT_FIND_LIST_NAME_CONFIG,new Object[]{this.getActivityName()});
		if(this.getTimeOut()==0)
			throw new SharePointRestActivityLifeCycleFault(SharedMessageBundle.ERROR_TIMEOUT_CANNOT_BE_ZERO,new Object[]{this.getActivityName()});
	}
	
	/**
	 * On a miss the list is fetched from the metadata repository and stored. String.valueOf turns
	 * a null URL into the text null rather than throwing. A null fetched from the repository is
	 * stored too, but it reads back as a miss, so it is fetched again on the next call.
	 */
	protected SPList getSPListCached(SPRestConnection connection,String listTitle) throws Exception {
		String key =  new StringBuilder(String.valueOf(connection.getURL())).append("$").append(listTitle).toString();
		SPList listObj = m_SPListCache.get(key);
		if(listObj==null){
			listObj = this.getMetaDataRepo().getList(connection, listTitle);	
			m_SPListCache.put(key, listObj);
		}
		return listObj;
	}
	
	/**
	 * Uses the same pattern as getSPListCached with the content type appended. For example, URL U,
	 * list Tasks and type Item give the key U$Tasks$Item.
	 */
	protected SPContentType getListContentTypeCached(SPRestConnection connection,String listTitle,String contentType) throws Exception {
		String key =  new StringBuilder(String.valueOf(connection.getURL())).append("$").append(listTitle).append("$").append(contentType).toString();
		SPContentType ctype = m_SPContentTypeCache.get(key);
		if(ctype==null){
			ctype = this.getMetaDataRepo().getListContentType(connection, listTitle, contentType);
			m_SPContentTypeCache.put(key, ctype);
		}
		return ctype;
	}
	
	@Override
	protected String getWebName() {
		AbstractSharedConnectionActivity activity = getActivityConfig();
		if(activity instanceof ListItemRestActivity)
			return ((ListItemRestActivity)activity).getWebName();
		return null;
	}
	
	@Override
	protected String getListName() {		
		// Returns an empty string rather than null when there is no config, when the config is not
		// a ListItemRestActivity, or when its list name is empty. initConfigParms rejects the
		// empty string the same way it rejects null.
		AbstractSharedConnectionActivity activity = getActivityConfig();
		if(activity==null)
			return "";
		if(activity instanceof ListItemRestActivity){
			String listName = ((ListItemRestActivity)activity).getListName();
			if(!SPRestStringUtils.IsNullOrEmpty(listName)){
				// The configured value is a display name, and the helper turns it into the list
				// name value used for lookups and cache keys.
				return SPRestStringUtils.getListNameValueFromDisplayName(listName);
			}				
		}
		return "";
	}
	
	/**
	 * Builds a fresh document holding one empty ActivityOutput element in the target namespace of
	 * the activity's output type. It returns that element, not the document node, so callers can
	 * append children to it.
	 */
	protected N buildActivityOutput(ProcessingContext<N> processContext) {
        // Create a new DOM to be returned as top level activity output
        FragmentBuilder<N> builder = processContext.newFragmentBuilder();
        Model<N> model = processContext.getModel();
        
        builder.startDocument(null, "xml");

        try {
            builder.startElement(this.activityContext.getActivityOutputType().getTargetNamespace(), "ActivityOutput", "ns0");
            builder.endElement();
        } finally {
            // endDocument runs in finally so the builder's document is closed even if startElement
            // throws.
            builder.endDocument();
        }

        return model.getFirstChild(builder.getNode());

	}
	
	protected N evalOutput(N inputData,
			ProcessingContext<N> xmlProcessingContext) throws Exception {
		SPBatResults results = this.results.get();
		// Removing the value right after reading it keeps a pooled thread from handing these
		// results to a later execution that stores none.
		this.results.remove();
		N outputType = buildActivityOutput (xmlProcessingContext);
	    MutableModel<N> mutableModel = xmlProcessingContext.getMutableContext().getModel();
	    
	    N childNode,valueNode;
	    NodeFactory<N> nodeFactory = mutableModel.getFactory(outputType);

	    childNode = nodeFactory.createElement("","Success", "");
	    // Top-level Success is true only when results exist and report no error, so null results
	    // give false.
	    boolean success = (results!=null && results.hasError()==false);
	    valueNode = nodeFactory.createText(String.valueOf(success));
	    mutableModel.appendChild(childNode, valueNode);
		mutableModel.appendChild(outputType, childNode);	
		
		N resultsNode = nodeFactory.createElement("","Results", "");
		mutableModel.appendChild(outputType, resultsNode);
		// Null or empty results become a single error entry, so Results always holds at least one
		// Result.
		if(results==null || results.size()==0)
			results = SPBatResults.generateErrorInstance("0x0000000X", "results is null");

		// Each entry becomes one Result element with its own Success child. Successful entries
		// also get item data, while failed ones get an ErrorMessage and an error log entry.
		for(int i=0;i<results.size();i++){
			N resultNode = nodeFactory.createElement("","Result", "");
			mutableModel.appendChild(resultsNode, resultNode);		
			
			childNode = nodeFactory.createElement("","Success", "");
			SPBatMethodResult result = results.get(i);
			boolean isSuccess = result.IsSuccess();
			
			valueNode = nodeFactory.createText(String.valueOf(isSuccess));
			mutableModel.appendChild(childNode, valueNode);
			mutableModel.appendChild(resultNode, childNode);			
			if(isSuccess){
				generateOutputData(mutableModel,nodeFactory,resultNode,result);
			}
			else{
				String errorItemId = result.getOperateId();
				String errorCode = result.getErrorCode();
				String errorText = result.getErrorText();
				// For example, operate id 5, code C and text T give
				// errorItemId:[5],errorCode:[C],errorText:[T]. Null parts print as null.
				String errorMsg = new StringBuilder("errorItemId:[").append(errorItemId).append("],")
						.append("errorCode:[").append(errorCode).append("],")
						.append("errorText:[").append(errorText).append("]").toString();
				childNode =  nodeFactory.createElement("","ErrorMessage", "");	
				mutableModel.appendChild(resultNode, childNode);	
				valueNode = nodeFactory.createText(errorMsg);				
				mutableModel.appendChild(childNode, valueNode);		
				this.getActivityLogger().error(SharedMessageBundle.ERROR_FAIL, new String[]{errorMsg});
			}
		}
		return outputType;		
	}
	
	protected void generateOutputData(MutableModel<N> mutableModel,NodeFactory<N> nodeFactory,N outputResultNode, 
			SPBatMethodResult result) throws Exception {
		// A successful result without row data adds nothing beyond its Success element.
		SPListItem data = result.getRowData();
		if(data==null)
			return;
		N outputListItem = nodeFactory.createElement("","Item", "");	
		mutableModel.appendChild(outputResultNode, outputListItem);
		
		// ID is appended before any field, so it is always the first child of Item.
		N childNode = nodeFactory.createElement("","ID", "");
		N valueNode = nodeFactory.createText(String.valueOf(data.getId()));
		
		mutableModel.appendChild(outputListItem, childNode);
		mutableModel.appendChild(childNode, valueNode);
		
		// The connection is looked up by web name. When none is found, Item holds only ID.
		SPRestConnection connection = this.getSPRestConnection(this.getWebName());	
		String contentTypeName = getContentTypeName();
		
		if(connection!=null){
			SPContentType ctype = getListContentTypeCached(connection, listName, contentTypeName);
			SPFieldCollection fields = ctype.getFields();
			for(SPField f : fields.getSpFieldCollection()){
				// Only fields shown in the new or edit form are written, and a field whose mapper
				// returns null is left out.
				if(f.canShowInNewForm() || f.canShowInEditForm()){
					String value = data.getFieldValue(f);
					N fieldNode = SPFieldTypeMapperRT.createOutputNode(mutableModel, nodeFactory, f, value, true);
					if(fieldNode!=null)
						mutableModel.appendChild(outputListItem, fieldNode);	
				}
			}
		}
	}
	
	@Override
    public void destroy() {
		super.destroy();
		// The caches are cleared only here, after the base teardown, so cached metadata lasts for
		// the activity's lifetime.
		m_SPContentTypeCache.clear();
		m_SPListCache.clear();
    }
	
}
