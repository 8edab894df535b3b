/*
 * Signals that a login is needed; Spring answers with HTTP 401 and a fixed message.
 */
package ai.ontopic.server.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNAUTHORIZED)
public class Http401Exception extends Exception {

  public Http401Exception() {
    super("Authentication is required");
  }
}
