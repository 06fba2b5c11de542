/*
 * Receives SharePoint list notifications over HTTP and passes them into the process as new events.
 * init derives the list ID from the configured list name and picks the servlet path and operation
 * names. It then loads list and field metadata under the event source class loader and builds a
 * servlet application model around a SharepointEventSourceServlet that gets this object as its
 * callback. start deploys that model on the HTTP connector, and stop undeploys it only when
 * started. The servlet calls back through the NewEventCallBack methods for context, configuration,
 * credentials, host, output schema, new events and faults. The status field links the steps: init
 * sets INITED, start sets STARTED, and stop returns it to STOPED.
 */
package com.tibco.bw.palette.sharepointrest.runtime;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.HTTPNotificationListener;
import com.tibco.bw.palette.sharepointrest.runtime.eventsource.NewEventCallBack;
import com.tibco.bw.palette.sharepointrest.runtime.eventsource.SharepointEventSourceServlet;
import com.tibco.bw.palette.sharepointrest.runtime.eventsource.UserIdentity;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestActivityLifeCycleFault;
import com.tibco.bw.palette.sharepointrest.runtime.log.SPRestActivityLogger;
import com.tibco.bw.runtime.ActivityLifecycleFault;
import com.tibco.bw.runtime.ActivityLogger;
import com.tibco.bw.runtime.EventContext;
import com.tibco.bw.runtime.EventSource;
import com.tibco.bw.runtime.EventSourceFault;
import com.tibco.bw.runtime.annotation.Property;
import com.tibco.bw.sharedresource.http.inbound.api.HttpConnector;
import com.tibco.bw.sharedresource.http.inbound.api.HttpServletApplicationModel;
import com.tibco.bw.sharedresource.sharepointrest.runtime.SharePointRestConnectionResource;
import com.tibco.palette.bw6.sharepointrest.constants.Constants;
import com.tibco.palette.bw6.sharepointrest.exception.SPRestPluginException;
import com.tibco.palette.bw6.sharepointrest.log.LogUtil;
import com.tibco.palette.bw6.sharepointrest.metadata.SharePointRestMetaDataRepo;
import com.tibco.palette.bw6.sharepointrest.metadata.SharePointRestMetaDataRepoServer;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPFieldCollection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;

import java.util.Dictionary;
import java.util.HashMap;

import org.genxdm.ProcessingContext;
import org.genxdm.xs.components.ElementDefinition;

public class HTTPNotificationListenerEventSource<N> extends EventSource<N> implements NewEventCallBack<N> {
	// status
	public static final int STOPED = 0;
	public static final int STARTED = 1;
	public static final int INITED = 2;
	/**
	 * List metadata read once during init and handed to the servlet; nothing later in this class
	 * refreshes it.
	 */
	private SPList spList = null;
	private String listId = null;
	private SPFieldCollection spFieldCollection = null;
	/**
	 * Event kinds handed to the servlet; they stay null unless the notification type is the event
	 * handler type.
	 */
	private String[] operationNames = null;
	private SharePointRestMetaDataRepo metaDataRepo;
	/**
	 * Starts as STOPED, becomes INITED at the end of a successful init, STARTED after a successful
	 * start, and STOPED again after undeploy.
	 */
	private int status = STOPED;
	@Property(name = "httpConnection")
	public HttpConnector connector;

	@Property
	public HTTPNotificationListener eventSourceConfig;
	@Property(name = "sharedConnection")
	public SharePointRestConnectionResource sharedResource;
	/**
	 * Built by init and used by start and stop, so init must complete before either of them is
	 * called.
	 */
	private HttpServletApplicationModel httpActivationSpec = null;

	/**
	 * Delegates to stop, which does nothing unless the source was started.
	 */
	public void destroy() {
		this.stop();
	}

