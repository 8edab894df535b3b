/*
 * Checked base exception built either from a cause or from a message.
 */
package ai.ontopic.bi.reformulation.error;

public class BaseReformulationException extends Exception {

    public BaseReformulationException(Exception cause) {
        super(cause);
    }

    public BaseReformulationException(String message) {
        super(message);
    }
}
