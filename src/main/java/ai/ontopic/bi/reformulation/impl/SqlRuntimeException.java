/*
 * Unchecked wrapper whose cause is the SQLException, recoverable through getCause.
 */
package ai.ontopic.bi.reformulation.impl;

import java.sql.SQLException;

/**
 * An SQL failure raised where no checked exception may be thrown.
 */
final class SqlRuntimeException extends RuntimeException {
    SqlRuntimeException(SQLException cause) {
        super(cause);
    }
}
