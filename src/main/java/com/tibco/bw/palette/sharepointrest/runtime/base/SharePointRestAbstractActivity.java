/*
 * An asynchronous activity base that runs a subclass-defined SharePoint REST operation on a pool
 * thread and hands the result back to the BW engine. init() reads the wait time, stores the
 * activity class loader, checks that a shared connection is configured, runs initConfigParms() and
 * then creates a cached thread pool, so it must finish before execute(). execute() sets the
 * activity pending, submits a SharePointRestExecutor and records its Future under the execution id
 * plus activity name, which is the key cancel() and postExecute() use. The executor validates
 * input, test-connects, calls the abstract execute() and reports either an output document or a
 * Throwable. postExecute() then rebuilds the document or turns the Throwable into a logged
 * ActivityFault.
 */
package com.tibco.bw.palette.sharepointrest.runtime.base;

import com.tibco.bw.palette.sharepointrest.runtime.common.util.ProxyConfigurationParam;
import com.tibco.bw.palette.sharepointrest.runtime.common.util.XMLUtil;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestActivityLifeCycleFault;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestPluginAbstractException;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestPluginException;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestRemoteException;
import com.tibco.bw.palette.sharepointrest.runtime.log.SPRestActivityLogger;
import com.tibco.bw.runtime.ActivityFault;
import com.tibco.bw.runtime.ActivityLifecycleFault;
import com.tibco.bw.runtime.ActivityLogger;
import com.tibco.bw.runtime.AsyncActivity;
import com.tibco.bw.runtime.AsyncActivityCompletionNotifier;
import com.tibco.bw.runtime.AsyncActivityController;
import com.tibco.bw.runtime.ProcessContext;
import com.tibco.bw.runtime.util.SerializableXMLDocument;
import com.tibco.bw.sharedresource.sharepointrest.runtime.SharePointRestConnectionResource;
import com.tibco.neo.localized.LocalizedMessage;
import com.tibco.palette.bw6.sharepointrest.exception.SPRestDataValidationException;
import com.tibco.palette.bw6.sharepointrest.exception.SPRestPluginException;
import com.tibco.palette.bw6.sharepointrest.log.LogUtil;
import com.tibco.palette.bw6.sharepointrest.metadata.SharePointRestMetaDataRepo;
import com.tibco.palette.bw6.sharepointrest.metadata.SharePointRestMetaDataRepoServer;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepointrest.rs.SPRestWebsRS;
import com.tibco.palette.bw6.sharepointrest.rs.client.RsFactory;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.utils.SPRestStringUtils;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;
import org.genxdm.io.FragmentBuilder;
import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;
import org.osgi.framework.BundleContext;

public abstract class SharePointRestAbstractActivity<N> extends AsyncActivity<N> {

	/**
	 * The pending time of this activity, in milliseconds; the default is 10 * 60 * 1000 = 600000
	 * ms.
	 */
	private long waitTime = 10 * 60 * 1000;
	/**
	 * Set once the system property has been looked at, whether or not it was present, so later
	 * changes to the property are not seen by this activity.
	 */
	private boolean isWaitTimeLoaded = false;
	protected abstract String getWebName();
	/**
	 * The value is multiplied by 1000 wherever it is used, both for the pending wait and for the
	 * connection timeout, so it is taken as seconds; zero or a negative value leaves the pending
	 * wait to the system property or the default.
	 */
	protected abstract int getTimeOut();
	protected abstract String getListName();
	protected abstract void initConfigParms() throws ActivityLifecycleFault;
	/**
	 * The actual operation, run on a pool thread with the activity class loader installed. An
	 * SPRestDataValidationException thrown here becomes a normal output with Success false; any
	 * other exception reaches postExecute() and becomes a fault.
	 */
	protected abstract N execute(N input, ProcessContext<N> processContext) throws Exception;
	protected abstract SharePointRestConnectionResource getSharePointRestConnectionResource();
	protected abstract String getSharePointRestConnectionPropertyValue();

