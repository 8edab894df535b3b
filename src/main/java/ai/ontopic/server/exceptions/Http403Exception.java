package ai.ontopic.server.exceptions;

public class Http403Exception extends Exception {

  /**
   * The message is fixed, so every 403 reads the same.
   */
  public Http403Exception() {
    super("Access forbidden");
  }
}
