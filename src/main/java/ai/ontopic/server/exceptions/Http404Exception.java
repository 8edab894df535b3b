/*
 * Signals an absent resource; Spring answers with HTTP 404, with a caller's message or with none.
 */
package ai.ontopic.server.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class Http404Exception extends Exception {

  public Http404Exception() {
      super();
  }

  public Http404Exception(String message) {
    super(message);
  }
}
