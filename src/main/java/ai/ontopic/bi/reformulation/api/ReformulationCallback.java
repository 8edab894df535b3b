package ai.ontopic.bi.reformulation.api;

import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.spec.ontology.InconsistentOntologyException;

import java.util.List;

/**
 * Handle callbacks from the reformulation layer.
 */
public interface ReformulationCallback {

    /**
     * The flag tells whether the reformulation came from the cache.
     */
    void onSuccess(IQ iq, boolean isCached);

    void onCompleted();

    void onProgress(long progress);

    void onError(Exception e);

    void onWarning(Exception e);

    void onFailure(Exception e);

    /**
     * Inconsistency gets its own callback, separate from onError and onFailure.
     */
    void onInconsistency(InconsistentOntologyException e);

    void onMessage(String msg);

    void onMessages(List<String> messages);

    void onCancel();

    void onQuery(IQ iq);

}
