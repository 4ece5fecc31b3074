package welroren.secsignerext;

import java.security.GeneralSecurityException;
import java.security.Signature;

/**
 * Checks ECDSA signatures of a hash value on one curve (JDK "NONEwithECDSA").
 */
public class EcdsaVerifier {

  private final EcCurve curve;

  public EcdsaVerifier(EcCurve curve) {
    this.curve = curve;
  }

  /**
   * @param signature the DER signature (SEQUENCE of r and s)
   * @param hash the signed hash value
   * @param publicKey the signer's public point
   * @return true if the signature is valid
   */
  public boolean verify(ParsedCertificate signature, byte[] hash, EcPoint publicKey) {
    try {
      Signature verifier = Signature.getInstance("NONEwithECDSA");
      verifier.initVerify(curve.toPublicKey(publicKey));
      verifier.update(hash);
      return verifier.verify(signature.getEncoded());
    } catch (GeneralSecurityException e) {
      Log.debug("ECDSA signature check failed: " + e.getMessage());
      return false;
    }
  }
}
