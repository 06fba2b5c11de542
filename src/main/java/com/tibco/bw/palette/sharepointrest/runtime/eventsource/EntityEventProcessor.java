/*
 * Turns incoming HTTP notification text for one list into output event nodes and hands them to a
 * NewEventCallBack. processEvent first filters the text with isValidMessage and then branches on
 * the configured notification type. It either parses the text as XML and copies selected child
 * elements (parseOutput4EventHandler) or splits a delimited refresh command into fields
 * (parseOutput4RefreshData). Both build their result inside a fresh document from
 * generateEmptyDocument, named after the callback's output schema. The list id, operation names,
 * list and field collection are set at construction and only read afterwards.
 */
package com.tibco.bw.palette.sharepointrest.runtime.eventsource;

import com.tibco.bw.palette.sharepointrest.runtime.common.util.XMLUtil;
import com.tibco.bw.runtime.ActivityLogger;
import com.tibco.palette.bw6.sharepointrest.constants.Constants;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPField;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPFieldCollection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.utils.SPRestStringUtils;

import java.io.StringReader;

import org.genxdm.ProcessingContext;
import org.genxdm.io.DocumentHandler;
import org.genxdm.io.FragmentBuilder;
import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;
import org.genxdm.xs.components.ElementDefinition;
import org.xml.sax.InputSource;

public class EntityEventProcessor<N> {
	/**
	 * Status strings returned to the HTTP sender by processEvent, one each for failure,
	 * filtered-out messages and accepted messages.
	 */
	protected static final String HTTP_REP_ERROR = "{'result':'error'}";
	protected static final String HTTP_REP_DISCARD = "{'result':'discard'}";
	protected static final String HTTP_REP_SUCCESS = "{'result':'success'}";

	private NewEventCallBack<N> callBack;
    private ActivityLogger logger;
    private String listId;
    private String[] operationNames = null;
    private SPList spList = null;
    private SPFieldCollection spFieldCollection = null;
    private ClassLoader contextClassloader = null;

    public EntityEventProcessor(NewEventCallBack<?> _callBack,SPList spList, SPFieldCollection spFieldCollection, String listId, String[] operationNames, ClassLoader contextClassLoader) {
        this.listId = listId;
        this.spList = spList;
        this.spFieldCollection = spFieldCollection;
        this.operationNames = operationNames;
        this.contextClassloader = contextClassLoader;
        // The callback's node type is cast to N without a check. The logger is fetched once here,
        // so it is shared by every later call.
        this.callBack = (NewEventCallBack<N>)_callBack;
        this.logger = _callBack.getLogger();    
    }
    
    
    public String processEvent(String xmlData) {
    	// Blank input throws to the caller instead of returning a status; all later failures are
    	// caught and turned into the error status.
    	if (SPRestStringUtils.isNullOrWhitespace(xmlData))
			throw new IllegalArgumentException("Xml data is empty");
    	
		String notificationType = this.callBack.getEventSourceConfig().getNotificationType();
		try
		{
			// Messages not meant for this list or operation are answered with discard before any
			// parsing.
			boolean isAcceptable = isValidMessage(notificationType, xmlData);
	        if (!isAcceptable)
	        {
	        	return HTTP_REP_DISCARD;
	        }
    
			DocumentHandler<N> handler = callBack.getProcessingContext().newDocumentHandler();
			N output = null;
			// The type is compared case-insensitively. A type matching neither branch leaves
			// output null, so no event is raised yet success is still returned.
			if (Constants.SP_NOTIFICATION_TYPE_EVENT_HANDLER.equalsIgnoreCase(notificationType))
			{
				output = this.parseOutput4EventHandler(parseDocument(handler, xmlData));
				
				if( logger.isDebugEnabled() )
		        {
		            // Pretty serialization runs only with debug enabled, because it reserializes
		            // and reparses the whole output.
		            String xmlText = XMLUtil.serializeNodeWithPrettyFormat(output, this.callBack.getProcessingContext(), this.contextClassloader);
		            logger.debug(  SharedMessageBundle.DEBUG_EVENTSOURCE_RECEIVED_DATA, this.callBack.getEventSourceName(), xmlText );
		        }
			}
			else if (Constants.SP_NOTIFICATION_TYPE_REFRESH_DATA.equalsIgnoreCase(notificationType))
			{
				output = this.parseOutput4RefreshData(xmlData);
				if( logger.isDebugEnabled() )
		        {
		            String xmlText = XMLUtil.serializeNodeWithPrettyFormat(output, this.callBack.getProcessingContext(), this.contextClassloader);
		            logger.debug(SharedMessageBundle.DEBUG_EVENTSOURCE_RECEIVED_DATA, this.callBack.getEventSourceName(), xmlText );
		        }
			}
			
	    	if (output != null)
	    	{
	    		callBack.newEvent(output, null);
	    		logger.info(SharedMessageBundle.INFO_EVENTSOURCE_RUN_END, this.callBack.getEventSourceName());
	    	}
	    	
	    	return HTTP_REP_SUCCESS;
		}
	    catch(Throwable e)
	    {
       		// Any Throwable, including parse failures and the RuntimeException from
       		// generateEmptyDocument, is logged and reported through raiseEventSourceException. The
       		// sender then gets the error status.
       		logger.error(SharedMessageBundle.ERROR_EVENT_SOURCE_DATA_PROCESS, e);
       		callBack.raiseEventSourceException(e);
       		return HTTP_REP_ERROR;
	    }
    }

