/*
 * Closeable cursor over a prepared query: hasNext advances, getString reads a column, and
 * getSignature gives the column layout.
 */
package ai.ontopic.bi.reformulation.api;

import ai.ontopic.bi.reformulation.error.UnsupportedQueryException;

public interface QueryStatement extends AutoCloseable {

    QuerySignature getSignature();

    boolean hasNext() throws UnsupportedQueryException;

    @Override
    void close() throws UnsupportedQueryException;

    String getString(int index) throws UnsupportedQueryException;
}
