// The host's runner: plays the engine for one activity run or for the event source.
package host;

import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.genxdm.ProcessingContext;
import org.genxdm.dom.DomProcessingContext;
import org.genxdm.xs.components.ElementDefinition;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.tibco.bw.palette.sharepointrest.runtime.HTTPNotificationListenerEventSource;
import com.tibco.bw.runtime.ActivityContext;
import com.tibco.bw.runtime.ActivityFault;
import com.tibco.bw.runtime.ActivityLifecycleFault;
import com.tibco.bw.runtime.ActivityLogger;
import com.tibco.bw.runtime.AsyncActivity;
import com.tibco.bw.runtime.AsyncActivityCompletionNotifier;
import com.tibco.bw.runtime.AsyncActivityController;
import com.tibco.bw.runtime.EventContext;
import com.tibco.bw.runtime.EventSource;
import com.tibco.bw.runtime.EventSourceContext;
import com.tibco.bw.runtime.ProcessContext;
import com.tibco.bw.runtime.annotation.Property;
import com.tibco.bw.runtime.util.XMLUtils;
import com.tibco.bw.sharedresource.http.inbound.api.HttpConnector;
import com.tibco.neo.localized.BundleMessage;

/**
 * Does what the engine does for one activity run or for the event source, and no more.
 * <pre>
 * host.Runner run CONFIG INPUT [INPUT...]
 *                                runs the activity on each input in turn, as the engine runs one
 *                                activity instance for several jobs, and prints each output, or
 *                                the first fault and exits 1
 * host.Runner listen CONFIG      prints each event until stopped
 * </pre>
 * CONFIG is a properties file: activity (class name in the runtime package), name,
 * config.Prop (activity configuration), connection.Prop (shared connection), system.key
 * (system property), http.host and http.port (listen).
 */
public class Runner {
	private static final String PACKAGE = "com.tibco.bw.palette.sharepointrest.runtime.";
	private static final String NAMESPACE = "urn:sharepointrest:";
	private static final String MODULE = "sharepointrest";

