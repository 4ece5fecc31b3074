package welroren.secsignersigg;

import welroren.secsignerext.EcCurve;
import welroren.secsignerext.EcdsaVerifier;
import welroren.secsignerext.ParsedCertificate;

/**
 * Verifies ECDSA signatures over a hash that the caller computed: an {@link EcdsaVerifier} on the
 * curve given by its name.
 */
public class EcSignatureVerifier extends EcdsaVerifier {

  /** @param curveName the curve of the keys, as {@link ECPoint#getCurveName()} names it */
  public EcSignatureVerifier(String curveName) {
    super(EcCurve.named(curveName));
  }

  /**
   * @param signature the DER encoded ECDSA signature
   * @param hash the hash of the signed data
   * @param publicKey the signer's key on this verifier's curve
   */
  public boolean verify(byte[] signature, byte[] hash, ECPoint publicKey) {
    return verify(new ParsedCertificate(signature), hash, publicKey);
  }
}
