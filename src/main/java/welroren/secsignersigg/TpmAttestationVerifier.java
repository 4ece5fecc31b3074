/*
 * Checks a TPM-format attestation statement. It compares pubArea's key with the credential key in
 * the authenticator data, checks that certInfo names the hashed pubArea, and checks that extraData
 * hashes authenticatorData plus clientDataHash. It then applies the attestation certificate's
 * profile rules, verifies the signature over certInfo, and checks validity dates and issuer links
 * along the x5c chain. Any failed check throws IllegalArgumentException. Only full success returns
 * the AttestationResult with verified set and with the certificates and manufacturer filled in.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import welroren.secsignerext.*;

public class TpmAttestationVerifier extends AttestationStatementVerifier {

  public TpmAttestationVerifier() {
    super();
  }

  @Override
  public AttestationResult verify(AttestationStatement attStmt, CredentialContext authData,
      EncodedCertificate clientDataHash, boolean isSelfAttestation)
      throws IOException, CertificateVerificationException, ParseException {
    Log.info("Verifying Attestation Statement with TPM format");
    AttestationResult result = new AttestationResult();
    // The type is set up front, but the result is only marked verified at the very end.
    result.setType(AttestationType.ATTCA);
    // A null version is tested first so the equals call cannot fail, and only the exact string
    // "2.0" is accepted.
    if (attStmt.getVersion() == null || !attStmt.getVersion().equals("2.0"))
      throw new IllegalArgumentException(
          "Can't verify attStmt because ver is not 2.0 but " + attStmt.getVersion());
    CertInfo certInfo = new CertInfo(attStmt.getCertInfo().getBytes());
    PubArea pubArea = new PubArea(attStmt.getPubArea().getBytes());

    // Verify that the public key specified by the parameters and unique
    // fields of pubArea is identical to the credentialPublicKey in the
    // attestedCredentialData in authenticatorData.
   
    byte[] unique = pubArea.getUnique();
    if (pubArea.getType() == TpmAlgorithm.TPM_ALG_RSA) {
      // For RSA, unique must equal the modulus byte for byte.
      byte[] modulus = (byte[])authData.getAttestedPublicKey().get(AttestationUtil.MODULUS);
       
      if (!Arrays.equals(modulus, unique))
        throw new IllegalArgumentException(
            "Can't verify attStmt because PubArea.unique is not equal to the RSA modulus from the AuthenticatorData. Unique:"+ByteUtil.toHex(unique)+" Modulus:"+ByteUtil.toHex(modulus));
    }
    else if (pubArea.getType() == TpmAlgorithm.TPM_ALG_ECC) {
      byte[] xPos = (byte[])authData.getAttestedPublicKey().get(AttestationUtil.PUBLIC_KEY_X);
      byte[] yPos = (byte[])authData.getAttestedPublicKey().get(AttestationUtil.PUBLIC_KEY_Y);
      // The length check comes first so the two range comparisons cover all of unique. For
      // example, a 32-byte X and a 32-byte Y need a 64-byte unique: X is compared with [0,32) and
      // Y with [32,64).
      if (unique.length != xPos.length + yPos.length)
        throw new IllegalArgumentException(
            "Can't verify attStmt because PubArea.unique is not equal to the concat of Xpos and Ypos from the AuthenticatorData. Unique:"+ByteUtil.toHex(unique)+" Xpos:"+ByteUtil.toHex(xPos)+" Ypos:"+ByteUtil.toHex(yPos));
      if (!Arrays.equals(unique, 0, xPos.length, xPos, 0, xPos.length))
        throw new IllegalArgumentException(
            "Can't verify attStmt because PubArea.unique is not equal to the concat of Xpos and Ypos from the AuthenticatorData. Unique:"+ByteUtil.toHex(unique)+" Xpos:"+ByteUtil.toHex(xPos)+" Ypos:"+ByteUtil.toHex(yPos));
      if (!Arrays.equals(unique, xPos.length, unique.length, yPos, 0, yPos.length))
        throw new IllegalArgumentException(
            "Can't verify attStmt because PubArea.unique is not equal to the concat of Xpos and Ypos from the AuthenticatorData. Unique:"+ByteUtil.toHex(unique)+" Xpos:"+ByteUtil.toHex(xPos)+" Ypos:"+ByteUtil.toHex(yPos));
    }
    else
      throw new IllegalArgumentException(
          "Can't verify attStmt because PubArea.type is neither RSA nor ECC: "+pubArea.getType());

    // Verify that the name field of certInfo.attested consists of the
    // two bytes of nameAlg followed by the hash of pubArea.

    Digest pubAreaDigest = certInfo.getAttested().getDigest();
    // The digest comes from the attested name's algorithm and is fed the raw pubArea bytes exactly
    // as received.
    pubAreaDigest.update(attStmt.getPubArea().getBytes(), 0, attStmt.getPubArea().length());
    byte[] pubAreaHash = pubAreaDigest.computeHash();
    // The name is the two nameAlg bytes followed by the hash, so a 32-byte hash needs a 34-byte
    // name, compared from index 2 onward.
    if (certInfo.getAttestedName().length-2 != pubAreaHash.length)
      throw new IllegalArgumentException(
          "Can't verify attStmt because certInfo.attested.name is not equal to the concat of attested.nameAlg and pubAreaHash. certInfo.attested.name:"+ByteUtil.toHex(certInfo.getAttestedName())+" pubAreaHash:"+ByteUtil.toHex(pubAreaHash));
    if (!Arrays.equals(certInfo.getAttestedName(), 2, certInfo.getAttestedName().length, pubAreaHash, 0, pubAreaHash.length))
      throw new IllegalArgumentException(
          "Can't verify attStmt because certInfo.attested.name is not equal to the concat of attested.nameAlg and pubAreaHash. certInfo.attested.name:"+ByteUtil.toHex(certInfo.getAttestedName())+" pubAreaHash:"+ByteUtil.toHex(pubAreaHash));

    // Concatenate authenticatorData and clientDataHash to form
    // attToBeSigned and verify that extraData is its hash.
    byte[] authDataBytes = authData.getAuthenticatorData().getBytes();
    byte[] clientDataBytes = clientDataHash.getBytes();
    // attToBeSigned is authenticatorData followed directly by clientDataHash. It is hashed with
    // the algorithm mapped from the statement's COSE alg.
    byte[] combined = new byte[authDataBytes.length + clientDataBytes.length];
    System.arraycopy(authDataBytes, 0, combined, 0, authDataBytes.length);
    System.arraycopy(clientDataBytes, 0, combined, authDataBytes.length, clientDataBytes.length);
    Digest digest = AttestationUtil.createDigest(AlgorithmMapper.fromCoseAlgorithm((int)attStmt.getAlg()));
    digest.update(combined, 0, combined.length);
    byte[] hash = digest.computeHash();
    if (!Arrays.equals(hash, certInfo.getExtraData()))
      throw new IllegalArgumentException(
          "Can't verify attStmt because Hash of authData with clientDataHash is not equal to certInfo.ExtraData. Hash:"+ByteUtil.toHex(hash)+" certInfo.ExtraData:"+ByteUtil.toHex(certInfo.getExtraData()));

    result.setCertificates(new LinkedList<>());
    // The first x5c entry is the attestation certificate. Any further entries are decoded into
    // certs in the same order, and every entry's raw bytes are kept in the result.
    EncodedCertificate2 attestnCert = new EncodedCertificate2(attStmt.getX5c().get(0).getBytes());
    result.getCertificates().add(attStmt.getX5c().get(0).getBytes());
    EncodedCertificate2[] certs = null;
    if (attStmt.getX5c().size()>1) {
      certs = new EncodedCertificate2[attStmt.getX5c().size()-1];
      for (int i=1; i<attStmt.getX5c().size(); i++) {
        certs[i-1] = new EncodedCertificate2(attStmt.getX5c().get(i).getBytes());
        result.getCertificates().add(attStmt.getX5c().get(i).getBytes());
      }
    }
    
    // The version field is zero-based, so 2 means X.509 v3.
    if (attestnCert.getVersion()!=2)
      throw new IllegalArgumentException(
          "Can't verify attStmt because the version of the attestnCert is not 2 (v3) but "+attestnCert.getVersion());
    if (attestnCert.getSubject().getValue()!=null)
      throw new IllegalArgumentException(
          "Can't verify attStmt because the Subject seq of the attestnCert is not empty but "+attestnCert.getSubject());
    
    // Only the first matching extension is read.
    BasicConstraints ca = (BasicConstraints)attestnCert.getExtensions(ObjectIdentifier.of(ObjectIdentifier.BASIC_CONSTRAINTS))[0];
    if (ca.isCa())
      throw new IllegalArgumentException(
          "Can't verify attStmt because the cert extension basic constraint sets CA to true");

    // look up the TPM manufacturer ID in the directory names of the SubjectAltName extension
    SubjectAltName sanExt = (SubjectAltName)attestnCert.getExtensions(ObjectIdentifier.of(ObjectIdentifier.SUBJECT_ALT_NAME))[0];
    List<GeneralName> names = sanExt.getNames();
    String manufacturer = null;
    // Each directory name is split into RDNs by trying '+', then ',', then ';' until exactly three
    // parts result. If none gives three, the ';' split is used anyway.
    for (GeneralName name : names) {
      String dirStr = name.getDirectoryName().getValue();
      String rdns[] = dirStr.split("\\+");
      if (rdns.length!=3)
        rdns = dirStr.split(",");
      if (rdns.length!=3)
        rdns = dirStr.split(";");
      for (String rdn : rdns) {
        String[] s = rdn.split("=");
        // 2.23.133.2.1 is the TCG TPM manufacturer attribute.
        if (s[0].equals("2.23.133.2.1")) {
          TpmManufacturer m = TpmManufacturer.fromId(s[1]);
          if (m == null) {
            Log.warn("The TPM Manufacturer ID from the SubjectAltName extentsion is not known: "+s[1]);
          }
          else {
            manufacturer = m.name();
          }
          // This break only leaves the RDN loop. Later names are still scanned, and a later known
          // ID replaces an earlier one.
          break;
        }
      }
    }
    // An unknown ID was only logged above, but it still ends here unless some other name gave a
    // known ID.
    if (manufacturer == null)
      throw new IllegalArgumentException(
          "Can't verify attStmt because the TPM Manufacturer ID from the SubjectAltName extentsion is not known or not set: "+sanExt);
    result.setManufacturer(manufacturer);
    if (certs != null && certs.length > 0) {
      // The last certificate in the chain supplies the AIK cert ID. The manufacturer string then
      // gets " / " plus that identifier's length, so a 20-byte identifier turns a manufacturer
      // NAME into "NAME / 20".
      result.setAikCertId(certs[certs.length-1].getSubjectKeyIdentifier());
      result.setManufacturer(manufacturer + " / " +certs[certs.length-1].getSubjectKeyIdentifier().length);
    }
    
    ExtendedKeyUsage ext = (ExtendedKeyUsage)attestnCert.getExtensions(ObjectIdentifier.of(ObjectIdentifier.EXT_KEY_USAGE))[0];
    // The extended key usage must include tcg-kp-AIKCertificate.
    if (!ext.isTcgKpAikCertificate())
      throw new IllegalArgumentException(
          "Can't verify attStmt because the cert extension extKeyUsage(2.5.29.37) does not contain tcg-kp-AIKCertificate (2.23.133.8.3)");
    
    // if present, the aaguid extension must be non-critical and match the AAGUID of the authenticator data
    X509Extension[] exts = attestnCert.getExtensions(ObjectIdentifier.of("1.3.6.1.4.1.45724.1.1.4"));
    if (exts!=null && exts.length==1) {
      if (exts[0].isCritical())
        throw new IllegalArgumentException(
            "Can't verify attStmt because the cert extension 1.3.6.1.4.1.45724.1.1.4 (id-fido-gen-ce-aaguid) is critical");
      // The AAGUID is taken from the trailing bytes of the extension value, skipping any leading
      // wrapper bytes. For a 16-byte AAGUID and an 18-byte value, bytes 2 to 17 are copied.
      byte[] extAaguid = new byte[authData.getAaguid().length()];
      System.arraycopy(exts[0].getValue(), exts[0].getValue().length-extAaguid.length, extAaguid, 0, extAaguid.length);
      if (!new EncodedCertificate(extAaguid).equals(authData.getAaguid()))
        throw new IllegalArgumentException(
            "Can't verify attStmt because the cert extension 1.3.6.1.4.1.45724.1.1.4 (id-fido-gen-ce-aaguid) doesn't have a value equal to the AAGUID. AAGUID:"+ByteUtil.toHex(authData.getAaguid().getBytes())+" ExtAAGUID:"+ByteUtil.toHex(extAaguid));
    }

    // Verify that sig is a valid signature over certInfo using the
    // attestation certificate.
    byte[] signature = attStmt.getSignature().getBytes();
    // The signature covers the raw certInfo bytes and uses the same COSE-derived algorithm as the
    // extraData check. The certificate's EC point and RSA modulus and exponent are all passed
    // along.
    if (!AttestationUtil.verifySignature(AlgorithmMapper.fromCoseAlgorithm((int)attStmt.getAlg()), attestnCert.getPublicKeyPoint(), attestnCert.getModulus(), attestnCert.getExponent(), attStmt.getCertInfo().getBytes(), signature))
      throw new IllegalArgumentException("Can't verify attStmt because the signature doesn't match the expected hash");

    // check that the certificates are still valid and that each one is signed by the next
    if (new Date().after(attestnCert.getNotAfter()))
      throw new IllegalArgumentException("FIDO TPM Attestation cert chain is not valid: attestnCert has a validNotAfter date of "+attestnCert.getNotAfter());
    // notBefore is checked only for the attestation certificate; the chain loop below checks only
    // notAfter.
    if (new Date().before(attestnCert.getNotBefore()))
      throw new IllegalArgumentException("FIDO TPM Attestation cert chain is not valid: attestnCert has a validNotBefore date of "+attestnCert.getNotBefore());
    if (result.getCertificates().size()>1) {
      // Every stored entry is decoded again, including index 0, so the attestation certificate is
      // linked into the chain too.
      EncodedCertificate2[] certs2 = new EncodedCertificate2[result.getCertificates().size()];
      for (int i=0; i<result.getCertificates().size(); i++) {
        certs2[i] = new EncodedCertificate2(result.getCertificates().get(i));
        if (new Date().after(certs2[i].getNotAfter()))
          throw new IllegalArgumentException("FIDO TPM Attestation cert chain is not valid: certs["+i+"] has a validNotAfter date of "+certs2[i].getNotAfter());
      }
      // Each certificate must be issued by the next one. With three certificates, 0 is checked
      // against 1 and 1 against 2; the last one is not checked against anything here.
      for (int i=0; i<certs2.length-1; i++) {
        if (!certs2[i].isIssuedBy(certs2[i+1])) {
          Log.error("FIDO TPM Attestation cert chain is not valid. Cert="+certs2[i]+" Issuer="+certs2[i+1]);
          throw new IllegalArgumentException("FIDO TPM Attestation cert chain is not valid: "+i+" is not signed by "+(i+1));
        }
      }
    }
    
    // This is reached only after every check above has passed.
    result.setVerified(true);

    return result;
  }

}
