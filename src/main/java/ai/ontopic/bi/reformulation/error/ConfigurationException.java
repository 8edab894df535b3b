/*
 * Checked exception carrying only a message; reformulate and createQueryExecution declare it.
 */
package ai.ontopic.bi.reformulation.error;

public final class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }
}