	public BundleContext bundlecontext = null;
	/**
	 * Overwritten by every execute() call; the worker uses the copies passed to its constructor
	 * instead of these fields.
	 */
	protected N input;
	
	protected ProcessContext<N> processContext;

	/**
	 * Created at the end of init(); execute() submits to it, so it is null until init() has
	 * succeeded.
	 */
	protected ExecutorService threadPool = null;
	/**
	 * Holds the Future of each running worker, keyed by execution id followed by activity name,
	 * e.g. "e1" and "GetItems" give "e1GetItems".
	 */
	protected final ConcurrentHashMap<String, Future> executingTasks = new ConcurrentHashMap<String, Future>();

	private SharePointRestMetaDataRepo metaDataRepo;
	/**
	 * Taken from the activity context in init(); set as the worker thread's context class loader
	 * and passed to XML serialization for logging.
	 */
	private ClassLoader contextClassloader = null;
	
	/**
	 * Hook with an empty default, called on the worker thread before the connection check; an
	 * exception thrown here is sent to postExecute() and raised as a fault.
	 */
	protected void validateActivityInput(N input) throws SharePointRestPluginAbstractException{
	}
	
	protected void validateActivityOutput(N output) throws SharePointRestPluginAbstractException{
	}
	public String projectName;
	/**
	 * Validates a custom web name by checking that the web of the given
	 * connection exists.
	 * 
	 * @param customWebUrl the custom web name, used in the error message
	 * @param connection the connection pointing at the custom web
	 * @return true if the web exists; otherwise an exception is thrown
	 */
	protected boolean validateCustomWebName(String customWebUrl, SPRestConnection connection) {

		// validate name by checking that the web exists
		RsFactory factory = RsFactory.getInstance();
		// The check uses the web URL the connection currently holds, which is why the caller sets
		// it first. A missing web throws SPRestPluginException with customWebUrl as parameter, so
		// this method returns true or throws.
		SPRestWebsRS rs = factory.getSPWebsService(connection, true);
		if (rs.doesRootWebExist()) {
			return true;
		} else {
			throw new SPRestPluginException(SharedMessageBundle.ERROR_WEBNAME_NOT_FOUND,
					new Object[] { customWebUrl });
		}

	}
	/**
	 * get wait time for the activity timeout
	 */
	private synchronized void loadWaitTime() {
		int timeout =  getTimeOut();
		// A positive timeout is used directly: 30 seconds gives 30000 ms and the system property
		// is skipped.
		if(timeout>0){
			waitTime = timeout * 1000;
		}else{
			// The system property is read at most once per activity, in seconds: "120" gives 120000 ms.
			// A value that does not parse is ignored and leaves waitTime as it was.
			if (!isWaitTimeLoaded) {
				String propertyName = "com.tibco.bw.palette.sharepointrest.waitTime";
				if (System.getProperty(propertyName) != null) { //$NON-NLS-1$
					try {
						waitTime = new Long(System.getProperty(propertyName)) * 1000; 
						activityLogger.debug(SharedMessageBundle.DEBUG_COMMON_INFO,
								new Object[] { "set up wait time for SharePoint REST BW plugin:" + waitTime });
					} catch (Throwable e) { // $JL-NEW_EXCEPTION_ONLY$
					}
				} 
				isWaitTimeLoaded = true;
			}
		}
	}
	/**
	 * get SPRestMetaDataRepo
	 * 
	 * @return an instance of SPRestMetaDataRepo
	 */
	public SharePointRestMetaDataRepo getMetaDataRepo() {
		// Created on the first call and the same instance is returned afterwards.
		if (metaDataRepo == null) {
			metaDataRepo = new SharePointRestMetaDataRepoServer();
		}
		return metaDataRepo;
	}
	/**
	 * get activity name
	 * @return an activity name
	 */
	public String getActivityName(){
		String activityName = "";
		// Before the activity context is set, an empty name is returned.
		if(activityContext!=null){
			activityName = activityContext.getActivityName();
		}
		return activityName;
	}
	
