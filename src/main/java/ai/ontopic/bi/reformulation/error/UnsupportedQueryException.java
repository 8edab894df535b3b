/*
 * QueryException subtype declared by QueryStatement's cursor methods, built from a cause or a
 * message.
 */
package ai.ontopic.bi.reformulation.error;

public final class UnsupportedQueryException extends QueryException {

    public UnsupportedQueryException(Exception cause) {
        super(cause);
    }

    public UnsupportedQueryException(String message) {
        super(message);
    }
}
