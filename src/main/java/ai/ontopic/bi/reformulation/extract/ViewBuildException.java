/*
 * Unchecked error for queries that cannot become views; only this package constructs it.
 */
package ai.ontopic.bi.reformulation.extract;

public final class ViewBuildException extends RuntimeException {

    protected ViewBuildException(String message) {
        super(message);
    }
}
