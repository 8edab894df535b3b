/*
 * Immutable triple of portal, listener and action. execute runs the action on the calling thread.
 * Nothing here ties the listener to the action, so completing the listener is left to whoever
 * built the action.
 */
package ai.ontopic.bi.reformulation.session;

/**
 * An execution held back until the client syncs or flushes: the portal it runs and the listener
 * that reports its end.
 */
public final class DeferredExecution {
	private final Portal portal;
	private final ExecutionListener<?> listener;
	private final Runnable action;

	public DeferredExecution(Portal portal, ExecutionListener<?> listener, Runnable action) {
		this.portal = portal;
		this.listener = listener;
		this.action = action;
	}

	public Portal getPortal() {
		return portal;
	}

	public ExecutionListener<?> getListener() {
		return listener;
	}

	public void execute() {
		action.run();
	}
}
