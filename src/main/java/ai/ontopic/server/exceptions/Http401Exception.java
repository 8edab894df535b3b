package ai.ontopic.server.exceptions;

public class Http401Exception extends Exception {

  /**
   * The message is fixed, so every 401 reads the same.
   */
  public Http401Exception() {
    super("Authentication is required");
  }
}
