package welroren.secsignersigg;

import java.security.GeneralSecurityException;
import java.security.Signature;

import welroren.secsignerext.Log;

/**
 * Verifies ECDSA signatures over a hash that the caller computed.
 */
public class EcSignatureVerifier {

  private final String curveName;

  /** @param curveName the curve of the keys, as {@link ECPoint#getCurveName()} names it */
  public EcSignatureVerifier(String curveName) {
    this.curveName = curveName;
  }

  /**
   * @param signature the DER encoded ECDSA signature
   * @param hash the hash of the signed data
   * @param publicKey the signer's key on this verifier's curve
   */
  public boolean verify(byte[] signature, byte[] hash, ECPoint publicKey) {
    try {
      Signature verifier = Signature.getInstance("NONEwithECDSA");
      verifier.initVerify(new ECPoint(publicKey.getX(), publicKey.getY(), curveName).toPublicKey());
      verifier.update(hash);
      return verifier.verify(signature);
    } catch (GeneralSecurityException e) {
      Log.error("Can't verify the ECDSA signature: " + e.getMessage());
      return false;
    }
  }
}
