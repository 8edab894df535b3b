/*
 * Subclass of BaseReformulationException whose cause and message constructors are both private.
 */
package ai.ontopic.bi.reformulation.error;

public final class SqlGenerationException extends BaseReformulationException {

    private SqlGenerationException(Exception cause) {
        super(cause);
    }

    private SqlGenerationException(String message) {
        super(message);
    }
}
