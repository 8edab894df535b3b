/*
 * Checked exception; its message constructor is public and its cause constructor private.
 */
package ai.ontopic.bi.reformulation.error;

public final class QueryParsingException extends Exception {

    private QueryParsingException(Exception cause) {
        super(cause);
    }

    public QueryParsingException(String message) {
        super(message);
    }
}
