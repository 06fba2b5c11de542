package com.tibco.bw.palette.sharepointrest.model.sharepointrest;

/**
 * Configuration of an activity working on the items of one list.
 */
public abstract class ListItemRestActivity extends AbstractSharedConnectionActivity {
	private String webName;
	private String listName;
	private int timeout;

	/**
	 * The web, relative to the connection's site collection.
	 */
	public String getWebName() {
		return webName;
	}

	public void setWebName(String webName) {
		this.webName = webName;
	}

	/**
	 * The list, as "Title---ListId" or a plain title.
	 */
	public String getListName() {
		return listName;
	}

	public void setListName(String listName) {
		this.listName = listName;
	}

	/**
	 * The timeout in seconds.
	 */
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