	public void init(EventSourceKind kind) throws ActivityLifecycleFault {
		try {
			// The logger is bound for the whole of init and unbound in the finally block, whether
			// init succeeds or fails.
			LogUtil.bindLogger(new SPRestActivityLogger(this.getActivityLogger()));
			LogUtil.getLogger().info(SharedMessageBundle.INFO_INIT_ACTIVITY, new Object[] { this.getEventSourceContext().getEventSourceName() });
			// The list ID is the text after the first '---' in the configured list name; for
			// example, Tasks---abc gives abc. Without '---', indexOf gives -1 and the substring
			// starts at index 2.
			this.listId = this.eventSourceConfig.getListName().substring(this.eventSourceConfig.getListName().indexOf("---") + 3);
			// eventsource is inbound endpoint of BW framework,
			String servletPath = this.eventSourceConfig.getHttpRelativePath();
			// A null or empty relative path falls back to the event source name as the servlet
			// path.
			if (servletPath == null || servletPath.length() == 0) {
				servletPath = this.getEventSourceContext().getEventSourceName();
			}
			// get operaionNames form config
			setOperationNames();
			// load list metadata with the event source class loader
			ClassLoader startingClassLoader = Thread.currentThread().getContextClassLoader();
			// List metadata is loaded with the event source class loader as the context loader.
			// The previous loader is put back after the field collection is read, or when reading
			// fails.
			Thread.currentThread().setContextClassLoader(this.eventSourceContext.getClassLoader());
			try {
				SPRestConnection spConnection = this.getSPConnection();
				spList = this.getMetaDataRepo().getList(spConnection, this.listId);
				// getId is called on the returned list, so a null list raises an exception that
				// the outer catch turns into an ActivityLifecycleFault.
				this.spFieldCollection = this.getMetaDataRepo().getFieldCollection(spConnection, this.spList.getId());
			} finally {
				Thread.currentThread().setContextClassLoader(startingClassLoader);
			}
			// http
			httpActivationSpec = new HttpServletApplicationModel();
			httpActivationSpec.setConnectorName(eventSourceConfig.getHttpConnection());
			httpActivationSpec.setContext(null);
			httpActivationSpec.setPathSpec(servletPath);
			httpActivationSpec.setInitParams(new HashMap<String, String>());
			// The servlet receives the metadata, list ID, operation names and class loader
			// gathered above, plus this object as the callback for events.
			httpActivationSpec.setServlet(new SharepointEventSourceServlet(this,
					this.spList,
					this.spFieldCollection,
					this.listId,
					this.operationNames,
					this.getEventSourceContext().getClassLoader()));
			// init finish
			status = INITED;
		} catch (SPRestPluginException e) {
			// Plugin exceptions keep their bundle message and parameters; any other exception is
			// wrapped unchanged.
			throw new SharePointRestActivityLifeCycleFault(e.getBundleMessage(), e.getParameters());
		} catch (Exception e) {
			throw new ActivityLifecycleFault(e);

		} finally {
			LogUtil.unbindLogger();
		}
	}

	public boolean isStarted() {
		if (status == STARTED) {
			return true;
		} else {
			return false;
		}
	}

	public void start() throws ActivityLifecycleFault {
		try {
			// start http service
			connector.deployServletApplication(httpActivationSpec);
			// The URL serves only the log message; host and port come from the connector
			// configuration, and the scheme is written literally as http(s).
			Dictionary<String, ?> config = connector.getConfiguration();
			String url = new StringBuilder("http(s)://")
			.append((String) config.get("host"))
			.append(":")
			.append(config.get("port"))
			.append("/")
			.append(httpActivationSpec.getPathSpec())
			.toString();
			activityLogger.info(SharedMessageBundle.INFO_MESSAGE_EVENT_SOURCE_STARTED,
					new Object[] { url });

		} catch (Exception e) {
			e.printStackTrace();
			activityLogger.error(SharedMessageBundle.ERROR_EVENT_SOURCE_START_FAILED,
					new Object[] { e.toString() });
			throw new ActivityLifecycleFault(e);

		} finally {
			LogUtil.unbindLogger();
		}
		// Reached only when deployment and logging did not throw, because the catch rethrows; a
		// failed start leaves status unchanged.
		status = STARTED;
	}

	/**
	 * Created on first use and kept for later calls.
	 */
	private SharePointRestMetaDataRepo getMetaDataRepo() {
		if (this.metaDataRepo == null) {
			this.metaDataRepo = new SharePointRestMetaDataRepoServer();
		}
		return this.metaDataRepo;
	}

	/**
	 * Builds a new connection on each call from the shared resource and the configured web name;
	 * without a shared resource the connection is returned unconfigured.
	 */
	private SPRestConnection getSPConnection() {
		SPRestConnection spConnection = new SPRestConnection();
		if (this.sharedResource != null) {
			spConnection.setURL(this.sharedResource.getSharePointRestSiteCollection(), this.eventSourceConfig.getWebName());
			spConnection.setDeploymentType(this.sharedResource.getDeploymentType());
			spConnection.setAuthType(this.sharedResource.getAuthenticationMethod());
			spConnection.setUserName(this.sharedResource.getRuntimeUsername());
			spConnection.setUserName2(this.sharedResource.getDesigntimeUsername());
			spConnection.setKerberosKrb5ConfigFile(this.sharedResource.getKerberosKRB5ConfigurationFile());
			spConnection.setKerberosLoginConfigfile(this.sharedResource.getKerberosLoginConfigurationFile());
			spConnection.setPassword(this.sharedResource.getRuntimePassword());
			spConnection.setPassword2(this.sharedResource.getDesigntimePassword());
			spConnection.setClientID(this.sharedResource.getClientId());
			spConnection.setClientSecretKey(this.sharedResource.getClientSecretKey());
			spConnection.setTenantID(this.sharedResource.getTenantID());
		}
		return spConnection;
	}

