package ai.ontopic.server.exceptions;

public class Http501Exception extends Exception {

  /**
   * The message is the only detail carried; no cause is kept.
   */
  public Http501Exception(String message) {
    super(message);
  }
}
