package ai.ontopic.server.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Used to represent bad request, invalid parameters and other cases
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class Http400Exception extends Exception {

  /**
   * The message is the only detail carried; no cause is kept.
   */
  public Http400Exception(String message) {
    super(message);
  }
}
