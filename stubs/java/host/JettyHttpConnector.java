// The host's HTTP connector: the engine's connector API over embedded Jetty.
package host;

import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.tibco.bw.sharedresource.http.inbound.api.HttpConnector;
import com.tibco.bw.sharedresource.http.inbound.api.HttpServletApplicationModel;

/**
 * Serves one servlet application on a host and port; port 0 takes a free port.
 */
public class JettyHttpConnector implements HttpConnector {
	private final String host;
	private final int port;
	private Server server;
	private ServerConnector connector;

	public JettyHttpConnector(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Starts a server that serves the application's servlet at "/" + its path spec.
	 */
	@Override
	public synchronized void deployServletApplication(HttpServletApplicationModel application) throws Exception {
		if (server != null) {
			throw new IllegalStateException("An application is already deployed on " + host + ":" + getConfiguration().get("port"));
		}
		Server newServer = new Server();
		ServerConnector newConnector = new ServerConnector(newServer);
		newConnector.setHost(host);
		newConnector.setPort(port);
		newServer.addConnector(newConnector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath(application.getContext() == null ? "/" : application.getContext());
		ServletHolder holder = new ServletHolder(application.getServlet());
		if (application.getInitParams() != null) {
			holder.setInitParameters(application.getInitParams());
		}
		context.addServlet(holder, "/" + application.getPathSpec());
		newServer.setHandler(context);
		try {
			newServer.start();
		} catch (Exception e) {
			// a failed start (such as a port in use) leaves no threads behind
			newServer.stop();
			throw e;
		}
		server = newServer;
		connector = newConnector;
	}

	@Override
	public synchronized void undeployServletApplication(HttpServletApplicationModel application) throws Exception {
		if (server != null) {
			server.stop();
			server = null;
			connector = null;
		}
	}

	/**
	 * Returns "host" and "port"; the port is the bound one while an application is deployed.
	 */
	@Override
	public synchronized Dictionary<String, ?> getConfiguration() {
		Hashtable<String, Object> configuration = new Hashtable<String, Object>();
		configuration.put("host", host);
		configuration.put("port", connector != null ? connector.getLocalPort() : port);
		return configuration;
	}
}