	@Override
	public void init() throws ActivityLifecycleFault {
		// The parent init runs first so activityContext and activityLogger are in place for the
		// steps below.
		super.init();
		try {
			loadWaitTime();
			contextClassloader = activityContext.getClassLoader();
		  	// A blank shared connection property stops init with a lifecycle fault naming the
		  	// activity, before initConfigParms() runs.
		  	if(SPRestStringUtils.IsNullOrEmpty(getSharePointRestConnectionPropertyValue())){
				throw new SharePointRestActivityLifeCycleFault(SharedMessageBundle.ERROR_CANNOT_FIND_SHARED_CONFIG, new Object[] {getActivityName()});
			}			
			initConfigParms();
			// The pool is created only after configuration succeeds, so a failed init leaves
			// threadPool null.
			threadPool = Executors.newCachedThreadPool();
		} catch (ActivityLifecycleFault e) {
			// Lifecycle faults, including the one thrown above, pass through unchanged;
			// SPRestPluginException keeps its bundle message and parameters; anything else is
			// wrapped.
			throw e;
		} catch (SPRestPluginException e) {
			throw new SharePointRestActivityLifeCycleFault(e.getBundleMessage(), e.getParameters());
		} 
		catch (Exception e) {
			throw new ActivityLifecycleFault(e);
		}
		finally{
			// Runs on every path out of init(), whether or not initialization succeeded.
			LogUtil.unbindLogger();
			
		}

	}

	@Override
	public void cancel(ProcessContext<N> processContext) {
		// The key must match the one built in execute(): execution id followed by activity name.
		// In this class, entries are removed here, in postExecute() and in destroy().
		Future<?> future = executingTasks.remove(processContext.getActivityExecutionId() + activityContext.getActivityName());
		if (future != null) {
			// Passing true lets a worker that is already running be interrupted, not only one
			// still queued.
			future.cancel(true);
		}
	}

