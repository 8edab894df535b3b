/*
 * Unchecked exception whose message and cause constructors are both private.
 */
package ai.ontopic.bi.reformulation.error;

public final class InternalReformulationException extends RuntimeException {

    private InternalReformulationException(String message) {
        super(message);
    }

    private InternalReformulationException(Exception cause) {
        super(cause);
    }
}
