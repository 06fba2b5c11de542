package com.tibco.palette.bw6.sharepointrest.constants;

/**
 * Configuration values and schema element names shared by the activities and the event source.
 */
public final class Constants {
	/** Query sources of the select activity. */
	public static final String ODATA = "ODATA";
	public static final String CAML_SIMPLE = "CAML_SIMPLE";
	public static final String CAML_INPUT = "CAML_INPUT";

	/** Notification types of the event source. */
	public static final String SP_NOTIFICATION_TYPE_EVENT_HANDLER = "Event Handler";
	public static final String SP_NOTIFICATION_TYPE_REFRESH_DATA = "Refresh Data";

	/** SharePoint events the event source can subscribe to. */
	public static final String SP_PUB_CONFIG_PUBLISH_SELECT_ALL = "All";
	public static final String SP_PUB_CONFIG_PUBLISH_ADDED = "ItemAdded";
	public static final String SP_PUB_CONFIG_PUBLISH_UPDATED = "ItemUpdated";
	public static final String SP_PUB_CONFIG_PUBLISH_DELETING = "ItemDeleting";
	public static final String SP_PUB_CONFIG_PUBLISH_DELETED = "ItemDeleted";

	/** Elements of the event source output. */
	public static final String[] SP_EVENT_HANDLER_SCHEMA_COMMON_CHILD_NODE_NAMES = { "EventType", "WebUrl", "ListId",
			"ListTitle", "UserLoginName" };
	public static final String[] SP_EVENT_HANDLER_SCHEMA_CHILD_NODE_NAMES_4_NON_DELETED = { "ListItemId",
			"ListItemData" };
	public static final String[] SP_RPCC_OUTPUT_SCHEMA_CHILD_NODE_NAMES = { "WebUrl", "ListId", "ListTitle",
			"RefreshTime" };

	/** Deployment types of the connection. */
	public static final String DEPLOYMENT_TYPE_SERVER = "SharePoint Server";
	public static final String DEPLOYMENT_TYPE_ONLINE = "SharePoint Online";

	/** Authentication methods of the connection. */
	public static final String AUTH_METHOD_NTLM = "NTLM";
	public static final String AUTH_METHOD_KERBEROS = "Kerberos";
	public static final String AUTH_METHOD_APP_ONLY = "App-Only";

	/** Plug-in property naming the base URL of the app-only token service, and its default. */
	public static final String PROP_TOKEN_SERVICE_URL = "com.tibco.plugin.SharePoint.TOKEN_SERVICE_URL";
	public static final String DEFAULT_TOKEN_SERVICE_URL = "https://accounts.accesscontrol.windows.net";

	private Constants() {
	}
}
