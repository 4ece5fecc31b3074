package welroren.secsignerext;

/**
 * One signature of a sign request (TIFF: one per page): the hash the card signs (plain and as
 * DigestInfo), the SignedData with the new signer, the card's signature value and, once verified,
 * the encoded SignedData.
 */
public class SignRequestHash {

  private byte[] contentHash;
  private byte[] hash;
  private byte[] oidHash;
  private SignedDataAts signedDataBlock;
  private SignerInfoBlock signerInfo;
  private byte[] signatureValue;
  private byte[] encodedSignedData;

  /** The hash of the signed content (the document). */
  public byte[] getContentHash() {
    return contentHash;
  }

  public void setContentHash(byte[] contentHash) {
    this.contentHash = contentHash;
  }

  /** The hash the card signs. */
  public byte[] getHash() {
    return hash;
  }

  public void setHash(byte[] hash) {
    this.hash = hash;
  }

  /** The hash the card signs as DigestInfo. */
  public byte[] getOidHash() {
    return oidHash;
  }

  public void setOidHash(byte[] oidHash) {
    this.oidHash = oidHash;
  }

  public SignedDataAts getSignedDataBlock() {
    return signedDataBlock;
  }

  public void setSignedDataBlock(SignedDataAts signedDataBlock) {
    this.signedDataBlock = signedDataBlock;
  }

  public SignerInfoBlock getSignerInfo() {
    return signerInfo;
  }

  public void setSignerInfo(SignerInfoBlock signerInfo) {
    this.signerInfo = signerInfo;
  }

  /** Sets the card's signature value. */
  public void setSignedBytes(byte[] signature) {
    this.signatureValue = signature;
  }

  /** The card's signature value. */
  public byte[] getDocumentHash() {
    return signatureValue;
  }

  /** Sets the encoded SignedData with the verified signature. */
  public void setEncodedSignerInfo(byte[] encodedSignedData) {
    this.encodedSignedData = encodedSignedData;
  }

  /** The encoded SignedData with the verified signature. */
  public byte[] getSignedBytes() {
    return encodedSignedData;
  }
}
