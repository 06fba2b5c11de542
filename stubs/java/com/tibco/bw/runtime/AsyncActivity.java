// Stand-in for the engine's API: base of activities that finish their work on another thread.
package com.tibco.bw.runtime;

import java.io.Serializable;

/**
 * The engine sets the context and logger, calls init(), then execute() per run; execute() asks
 * the controller to wait, and what the notifier receives goes to postExecute().
 */
public abstract class AsyncActivity<N> {
	protected ActivityContext<N> activityContext;
	protected ActivityLogger activityLogger;

	public void setActivityContext(ActivityContext<N> activityContext) {
		this.activityContext = activityContext;
	}

	public void setActivityLogger(ActivityLogger activityLogger) {
		this.activityLogger = activityLogger;
	}

	protected ActivityContext<N> getActivityContext() {
		return activityContext;
	}

	/**
	 * Called once before the first run; there is nothing to set up here.
	 */
	public void init() throws ActivityLifecycleFault {
	}

	public abstract void execute(N input, ProcessContext<N> processContext, AsyncActivityController controller)
			throws ActivityFault;

	/**
	 * Turns the message given to the notifier into the output.
	 */
	public abstract N postExecute(Serializable message, ProcessContext<N> processContext) throws ActivityFault;

	/**
	 * Called when a pending execution is given up.
	 */
	public abstract void cancel(ProcessContext<N> processContext);

	public abstract void destroy();
}
