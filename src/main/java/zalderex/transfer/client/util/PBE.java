/*
 * Encrypts and decrypts bytes with a key derived from a pass phrase, using the named algorithm
 * with a constant salt and iteration count. The same pass and input therefore give the same output
 * in every run, so text enciphered in one run can be deciphered in another. decipherHexString is
 * the lenient form for hex text.
 */
package zalderex.transfer.client.util;

import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Password-based encryption of preferences and braced parameter values.</p>
 */
public class PBE {

  // logging
  private static final Log log = LogFactory.getLog(PBE.class);

  public static final String ALGORITHM = "PBEWithMD5AndDES";

  private static final byte[] SALT = new byte[] {(byte) 0x5a, (byte) 0x61, (byte) 0x6c,
    (byte) 0x64, (byte) 0x65, (byte) 0x52, (byte) 0x65, (byte) 0x78};

  private static final int ITERATIONS = 20;

  private Conf conf = null;

  public PBE(Conf conf) {
    this.conf = conf;
  }

  public byte[] cipher(String pass, byte[] b, int off, int len) throws GeneralSecurityException {
    return doFinal(Cipher.ENCRYPT_MODE, pass, b, off, len);
  }

  public byte[] decipher(String pass, byte[] b, int off, int len) throws GeneralSecurityException {
    return doFinal(Cipher.DECRYPT_MODE, pass, b, off, len);
  }

  /**
   * Deciphers hex ciphertext with the pbe.password resource; null when it cannot be deciphered.
   */
  public String decipherHexString(String hex) {
    String value = null;
    try {
      byte[] b = HexFormat.of().parseHex(hex);
      value = new String(decipher(null, b, 0, b.length), "UTF-8");
    } catch (Exception e) {
      log.error(e);
    }
    return value;
  }

  private byte[] doFinal(int mode, String pass, byte[] b, int off, int len)
    throws GeneralSecurityException {
    // A null pass means the pbe.password resource of the Conf.
    if (pass == null) {
      pass = conf.getResource("pbe.password");
    }
    // The Cipher and the key factory must name the same algorithm. Each call builds its own Cipher
    // and key, so calls share no cipher state.
    Cipher cipher = Cipher.getInstance(ALGORITHM);
    cipher.init(mode, SecretKeyFactory.getInstance(ALGORITHM).generateSecret(
      new PBEKeySpec(pass.toCharArray())), new PBEParameterSpec(SALT, ITERATIONS));
    return cipher.doFinal(b, off, len);
  }
}
