/*
 * Carries a caller's message for failures that Spring answers with HTTP 500 Internal Server Error.
 */
package ai.ontopic.server.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class Http500Exception extends Exception {

  public Http500Exception(String message) {
    super(message);
  }
}
