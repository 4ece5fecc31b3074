/*
 * Delegates to the shared P384 curve, whose JDK EC generator draws each pair from the caller's
 * random source.
 */
package welroren.secsignerext;

import java.security.GeneralSecurityException;

/**
 * Generates secp384r1 key pairs.
 */
public class EcP384KeyPairGenerator {

  public EcKeyPair generateKeyPair(RandomSource random) throws GeneralSecurityException {
    return EcCurve.P384.generateKeyPair(random);
  }
}