    public boolean isValidMessage(String notificationType, String message) {


        if (message == null || message.length() == 0) {
            return false;
        }

        // This is a plain substring test, so the list id may appear anywhere in the text, such as
        // inside a field value, and still pass.
        if (message.indexOf(listId) == -1) {
        	logger.debug(SharedMessageBundle.DEBUG_COMMON_INFO, new StringBuilder("Cannot find listId/listName from the message, ignore current message:").append(message).toString());
            return false;
        }

        if (Constants.SP_NOTIFICATION_TYPE_EVENT_HANDLER.equalsIgnoreCase(notificationType))
        {
            boolean isValid = false;
            for (int n = 0; n < this.operationNames.length; n++) {
                String opn = this.operationNames[n];
                // Each configured operation is matched as the literal text
                // <EventType>name</EventType>, so case and spacing must match exactly. The first
                // match ends the loop.
                opn = new StringBuilder("<EventType>").append(opn).append("</EventType>").toString();
                if (message.indexOf(opn) != -1) {
                    isValid = true;
                    logger.info(SharedMessageBundle.INFO_EVENTSOURCE_OPERATION_NAME, this.operationNames[n]);
                    break;
                }
            }

            if( !isValid ) {
            	logger.debug(SharedMessageBundle.DEBUG_COMMON_INFO, new StringBuilder("The operation name of message doesn't match the configuration, ignore current message:").append(message).toString());
                return false;
            }
        }
        else
        {
        	// Every non-event-handler type, not only refresh-data, is accepted only when the text
        	// starts with the refresh command prefix.
        	if (message.startsWith("Tibco.SharePoint.FreshData.Command"))
        	{
        		logger.debug(SharedMessageBundle.DEBUG_COMMON_INFO, new StringBuilder(String.valueOf(this.listId)).append(notificationType).toString());
        		return true;
        	}
        	else
        	{
        		logger.debug(SharedMessageBundle.DEBUG_COMMON_INFO, new StringBuilder("Invalid message, ignore current message:").append(message).toString());
        		return false;
        	}
        	
        }

        return true;
    }
    
    /**
     * Works like XMLUtil.parseDocument but checks with IsNullOrEmpty instead of
     * isNullOrWhitespace.
     */
    public static <N> N parseDocument(DocumentHandler<N> handler, String xmlData) throws Exception {
 	     
 		if (handler == null || SPRestStringUtils.IsNullOrEmpty(xmlData))
 			return null;
 		InputSource is = new InputSource(new StringReader(xmlData));
 		return handler.parse(is, null);
 	}
    
