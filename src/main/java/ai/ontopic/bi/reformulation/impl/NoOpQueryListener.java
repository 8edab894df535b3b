/*
 * A callback for reformulation events that ignores every event, because each method has an empty
 * body. Passing it where a ReformulationCallback is required therefore turns off progress, message
 * and error reporting. Guice builds it through the injectable no-argument constructor and, because
 * it is marked Singleton, shares one instance per injector.
 */
package ai.ontopic.bi.reformulation.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.spec.ontology.InconsistentOntologyException;

import java.util.List;

import ai.ontopic.bi.reformulation.api.ReformulationCallback;

@Singleton
public class NoOpQueryListener implements ReformulationCallback {

	@Inject
	public NoOpQueryListener() { }

	@Override
	public final void onSuccess(IQ reformulation, boolean isCached) {
	}

	@Override
	public final void onCompleted() {
	}

	@Override
	public final void onProgress(long size) {
	}

	@Override
	public final void onError(Exception error) {
	}

	@Override
	public final void onWarning(Exception error) {
	}

	@Override
	public final void onFailure(Exception error) {
	}

	@Override
	public final void onInconsistency(InconsistentOntologyException exception) {
	}

	@Override
	public final void onMessage(String message) {
	}

	@Override
	public final void onMessages(List<String> messages) {
	}

	@Override
	public final void onCancel() {
	}

	@Override
	public final void onQuery(IQ expression) {
	}

}