	private void setOperationNames() throws Exception {
		// The case-insensitive check means operation names are set only for the event handler
		// notification type.
		if (Constants.SP_NOTIFICATION_TYPE_EVENT_HANDLER.equalsIgnoreCase(this.eventSourceConfig.getNotificationType())) {
			String selectedOperationName = this.eventSourceConfig.getSharePointEvent();
			// A null selection or the select-all value expands to the added, updated, deleting and
			// deleted operations; any other value is used on its own.
			if (selectedOperationName == null ||
					Constants.SP_PUB_CONFIG_PUBLISH_SELECT_ALL.equalsIgnoreCase(selectedOperationName)) {
				this.operationNames = new String[] {
						Constants.SP_PUB_CONFIG_PUBLISH_ADDED,
						Constants.SP_PUB_CONFIG_PUBLISH_UPDATED,
						Constants.SP_PUB_CONFIG_PUBLISH_DELETING,
						Constants.SP_PUB_CONFIG_PUBLISH_DELETED
				};
			} else {
				this.operationNames = new String[] { selectedOperationName };
			}

			if (this.operationNames == null || this.operationNames.length == 0) {
				new ActivityLifecycleFault("NotificationType value is null");
			}
		}
	}

	public void stop() {
		// Undeploys only from STARTED; if undeploy fails, status stays STARTED and the exception
		// is wrapped and rethrown.
		if (status == STARTED) {
			try {
				activityLogger.info(SharedMessageBundle.INFO_MESSAGE_EVENT_SOURCE_STOP);
				connector.undeployServletApplication(httpActivationSpec);
				status = STOPED;
				activityLogger.info(SharedMessageBundle.INFO_MESSAGE_EVENT_SOURCE_STOPPED);
			} catch (Exception e) {
				activityLogger.info(SharedMessageBundle.ERROR_EVENT_SOURCE_STOP_FAILED,
						new Object[] { e });
				throw new ActivityLifecycleFault(e);
			} finally {
				LogUtil.unbindLogger();
			}
		}
	}
	
	@Override
	public ProcessingContext<N> getProcessingContext() {
		return this.getEventSourceContext().getXMLProcessingContext();
	}

	@Override
	public HTTPNotificationListener getEventSourceConfig() {
		return eventSourceConfig;
	}

	@Override
	public String getEventSourceName() {
		return this.getEventSourceContext().getEventSourceName();
	}

	@Override
	public void newEvent(N n, EventContext<N> ctx) {
		// Hands the event node and context from the servlet straight to the event source context.
		this.getEventSourceContext().newEvent(n, ctx);

	}

	@Override
	public ElementDefinition getOutputSchema() {
		return this.getEventSourceContext().getEventSourceOutputType();
	}

	@Override
	public ActivityLogger getLogger() {
		return this.activityLogger;
	}

	@Override
	public UserIdentity getUserIdentity() {
		// Credentials come from the HTTP basic settings in the configuration and are wrapped in a
		// new object on each call.
		return new UserIdentity(this.eventSourceConfig.getHttpBasicUserName(), this.eventSourceConfig.getHttpBasicPassword());
	}

	@Override
	public String getHostName() {
		// Returns the host entry from the connector configuration, or an empty string when there
		// is no connector.
		if (this.connector != null) {
			Dictionary<String, ?> config = connector.getConfiguration();
			return (String) config.get("host");
		}
		return "";
	}

	@Override
	public void raiseEventSourceException(Throwable ex) {
		EventSourceFault efault = null;
		// An EventSourceFault passes through as it is; any other throwable is wrapped in one with
		// a localized message built from its text, and the result is thrown inside an
		// ActivityLifecycleFault.
		if (ex instanceof EventSourceFault) {
			efault = (EventSourceFault) ex;
		} else {
			efault = new EventSourceFault(this
					.getEventSourceContext(),
					EventSourceFault.createLocalizedMessage(
							SharedMessageBundle.ERROR_EVENTSOURCE_EXCEPTION,
							new Object[] { ex.toString() }),
					ex);

		}
		throw new ActivityLifecycleFault(efault);
	}

}
