/*
 * Carries a caller's message for features that Spring answers with HTTP 501 Not Implemented.
 */
package ai.ontopic.server.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_IMPLEMENTED)
public class Http501Exception extends Exception {

  public Http501Exception(String message) {
    super(message);
  }
}
