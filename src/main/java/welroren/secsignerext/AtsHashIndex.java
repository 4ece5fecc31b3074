/*
 * Holds an ATSHashIndexV3: a digest algorithm and three lists of hashes, for certificates,
 * revocation data and unsigned attribute values. It is either built from a Digest or read by parse
 * from a decoded SEQUENCE, and toAsn1 writes it back as a SEQUENCE of octet-string sequences. The
 * hash arrays are stored as passed, not copied.
 */
package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;

/**
 * An ATSHashIndexV3 (ETSI EN 319 122-1): the hashes of the certificates, the revocation information
 * and each unsigned attribute value that an archive time-stamp covers.
 */
public class AtsHashIndex extends Asn1Object {

  private final AlgorithmIdentifier digestAlgorithm;
  private final byte[][] certificateHashes;
  private final byte[][] revocationHashes;
  private final byte[][] attributeHashes;

  /**
   * @param digest the digest the hashes were made with
   */
  public AtsHashIndex(Digest digest, byte[][] certificateHashes, byte[][] revocationHashes, byte[][] attributeHashes) {
    this(new AlgorithmIdentifier(digest.getAlgorithmOid(), null), certificateHashes, revocationHashes, attributeHashes);
  }

  private AtsHashIndex(AlgorithmIdentifier digestAlgorithm, byte[][] certificateHashes, byte[][] revocationHashes,
      byte[][] attributeHashes) {
    super(null);
    this.digestAlgorithm = digestAlgorithm;
    this.certificateHashes = certificateHashes;
    this.revocationHashes = revocationHashes;
    this.attributeHashes = attributeHashes;
  }

  static AtsHashIndex parse(ASN1Encodable value) {
    ASN1Sequence sequence = ASN1Sequence.getInstance(value);
    // The three hash lists always come last, so a SEQUENCE of 3 elements gives i = 0, meaning the
    // algorithm was left out and SHA-256 is assumed, while 4 elements give i = 1 with the
    // algorithm first.
    int i = sequence.size() - 3;
    AlgorithmIdentifier algorithm = i == 0
        ? new AlgorithmIdentifier(CryptoParams.of(NISTObjectIdentifiers.id_sha256), null)
        : AlgorithmIdentifier.of(org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(sequence.getObjectAt(0)));
    // The lists are read in order from i: certificates, then revocation data, then attribute
    // values.
    return new AtsHashIndex(algorithm, hashes(sequence.getObjectAt(i)), hashes(sequence.getObjectAt(i + 1)),
        hashes(sequence.getObjectAt(i + 2)));
  }

  /**
   * Each element is taken as an OCTET STRING, and anything else makes getInstance fail; an empty
   * SEQUENCE gives an empty array.
   */
  private static byte[][] hashes(ASN1Encodable value) {
    ASN1Sequence sequence = ASN1Sequence.getInstance(value);
    byte[][] hashes = new byte[sequence.size()][];
    for (int i = 0; i < hashes.length; i++) {
      hashes[i] = ASN1OctetString.getInstance(sequence.getObjectAt(i)).getOctets();
    }
    return hashes;
  }

  public AlgorithmIdentifier getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public byte[][] getCertificateHashes() {
    return certificateHashes;
  }

  public byte[][] getRevocationHashes() {
    return revocationHashes;
  }

  public byte[][] getAttributeHashes() {
    return attributeHashes;
  }

  /** True: each value of an unsigned attribute is hashed on its own (as version 3 does). */
  public boolean hashesEachValue() {
    // Fixed at true, since nothing in this class records a version.
    return true;
  }

  @Override
  public ASN1Encodable toAsn1() {
    ASN1EncodableVector index = new ASN1EncodableVector();
    // DER leaves out the default SHA-256
    if (!digestAlgorithm.getOid().getOid().equals(NISTObjectIdentifiers.id_sha256)) {
      // An index made with SHA-256 therefore encodes as three sequences only, which parse reads
      // back with i = 0 and the same default.
      index.add(digestAlgorithm.toAsn1());
    }
    // This order of the three lists must match the order parse reads after the optional algorithm.
    for (byte[][] hashes : new byte[][][] {certificateHashes, revocationHashes, attributeHashes}) {
      ASN1EncodableVector octets = new ASN1EncodableVector();
      for (byte[] hash : hashes) {
        octets.add(new DEROctetString(hash));
      }
      index.add(new DERSequence(octets));
    }
    return new DERSequence(index);
  }
}
