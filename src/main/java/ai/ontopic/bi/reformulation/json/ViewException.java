/*
 * Unchecked exception reporting that a SPARQL view could not become a lens.
 */
package ai.ontopic.bi.reformulation.json;

public final class ViewException extends RuntimeException {

    protected ViewException(final String msg) {
        super(msg);
    }

}
