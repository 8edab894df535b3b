package ai.ontopic.server.exceptions;

public class Http500Exception extends Exception {

  /**
   * The message is the only detail carried; no cause is kept.
   */
  public Http500Exception(String message) {
    super(message);
  }
}
