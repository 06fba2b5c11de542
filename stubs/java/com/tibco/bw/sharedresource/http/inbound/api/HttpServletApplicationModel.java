// Stand-in for the engine's API: a servlet application to deploy on an HTTP connector.
package com.tibco.bw.sharedresource.http.inbound.api;

import java.util.Map;

import javax.servlet.Servlet;

/**
 * The servlet, the path it is served at (below the context path, "/" when null) and its init
 * parameters.
 */
public class HttpServletApplicationModel {
	private String connectorName;
	private String context;
	private String pathSpec;
	private Map<String, String> initParams;
	private Servlet servlet;

	public void setConnectorName(String connectorName) {
		this.connectorName = connectorName;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getPathSpec() {
		return pathSpec;
	}

	public void setPathSpec(String pathSpec) {
		this.pathSpec = pathSpec;
	}

	public Map<String, String> getInitParams() {
		return initParams;
	}

	public void setInitParams(Map<String, String> initParams) {
		this.initParams = initParams;
	}

	public Servlet getServlet() {
		return servlet;
	}

	public void setServlet(Servlet servlet) {
		this.servlet = servlet;
	}
}