    private N parseOutput4EventHandler(N xDoc) {
    	ProcessingContext<N> processingContext = callBack.getProcessingContext();
        
        MutableModel<N> model = processingContext.getMutableContext().getModel();
        // The notification's root element; its first child element, ctxtNode below, holds the
        // values copied into the output.
        N dataRoot = model.getFirstChildElement(xDoc);
        
        ElementDefinition schema = callBack.getOutputSchema();
        N outputXDoc = generateEmptyDocument(processingContext, schema.getLocalName(),schema.getTargetNamespace());
        // The document's first child is the single root element created by generateEmptyDocument,
        // and all output elements are appended to it.
        N outputRoot = model.getFirstChild(outputXDoc);
        
        N ctxtNode = model.getFirstChildElement(dataRoot);
    	NodeFactory<N> nodeFactory = model.getFactory(outputRoot);
    	
    	// Each common name becomes an unqualified output element, in array order. Its text is the
    	// matching source child's text, or empty when that child is missing.
    	for (String element:Constants.SP_EVENT_HANDLER_SCHEMA_COMMON_CHILD_NODE_NAMES)
    	{
    		String elementValue  = XMLUtil.getChildStringValue(model, ctxtNode, element);
    		N dataNode = nodeFactory.createElement("", element, "");
    		model.appendChild(outputRoot, dataNode);
    		model.appendChild(dataNode, nodeFactory.createText(elementValue));
    	}
    	
    		
    	// The configured event name, not the message, decides whether the item section is emitted.
    	// "ItemDeleted" in any case skips it.
    	if (!"ItemDeleted".equalsIgnoreCase(this.callBack.getEventSourceConfig().getSharePointEvent()))  //Non ItemDeleted type
     	{
    		String elementValue  = XMLUtil.getChildStringValue(model, ctxtNode, Constants.SP_EVENT_HANDLER_SCHEMA_CHILD_NODE_NAMES_4_NON_DELETED[0]);
    		N dataNode = nodeFactory.createElement("", Constants.SP_EVENT_HANDLER_SCHEMA_CHILD_NODE_NAMES_4_NON_DELETED[0], "");
    		model.appendChild(outputRoot, dataNode);
    		model.appendChild(dataNode, nodeFactory.createText(elementValue));
    		
        	if (this.spList != null && this.spList.getFields() != null && this.spList.getFields().getVisibleFields() != null)
        	{
        		// The container is named by the second non-deleted name, and its source
        		// counterpart is looked up under ctxtNode by that same name.
        		N itemDataNode = nodeFactory.createElement("", Constants.SP_EVENT_HANDLER_SCHEMA_CHILD_NODE_NAMES_4_NON_DELETED[1], "");
        		model.appendChild(outputRoot, itemDataNode);
        		N itemDNode = XMLUtil.getChildByName(model, ctxtNode, Constants.SP_EVENT_HANDLER_SCHEMA_CHILD_NODE_NAMES_4_NON_DELETED[1]);
        		
        		if (this.spFieldCollection != null)
        		{
		        	// Adds one output element per visible field, named through handleAsciiString
		        	// from the field's name and display name. The value is read from the source by
		        	// the raw field name, so a missing field yields empty text.
		        	for (SPField spfield : this.spFieldCollection.getVisibleFields())
		        	{
		        		elementValue = XMLUtil.getChildStringValue(model, itemDNode, spfield.getName());
		        		N fieldNode = nodeFactory.createElement("", SPRestStringUtils.handleAsciiString(spfield.getName(),spfield.getBWDisplayName()), "");
		        		model.appendChild(itemDataNode, fieldNode);
		        		model.appendChild(fieldNode, nodeFactory.createText(elementValue));
		        	}
        		}
        	}
     	}
    	
    	// Returns the root element rather than its document, matching parseOutput4RefreshData.
    	return outputRoot;
    }
    
    private N parseOutput4RefreshData(String messageText) {
    	if (messageText == null || "".equalsIgnoreCase(messageText))
    		return null;
    	
        if(!messageText.startsWith("Tibco.SharePoint.FreshData.Command"))
        {  
             return null;
        }
         
        // For example, with three node names the text must split into exactly four parts: the
        // command prefix, then three values. Any other count returns null, so processEvent replies
        // success without raising an event.
        String[] messageParts = messageText.split("@@TIBCO##");
        if(messageParts == null || messageParts.length != Constants.SP_RPCC_OUTPUT_SCHEMA_CHILD_NODE_NAMES.length + 1){
             return null;
        }
         
        ProcessingContext<N> processingContext = callBack.getProcessingContext();
        MutableModel<N> model = processingContext.getMutableContext().getModel();
        
        ElementDefinition schema = callBack.getOutputSchema();
        N outputXDoc = generateEmptyDocument(processingContext, schema.getLocalName(),schema.getTargetNamespace());
        N outputRoot = model.getFirstChild(outputXDoc);
        
    	NodeFactory<N> nodeFactory = model.getFactory(outputRoot);
    	// Starts at 1 to skip part 0, the command prefix, so parts 1..n fill the elements in array
    	// order.
    	int i = 1;
    	for (String element:Constants.SP_RPCC_OUTPUT_SCHEMA_CHILD_NODE_NAMES)
    	{
    		N dataNode = nodeFactory.createElement("", element, "");
    		model.appendChild(outputRoot, dataNode);
    		model.appendChild(dataNode, nodeFactory.createText(messageParts[i++]));
    	}
         
         return outputRoot;
    }
    
    public static <N> N generateEmptyDocument(ProcessingContext<N>  processContext, String rootName, String namespace)  {
		   // Same steps as XMLUtil.generateEmptyDocument, but it checks rootName with
		   // IsNullOrEmpty and wraps any Throwable, not just Exception.
		   if (processContext == null || SPRestStringUtils.IsNullOrEmpty(rootName))
		      throw new IllegalArgumentException();

		   FragmentBuilder<N> builder = processContext.newFragmentBuilder();
		   try
		   {
			   builder.startDocument(null, "xml");
			   builder.startElement(namespace, rootName, "nsroot");
			   builder.endElement();
			   builder.endDocument();
			   return builder.getNode();
		   }
		   catch(Throwable e)
		   {
			   throw new RuntimeException(e);
		   }
	}
 }
