/*
 * Holds an algorithm's object identifier and optional parameters, and converts them to and from
 * Bouncy Castle's AlgorithmIdentifier. Equality and hash code compare that rebuilt Bouncy Castle
 * form, so two instances match when their identifier and parameters are equal.
 */
package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * An algorithm identifier: the algorithm's object identifier and its parameters (null: none).
 */
public class AlgorithmIdentifier extends Asn1Object {

  private final CryptoParams oid;
  private final Asn1Object parameters;

  public AlgorithmIdentifier(CryptoParams oid, Asn1Object parameters) {
    // The base object gets no value, since toAsn1 is overridden to build the encoding from the
    // fields.
    super(null);
    this.oid = oid;
    this.parameters = parameters;
  }

  static AlgorithmIdentifier of(org.bouncycastle.asn1.x509.AlgorithmIdentifier id) {
    // Absent parameters stay null, so toAsn1 leaves them out again.
    return new AlgorithmIdentifier(CryptoParams.of(id.getAlgorithm()),
        id.getParameters() == null ? null : new Asn1Object(id.getParameters()));
  }

  public CryptoParams getOid() {
    return oid;
  }

  public byte[] getOidBytes() {
    return oid.getBytes();
  }

  /** A new digest of this (digest) algorithm. */
  public Digest createDigest() {
    return new JdkDigest(oid.toString(), null);
  }

  @Override
  public ASN1Encodable toAsn1() {
    return new org.bouncycastle.asn1.x509.AlgorithmIdentifier(oid.getOid(),
        parameters == null ? null : parameters.toAsn1());
  }

  @Override
  public boolean equals(Object o) {
    // Both sides are rebuilt by toAsn1, which hashCode also uses, keeping equals and hashCode
    // consistent.
    return o instanceof AlgorithmIdentifier && toAsn1().equals(((AlgorithmIdentifier) o).toAsn1());
  }

  @Override
  public int hashCode() {
    return toAsn1().hashCode();
  }
}
