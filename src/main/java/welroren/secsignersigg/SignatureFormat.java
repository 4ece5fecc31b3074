package welroren.secsignersigg;

/**
 * The signature formats of documents: PAdES for PDF, XAdES for XML, a detached CAdES signature for
 * others.
 */
public enum SignatureFormat {
  PADES, XADES, CADES_DETACHED
}
