/*
 * Reports a refused or failed transfer. The one-argument constructor leaves extMessage null; the
 * two-argument one adds a detail such as a file name, URL or server reply.
 */
package zalderex.transfer.client.core;

/**
 * <p>A failed transfer: the message is what Conf.getErrorMessage matches, the extMessage what it
 * shows beside it.</p>
 */
public class ClientException extends Exception {

  private String extMessage = null;

  public ClientException(String message) {
    super(message);
  }

  public ClientException(String message, String extMessage) {
    super(message);
    this.extMessage = extMessage;
  }

  public String getExtMessage() {
    return extMessage;
  }
}
