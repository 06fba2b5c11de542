package com.tibco.palette.bw6.sharepointrest.rs.client;

import com.tibco.palette.bw6.sharepointrest.rs.SPRestListsRS;
import com.tibco.palette.bw6.sharepointrest.rs.SPRestWebsRS;

/**
 * Hands out the REST services bound to a connection's web.
 */
public class RsFactory {
	private static final RsFactory instance = new RsFactory();

	private RsFactory() {
	}

	public static RsFactory getInstance() {
		return instance;
	}

	/** The web service of the connection's web; bGetSub is kept for the callers. */
	public SPRestWebsRS getSPWebsService(SPRestConnection connection, boolean bGetSub) {
		return new SPRestWebsRS(connection);
	}

	/** The lists service of the connection's web; bGetSub is kept for the callers. */
	public SPRestListsRS getSPListsService(SPRestConnection connection, boolean bGetSub) {
		return new SPRestListsRS(connection);
	}
}
