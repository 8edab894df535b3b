package ai.ontopic.server.exceptions;

/**
 * Used to represent bad request, invalid parameters and other cases
 */
public class Http400Exception extends Exception {

  /**
   * The message is the only detail carried; no cause is kept.
   */
  public Http400Exception(String message) {
    super(message);
  }
}
