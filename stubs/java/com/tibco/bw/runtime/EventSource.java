// Stand-in for the engine's API: base of event sources that start processes.
package com.tibco.bw.runtime;

/**
 * The engine sets the context and logger, calls init() and start(), takes events through the
 * context, and calls stop() and destroy() at the end.
 */
public abstract class EventSource<N> {
	protected EventSourceContext<N> eventSourceContext;
	protected ActivityLogger activityLogger;

	/**
	 * How the engine uses the event source.
	 */
	public enum EventSourceKind {
		/** Each event starts a new process. */
		PROCESS_STARTER
	}

	public void setEventSourceContext(EventSourceContext<N> eventSourceContext) {
		this.eventSourceContext = eventSourceContext;
	}

	public void setActivityLogger(ActivityLogger activityLogger) {
		this.activityLogger = activityLogger;
	}

	public EventSourceContext<N> getEventSourceContext() {
		return eventSourceContext;
	}

	protected ActivityLogger getActivityLogger() {
		return activityLogger;
	}

	public abstract void init(EventSourceKind kind) throws ActivityLifecycleFault;

	public abstract void start() throws ActivityLifecycleFault;

	public abstract void stop();

	public abstract boolean isStarted();

	public abstract void destroy();
}
