/*
 * Signals refused access; Spring answers with HTTP 403 Forbidden and a fixed message.
 */
package ai.ontopic.server.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
public class Http403Exception extends Exception {

  public Http403Exception() {
    super("Access forbidden");
  }
}
