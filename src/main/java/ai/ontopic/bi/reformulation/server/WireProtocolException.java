/*
 * Unchecked exception with no message, thrown when wire data fails a structural check such as a
 * negative count, a length beyond the readable bytes or an unknown format code.
 */
package ai.ontopic.bi.reformulation.server;

public final class WireProtocolException extends RuntimeException {

}
