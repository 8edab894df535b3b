/*
 * Unchecked exception with a message; QuerySignature rewraps it while resolving type names.
 */
package ai.ontopic.bi.reformulation.error;

public final class ReformulationRuntimeException extends RuntimeException {

    public ReformulationRuntimeException(String message) {
        super(message);
    }
}
