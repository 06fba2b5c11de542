// Stand-in for the engine's API: the HTTP connector shared resource.
package com.tibco.bw.sharedresource.http.inbound.api;

import java.util.Dictionary;

/**
 * Serves servlet applications over HTTP.
 */
public interface HttpConnector {

	void deployServletApplication(HttpServletApplicationModel application) throws Exception;

	void undeployServletApplication(HttpServletApplicationModel application) throws Exception;

	/**
	 * Returns the connector's settings, among them "host" (String) and "port" (Integer).
	 */
	Dictionary<String, ?> getConfiguration();
}
