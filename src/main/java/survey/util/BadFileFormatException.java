/*
 * An IOException subtype that signals a badly formatted file, optionally carrying a message.
 */
package survey.util;

import java.io.IOException;

public class BadFileFormatException extends IOException {

  public BadFileFormatException() {
    super();
  }

  public BadFileFormatException(String str) {
    super(str);
  }
}
