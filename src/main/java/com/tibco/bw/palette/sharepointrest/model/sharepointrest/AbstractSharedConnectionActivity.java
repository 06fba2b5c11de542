package com.tibco.bw.palette.sharepointrest.model.sharepointrest;

/**
 * Configuration of an activity that uses a shared SharePoint REST connection.
 */
public abstract class AbstractSharedConnectionActivity {
	private String sharedConnection;

	/**
	 * The name of the shared connection resource.
	 */
	public String getSharedConnection() {
		return sharedConnection;
	}

	public void setSharedConnection(String sharedConnection) {
		this.sharedConnection = sharedConnection;
	}
}
