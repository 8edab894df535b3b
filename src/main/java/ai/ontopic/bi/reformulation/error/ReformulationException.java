/*
 * Checked exception; its message constructor is public and its cause constructor private.
 */
package ai.ontopic.bi.reformulation.error;

public final class ReformulationException extends Exception {

    private ReformulationException(Exception cause) {
        super(cause);
    }

    public ReformulationException(String message) {
        super(message);
    }
}
