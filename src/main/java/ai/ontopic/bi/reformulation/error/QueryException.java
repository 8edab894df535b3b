/*
 * Checked exception built from a cause or a message; UnsupportedQueryException extends it.
 */
package ai.ontopic.bi.reformulation.error;

public class QueryException extends Exception {

    public QueryException(Exception cause) {
        super(cause);
    }

    public QueryException(String message) {
        super(message);
    }
}