	public static void main(String[] args) throws Exception {
		boolean run = args.length >= 3 && "run".equals(args[0]);
		if (!run && !(args.length == 2 && "listen".equals(args[0]))) {
			System.err.println("usage: host.Runner run CONFIG INPUT [INPUT...] | host.Runner listen CONFIG");
			System.exit(2);
		}
		Properties config = new Properties();
		try (Reader reader = Files.newBufferedReader(Path.of(args[1]))) {
			config.load(reader);
		}
		try {
			if (run) {
				try (Session session = open(config)) {
					for (int i = 2; i < args.length; i++) {
						System.out.println(session.run(Files.readString(Path.of(args[i]))));
					}
				}
			} else {
				Listening listening = listen(config, System.out::println);
				Runtime.getRuntime().addShutdownHook(new Thread(listening::stop));
				Thread.currentThread().join();
			}
		} catch (ActivityFault | ActivityLifecycleFault | TimeoutException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Runs the configured activity once on the input and returns its output XML. Faults are
	 * thrown as they are; a run that does not finish within its wait time is cancelled and ends
	 * in a TimeoutException.
	 */
	public static String run(Properties config, String inputXml) throws Exception {
		try (Session session = open(config)) {
			return session.run(inputXml);
		}
	}

	/**
	 * Creates the configured activity, sets its properties and calls init(); the session runs it
	 * on any number of inputs and destroys it when closed.
	 */
	@SuppressWarnings("unchecked")
	public static Session open(Properties config) throws Exception {
		setSystemProperties(config);
		String type = config.getProperty("activity");
		AsyncActivity<Node> activity = (AsyncActivity<Node>) Class.forName(PACKAGE + type).getConstructor().newInstance();
		String name = config.getProperty("name", type);
		ElementDefinition outputType = outputType("ActivityOutput", NAMESPACE + type);
		setProperties(activity, config, null);
		activity.setActivityContext(new ActivityContext<Node>() {
			public String getActivityName() {
				return name;
			}

			public String getModuleName() {
				return MODULE;
			}

			public ClassLoader getClassLoader() {
				return activity.getClass().getClassLoader();
			}

			public ElementDefinition getActivityOutputType() {
				return outputType;
			}
		});
		activity.setActivityLogger(new ConsoleLogger(name));
		try {
			activity.init();
		} catch (RuntimeException e) {
			activity.destroy();
			throw e;
		}
		return new Session(activity, name);
	}

	/**
	 * One initialised activity instance, run by the engine for one job after another.
	 */
	public static final class Session implements AutoCloseable {
		private final AsyncActivity<Node> activity;
		private final String name;

		private Session(AsyncActivity<Node> activity, String name) {
			this.activity = activity;
			this.name = name;
		}

		public AsyncActivity<Node> getActivity() {
			return activity;
		}

		/**
		 * One job: execute(), the wait for the notifier, postExecute(); returns the output XML.
		 */
		public String run(String inputXml) throws Exception {
			DomProcessingContext xml = new DomProcessingContext();
			Node input = xml.getModel().getFirstChildElement(
					xml.newDocumentHandler().parse(new InputSource(new StringReader(inputXml)), null));
			Execution execution = new Execution(xml);
			activity.execute(input, execution, execution);
			Serializable message;
			try {
				message = execution.outcome.get(execution.waitTime, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				activity.cancel(execution);
				throw new TimeoutException(name + " did not finish within " + execution.waitTime + " ms");
			}
			return XMLUtils.serializeNode(activity.postExecute(message, execution), xml);
		}

		public void close() {
			activity.destroy();
		}
	}

	/**
	 * Starts the event source on an HTTP connector and hands each event's XML to onEvent.
	 */
	public static Listening listen(Properties config, Consumer<String> onEvent) throws Exception {
		setSystemProperties(config);
		String type = HTTPNotificationListenerEventSource.class.getSimpleName();
		HTTPNotificationListenerEventSource<Node> source = new HTTPNotificationListenerEventSource<Node>();
		JettyHttpConnector connector = new JettyHttpConnector(config.getProperty("http.host", "127.0.0.1"),
				Integer.parseInt(config.getProperty("http.port", "8088").trim()));
		String name = config.getProperty("name", type);
		ElementDefinition outputType = outputType("EventOutput", NAMESPACE + type);
		DomProcessingContext xml = new DomProcessingContext();
		setProperties(source, config, connector);
		source.setEventSourceContext(new EventSourceContext<Node>() {
			public String getEventSourceName() {
				return name;
			}

			public ClassLoader getClassLoader() {
				return source.getClass().getClassLoader();
			}

			public ProcessingContext<Node> getXMLProcessingContext() {
				return xml;
			}

			public ElementDefinition getEventSourceOutputType() {
				return outputType;
			}

			public void newEvent(Node data, EventContext<Node> context) {
				onEvent.accept(XMLUtils.serializeNode(data, xml));
			}
		});
		source.setActivityLogger(new ConsoleLogger(name));
		source.init(EventSource.EventSourceKind.PROCESS_STARTER);
		source.start();
		return new Listening(source, connector);
	}

	/**
	 * A started event source.
	 */
	public static final class Listening {
		private final EventSource<Node> source;
		private final HttpConnector connector;

		private Listening(EventSource<Node> source, HttpConnector connector) {
			this.source = source;
			this.connector = connector;
		}

		/**
		 * Returns the port the connector is bound to.
		 */
		public int getPort() {
			return (Integer) connector.getConfiguration().get("port");
		}

		public void stop() {
			source.stop();
			source.destroy();
		}
	}

	private static void setSystemProperties(Properties config) {
		for (String key : config.stringPropertyNames()) {
			if (key.startsWith("system.")) {
				System.setProperty(key.substring("system.".length()), config.getProperty(key));
			}
		}
	}

	/**
	 * Sets the public @Property fields: the unnamed one to the configuration bean, sharedConnection
	 * to the connection bean (when CONFIG has connection keys), httpConnection to the connector.
	 */
	private static void setProperties(Object target, Properties config, HttpConnector connector) throws Exception {
		for (Field field : target.getClass().getFields()) {
			Property property = field.getAnnotation(Property.class);
			if (property == null) {
				continue;
			}
			if (property.name().isEmpty()) {
				field.set(target, bean(field.getType(), config, "config."));
			} else if ("sharedConnection".equals(property.name())
					&& config.stringPropertyNames().stream().anyMatch(key -> key.startsWith("connection."))) {
				field.set(target, bean(field.getType(), config, "connection."));
			} else if ("httpConnection".equals(property.name())) {
				field.set(target, connector);
			}
		}
	}

	/**
	 * Creates a bean and calls setProp(value) for each prefix + Prop key; the value is converted
	 * to the setter's int or boolean parameter.
	 */
	private static Object bean(Class<?> type, Properties config, String prefix) throws Exception {
		Object bean = type.getConstructor().newInstance();
		for (String key : config.stringPropertyNames()) {
			if (!key.startsWith(prefix)) {
				continue;
			}
			String property = key.substring(prefix.length());
			String value = config.getProperty(key);
			Method setter = null;
			for (Method method : type.getMethods()) {
				if (method.getName().equalsIgnoreCase("set" + property) && method.getParameterCount() == 1) {
					setter = method;
				}
			}
			if (setter == null) {
				throw new IllegalArgumentException(type.getSimpleName() + " has no property " + property);
			}
			Class<?> parameter = setter.getParameterTypes()[0];
			setter.invoke(bean, parameter == int.class ? Integer.valueOf(value.trim())
					: parameter == boolean.class ? Boolean.valueOf(value.trim()) : value);
		}
		return bean;
	}

	private static ElementDefinition outputType(String localName, String namespace) {
		return new ElementDefinition() {
			public String getLocalName() {
				return localName;
			}

			public String getTargetNamespace() {
				return namespace;
			}
		};
	}

	/**
	 * One execution: its process context, its controller and the notifier that ends it.
	 */
	private static class Execution implements ProcessContext<Node>, AsyncActivityController, AsyncActivityCompletionNotifier {
		private final String id = UUID.randomUUID().toString();
		private final ProcessingContext<Node> xml;
		private final CompletableFuture<Serializable> outcome = new CompletableFuture<Serializable>();
		private long waitTime;

		Execution(ProcessingContext<Node> xml) {
			this.xml = xml;
		}

		public String getActivityExecutionId() {
			return id;
		}

		public ProcessingContext<Node> getXMLProcessingContext() {
			return xml;
		}

		public AsyncActivityCompletionNotifier setPending(long waitTime) {
			this.waitTime = waitTime;
			return this;
		}

		public void setReady(Serializable message) {
			outcome.complete(message);
		}
	}

	/**
	 * Logs to standard error; trace and debug only with -Dhost.debug=true.
	 */
	private static class ConsoleLogger implements ActivityLogger {
		private final String name;
		private final boolean debug = Boolean.getBoolean("host.debug");

		ConsoleLogger(String name) {
			this.name = name;
		}

		public boolean isTraceEnabled() {
			return debug;
		}

		public boolean isDebugEnabled() {
			return debug;
		}

		public boolean isInfoEnabled() {
			return true;
		}

		public boolean isWarnEnabled() {
			return true;
		}

		public boolean isErrorEnabled() {
			return true;
		}

		public void trace(String message) {
			if (debug) {
				print("TRACE", message);
			}
		}

		public void trace(BundleMessage message, Object... params) {
			if (debug) {
				print("TRACE", message.format(params));
			}
		}

		public void debug(BundleMessage message, Object... params) {
			if (debug) {
				print("DEBUG", message.format(params));
			}
		}

		public void info(BundleMessage message, Object... params) {
			print("INFO", message.format(params));
		}

		public void warn(BundleMessage message, Object... params) {
			print("WARN", message.format(params));
		}

		public void error(BundleMessage message, Object... params) {
			print("ERROR", message.format(params));
		}

		private void print(String level, String text) {
			System.err.println(level + " [" + name + "] " + text);
		}
	}
}
