/*
 * Delegates to the shared P256 curve, whose JDK EC generator draws each pair from the caller's
 * random source.
 */
package welroren.secsignerext;

import java.security.GeneralSecurityException;

/**
 * Generates secp256r1 key pairs.
 */
public class EcP256KeyPairGenerator {

  public EcKeyPair generateKeyPair(RandomSource random) throws GeneralSecurityException {
    return EcCurve.P256.generateKeyPair(random);
  }
}
