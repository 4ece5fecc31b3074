package welroren.secsignersigg;

/**
 * The attestation types of WebAuthn that a verifier reports.
 */
public enum AttestationType {
  NONE, BASIC, SELF, ATTCA, AnonymizationCA
}
