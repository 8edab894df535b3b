package ai.ontopic.server.exceptions;

public class Http404Exception extends Exception {

  /**
   * This form leaves the message null, unlike the String form.
   */
  public Http404Exception() {
      super();
  }

  public Http404Exception(String message) {
    super(message);
  }
}
