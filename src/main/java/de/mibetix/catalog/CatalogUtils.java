/*
 * Turns text into a fingerprint: its UTF-8 bytes are hashed with SHA-256 and the 32-byte digest is
 * Base64-encoded into a 44-character string. The catalog classes build their getHash values by
 * nesting calls to this.
 */
package de.mibetix.catalog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Base64;

public class CatalogUtils {

  public static byte[] hashSHA256(String key) throws SignatureException,
      NoSuchAlgorithmException, InvalidKeyException,
      UnsupportedEncodingException {
    MessageDigest d = MessageDigest.getInstance("SHA-256");
    return d.digest(key.getBytes("UTF-8"));
  }

  public static String getHash(String x) throws InvalidKeyException,
      SignatureException, NoSuchAlgorithmException,
      UnsupportedEncodingException {
    return Base64.getEncoder().encodeToString(CatalogUtils.hashSHA256(x));
  }

}
