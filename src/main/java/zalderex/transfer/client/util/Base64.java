/*
 * Converts text to and from MIME Base64 of its UTF-8 bytes. Encoding breaks lines every 76
 * characters, and decoding ignores line breaks.
 */
package zalderex.transfer.client.util;

import java.nio.charset.StandardCharsets;

/**
 * <p>Base64 of UTF-8 text, for the bracketed parameter values of Conf.</p>
 */
public class Base64 {

  public String decode(String value) {
    return new String(java.util.Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
  }

  public String encodeBase64(String value) {
    return java.util.Base64.getMimeEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
  }
}