	@Override
	public void destroy() {
		processContext = null;
		bundlecontext = null;
		try {
			if(threadPool!=null){
				// shutdown() stops new submissions but lets already submitted workers finish.
				threadPool.shutdown();
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
		try {
			if(executingTasks!=null){
				// Clearing the map means a later cancel() finds no Future to cancel.
				executingTasks.clear();
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	@Override
	public void execute(N input, ProcessContext<N> processContext, final AsyncActivityController asyncActivityController)
			throws ActivityFault {
		this.input = input;
		this.processContext = processContext;
		// Called again on each run, so a positive getTimeOut() is re-read every time while the
		// system property stays read only once.
		loadWaitTime();
		SharePointRestExecutor sharePointExecutor = 
				new SharePointRestExecutor(processContext, input, asyncActivityController.setPending(waitTime));
		Future<?> task = threadPool.submit(sharePointExecutor);
		String taskId = processContext.getActivityExecutionId() + this.getActivityContext().getActivityName();
		executingTasks.put(taskId, task); 
	}

	@SuppressWarnings("unchecked")
	@Override
	public N postExecute(Serializable message, ProcessContext<N> processContext) throws ActivityFault {
		// The entry is dropped before the message is examined, so it is removed whether the run
		// succeeded or failed.
		executingTasks.remove(processContext.getActivityExecutionId() + activityContext.getActivityName());
		try {
			// The worker sends either the Throwable it caught or a SerializableXMLDocument holding
			// the output.
			if (message instanceof Throwable) {
				// throwPackedException throws on each of its branches, so the following return is
				// not reached.
				this.throwPackedException((Throwable) message);
				return null;
			} else {
				try {
					// The serialized document is rebuilt in this process context's XML model.
					N output = ((SerializableXMLDocument<N>) message)
							.getXMLDocument(processContext.getXMLProcessingContext());
					return output;
				} catch (IOException e) {
					throw new ActivityFault(this.activityContext,
							new LocalizedMessage(SharedMessageBundle.ERROR_DESERIALIZE_ACTIVITY_OUTPUT, 
									new Object[] {activityContext.getActivityName()}), e);
				}
			}
		} catch (ActivityFault fault) {
			// Every fault leaving postExecute is logged here once, including those produced by
			// throwPackedException.
			this.logFault(processContext, fault);
			throw fault;
		}

	}

	/**
	 * Builds the fault data if it is missing, logs it as pretty XML and swallows any logging
	 * failure, so the caller can still rethrow the original fault.
	 */
	protected void logFault(ProcessContext<N> processContext, ActivityFault fault) {
		try {
			ActivityLogger logger = this.getActivityLogger();
			if (fault.getData() == null) {
				fault.buildFault(processContext.getXMLProcessingContext());
			}
			N faultElement = (N) fault.getData();
			String xmlText = XMLUtil.serializeNodeWithPrettyFormat(faultElement, processContext.getXMLProcessingContext(), this.contextClassloader);
			logger.error(SharedMessageBundle.ERROR_ACTIVITY_FAULT_OUTPUT, new Object[] { xmlText });
		} catch (Exception e) {
			// Use the stack trace here for debugging purpose instead of push it
			// out to user.
			e.printStackTrace();
		}
	}

	/**
	 * Repackage any throwable object into activity fault
	 * 
	 * @param throwable
	 * @throws ActivityFault
	 */
	protected void throwPackedException(Throwable throwable) throws ActivityFault {
		// Plugin faults and ActivityFaults are rethrown unchanged; SPRestPluginException keeps its
		// bundle message, parameters and cause; RemoteException maps to ERROR_REMOTE; anything
		// else maps to ERROR_UNKNOWN with the throwable's message.
		if (throwable instanceof SharePointRestPluginAbstractException) {
			throw (SharePointRestPluginAbstractException)throwable;
		} else if (throwable instanceof ActivityFault) {
			throw (ActivityFault)throwable;
		} else if (throwable instanceof SPRestPluginException) {
			SPRestPluginException ex = (SPRestPluginException)throwable;
			throw new SharePointRestPluginException(activityContext, ex.getCause(),ex.getBundleMessage(), ex.getParameters());
		} else if (throwable instanceof RemoteException) {
			throw new SharePointRestRemoteException(activityContext, throwable, SharedMessageBundle.ERROR_REMOTE,
					throwable.getMessage());
		} else {
			throw new SharePointRestPluginException(activityContext, throwable,SharedMessageBundle.ERROR_UNKNOWN, throwable.getMessage());
		}
	}

	protected ActivityLogger getActivityLogger() {
		return activityLogger;
	}
	
	public String getModuleName() {
		return activityContext.getModuleName();
	}
	
	protected SPRestConnection getSPRestConnectionOverwriteByInputDynamicWebName(String subWebUrl){
		// A null or empty sub web falls back to the configured web name and skips validation.
		if(SPRestStringUtils.IsNullOrEmpty(subWebUrl)){
			return getSPRestConnection(getWebName());
		}else{
			// The connection is built with a null web name here, and the next line then points it
			// at the site collection plus subWebUrl.
			SPRestConnection connection = getSPRestConnection(null);
			//leave this statement ahead from validateCustomWebName() to update URL AND WEBURL FOR VALIDATION
			connection.setURL(connection.getURL(), subWebUrl);
			validateCustomWebName(subWebUrl, connection);
			return connection;
		}
	}

	/**
	 * Builds a connection from the shared resource, using the given web name.
	 */
	protected SPRestConnection getSPRestConnection(String webName) {
		// With no shared resource, the connection is returned with none of the settings below
		// applied.
		SPRestConnection spRestConnection = new SPRestConnection();
		SharePointRestConnectionResource sharedResource = getSharePointRestConnectionResource();
		ProxyConfigurationParam proxyParamConfig = new ProxyConfigurationParam(sharedResource);
		if (sharedResource != null) {
			spRestConnection.setURL(sharedResource.getSharePointRestSiteCollection(), webName);
			spRestConnection.setDeploymentType(sharedResource.getDeploymentType());
			spRestConnection.setAuthType(sharedResource.getAuthenticationMethod());
			spRestConnection.setUserName(sharedResource.getRuntimeUsername());
			// Both the runtime and the design-time user names and passwords are copied onto the
			// connection.
			spRestConnection.setUserName2(sharedResource.getDesigntimeUsername());
			spRestConnection.setKerberosKrb5ConfigFile(sharedResource.getKerberosKRB5ConfigurationFile());
			spRestConnection.setKerberosLoginConfigfile(sharedResource.getKerberosLoginConfigurationFile());
			int timeout = getTimeOut();
			// Seconds from getTimeOut() are converted to milliseconds, so 60 becomes 60000.
			spRestConnection.setTimeoutInMilliSeconds(timeout*1000);
			spRestConnection.setPassword(sharedResource.getRuntimePassword());
			spRestConnection.setPassword2(sharedResource.getDesigntimePassword());
			spRestConnection.setClientID(sharedResource.getClientId());
			spRestConnection.setTenantID(sharedResource.getTenantID());
			spRestConnection.setClientSecretKey(sharedResource.getClientSecretKey());
			
		    // Each proxy setting is copied only when present, leaving the connection's own value
		    // untouched otherwise.
		    if (proxyParamConfig.getProxyHost() != null) {
		    	spRestConnection.setProxyHost(proxyParamConfig.getProxyHost());
		    }
		    if (proxyParamConfig.getProxyPort() != null) {
		    	spRestConnection.setProxyPort(proxyParamConfig.getProxyPort());
		    }
		    if (proxyParamConfig.getProxyUserName() != null) {
		    	spRestConnection.setProxyUserName(proxyParamConfig.getProxyUserName());
		    }
		    if (proxyParamConfig.getProxyPassword() != null) {
		    	spRestConnection.setProxyPassword(proxyParamConfig.getProxyPassword());
		    }
		}
		return spRestConnection;
	}
	
	/**
	 * Turns a validation error into the activity's normal output instead of a fault. The output is
	 * an ActivityOutput element holding Success set to false and a Results element whose single
	 * Result holds Success false plus the formatted ErrorMessage.
	 */
	protected N packValidationException(SPRestDataValidationException validationError, ProcessContext<N> processContext){
		ProcessingContext<N> genXDMContext = processContext.getXMLProcessingContext();
		FragmentBuilder<N> builder = genXDMContext.newFragmentBuilder();
		Model<N> model = genXDMContext.getModel();
		
		builder.startDocument(null, "xml");
		
		try {
			
			// ActivityOutput uses the output type's target namespace with prefix ns0; the child
			// elements built below have an empty namespace.
			builder.startElement(activityContext.getActivityOutputType().getTargetNamespace(), "ActivityOutput", "ns0"); //$NON-NLS-1$
			builder.endElement();
			
		} finally {
			
			// endDocument runs even if startElement fails, so the builder is not left with an open
			// document.
			builder.endDocument();
		}
		
		MutableModel<N> mutableModel = genXDMContext.getMutableContext().getModel();
		// The first child of the built document node is the ActivityOutput element that the
		// children are appended to.
		N output = model.getFirstChild(builder.getNode());
		NodeFactory<N> nodeFactory = mutableModel.getFactory(model.getFirstChild(builder.getNode()));
		N success = nodeFactory.createElement("", "Success", "");
		N successValue = nodeFactory.createText("false");
		mutableModel.appendChild(success, successValue);

		N results = nodeFactory.createElement("", "Results", "");
		N result = nodeFactory.createElement("", "Result", "");
		mutableModel.appendChild(results, result);
		
		N success2 = nodeFactory.createElement("", "Success", "");
		N successValue2 = nodeFactory.createText("false");
		mutableModel.appendChild(success2, successValue2);
		
		N errorMsg = nodeFactory.createElement("", "ErrorMessage", "");
		// The same text, built from the bundle message and its parameters, is written into
		// ErrorMessage and logged as an error below.
		String detailErrorInfo = validationError.getBundleMessage().format(validationError.getParameters());
		N errorMsgText = nodeFactory.createText(detailErrorInfo);
		mutableModel.appendChild(errorMsg, errorMsgText);
		
		mutableModel.appendChild(result, success2);
		mutableModel.appendChild(result, errorMsg);
		
		mutableModel.appendChild(output, success);
		mutableModel.appendChild(output, results);
		
		getActivityLogger().error(SharedMessageBundle.ERROR_FAIL,
			     new String[]{detailErrorInfo});
		return output;
	}
	/**
	 * Holds the process context, input and notifier of a single invocation, so a later execute()
	 * call cannot change what this run works on.
	 */
	protected final class SharePointRestExecutor implements Runnable {
		private ProcessContext<N> processContext = null;
		private N input = null;
		private AsyncActivityCompletionNotifier notifier = null;

		public SharePointRestExecutor(ProcessContext<N> processContext, N input,
				AsyncActivityCompletionNotifier notifier) {
			this.processContext = processContext;
			this.input = input;
			this.notifier = notifier;
		}

		@Override
		public void run() {
			try {
				ActivityLogger logger = getActivityLogger();
				logger.info(SharedMessageBundle.INFO_ACTIVITY_RUN_BEGIN, new Object[] { getActivityName() });
				// Set logger for this thread
				LogUtil.bindLogger(new SPRestActivityLogger(logger));
				// The input is serialized only when debug logging is on, so that cost is skipped
				// otherwise.
				if (logger.isDebugEnabled()) {
					 logger.debug(SharedMessageBundle.DEBUG_COMMON_INFO, new Object[] { "Method:starting invoke XMLUtil.serializeNodeWithPrettyFormat() in the method of ---- " +  Thread.currentThread().getStackTrace()[1].getMethodName() });

					String xmlText = XMLUtil.serializeNodeWithPrettyFormat(input, processContext.getXMLProcessingContext(), contextClassloader );
					logger.debug(SharedMessageBundle.DEBUG_ACTIVITY_INPUT, new Object[] { getActivityName(), xmlText });
				}
				
				//check if input data is valid
				validateActivityInput(input);
				
				N output = null;
				ClassLoader startingClassLoader = null;
				try {
					// The thread's own class loader is saved, the activity's loader is used for
					// the connection check and execute(), and the finally block puts the saved one
					// back even when either throws.
					startingClassLoader = Thread.currentThread().getContextClassLoader();
					Thread.currentThread().setContextClassLoader(contextClassloader);
					//check the connection by fetching the list before executing
					getSharePointRestConnectionResource().tryToConnectToServerByUsingFetchList(getSPRestConnection(getWebName()), getListName());
					output = execute(input, processContext);
				} catch (SPRestDataValidationException ex) {
					// A validation error yields a regular output document, so postExecute returns
					// it instead of raising a fault.
					output = packValidationException(ex, processContext);
				} finally{
					//set back to startingClassLoader
					Thread.currentThread().setContextClassLoader(startingClassLoader);
				} 
				
				// Output-validation hook, also applied to the output built from a validation
				// error.
				validateActivityOutput(output);
				if (logger.isDebugEnabled()) {
					String xmlText = XMLUtil.serializeNodeWithPrettyFormat(output,processContext.getXMLProcessingContext(),contextClassloader );
					logger.debug(SharedMessageBundle.DEBUG_ACTIVITY_OUTPUT, new Object[] { getActivityName(), xmlText });
				}
			
				// Wrapping the output lets it be passed to postExecute and rebuilt there.
				SerializableXMLDocument<N> wrapper = new SerializableXMLDocument<N>(
						processContext.getXMLProcessingContext(), output);
				notifier.setReady(wrapper);
			
				logger.info(SharedMessageBundle.INFO_ACTIVITY_RUN_END, new Object[] { getActivityName() });
			} catch (Throwable e) {
				// Any Throwable, Errors included, is sent as the result so postExecute can
				// repackage it as a fault.
				notifier.setReady(e);
			}
			finally{
				try {
					// A failure while unbinding is only printed, so it cannot replace the result
					// already handed to the notifier.
					LogUtil.unbindLogger();
				} catch (Throwable e) {
					 e.printStackTrace();
				}
			}
		}
		
	}


}
