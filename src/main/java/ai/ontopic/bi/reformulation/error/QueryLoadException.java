/*
 * Checked exception whose cause and message constructors are both private.
 */
package ai.ontopic.bi.reformulation.error;

public final class QueryLoadException extends Exception {

    private QueryLoadException(Exception cause) {
        super(cause);
    }

    private QueryLoadException(String message) {
        super(message);
    }
}
