package com.tibco.bw.palette.sharepointrest.runtime.eventsource;

/**
 * The user and password that notification requests must sign in with.
 */
public class UserIdentity {
	private final String userName;
	private final String password;

	public UserIdentity(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	/**
	 * True when a user name is set, that is when requests must sign in.
	 */
	public boolean isValid() {
		return userName != null && !userName.isEmpty();
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
