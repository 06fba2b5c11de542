package com.tibco.bw.palette.sharepointrest.model.sharepointrest;

/**
 * Configuration of the event source that receives SharePoint notifications over HTTP.
 */
public class HTTPNotificationListener {
	private String sharedConnection;
	private String listName;
	private String webName;
	private String httpRelativePath;
	private String httpConnection;
	private String notificationType;
	private String sharePointEvent;
	private String httpBasicUserName;
	private String httpBasicPassword;

	/**
	 * The name of the shared connection resource.
	 */
	public void setSharedConnection(String sharedConnection) {
		this.sharedConnection = sharedConnection;
	}

	/**
	 * The list, as "Title---ListId".
	 */
	public String getListName() {
		return listName;
	}

	public void setListName(String listName) {
		this.listName = listName;
	}

	public String getWebName() {
		return webName;
	}

	public void setWebName(String webName) {
		this.webName = webName;
	}

	/**
	 * The servlet path; the event source name when empty.
	 */
	public String getHttpRelativePath() {
		return httpRelativePath;
	}

	public void setHttpRelativePath(String httpRelativePath) {
		this.httpRelativePath = httpRelativePath;
	}

	/**
	 * The name of the HTTP connector.
	 */
	public String getHttpConnection() {
		return httpConnection;
	}

	public void setHttpConnection(String httpConnection) {
		this.httpConnection = httpConnection;
	}

	/**
	 * "Event Handler" or "Refresh Data".
	 */
	public String getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}

	/**
	 * The accepted event, such as "ItemAdded", or "All".
	 */
	public String getSharePointEvent() {
		return sharePointEvent;
	}

	public void setSharePointEvent(String sharePointEvent) {
		this.sharePointEvent = sharePointEvent;
	}

	/**
	 * The user that notifications must sign in with; none required when empty.
	 */
	public String getHttpBasicUserName() {
		return httpBasicUserName;
	}

	public void setHttpBasicUserName(String httpBasicUserName) {
		this.httpBasicUserName = httpBasicUserName;
	}

	public String getHttpBasicPassword() {
		return httpBasicPassword;
	}

	public void setHttpBasicPassword(String httpBasicPassword) {
		this.httpBasicPassword = httpBasicPassword;
	}
}
