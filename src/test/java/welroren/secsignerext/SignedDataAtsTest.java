/*
 * Exercises SignedDataAts both as a reader and as a builder of CMS signed data. A @BeforeAll
 * method creates a test CA, an RSA and an EC signer certificate, and an attribute certificate for
 * the RSA holder; all tests share these static keys and certificates. Signatures made by Bouncy
 * Castle are the input for the reading, hash-index and archive-time-stamp tests. The building
 * tests create signer infos, sign the returned hash with the JDK outside the class, and check the
 * result with both SignedDataAts and Bouncy Castle's verifier.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.RoleSyntax;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CMS signed data with CAdES attributes: reading a signature that Bouncy Castle made, making
 * signatures that are signed outside, archive time-stamp hash indexes and attribute certificates.
 */
class SignedDataAtsTest {

  /**
   * Issuer name of every certificate made here, and the issuer name the parsed signer must report.
   */
  static final String CA = "CN=Test CA";
  /**
   * Cut to whole seconds, so a signing time written into an attribute and read back compares equal
   * under assertEquals.
   */
  static final Date TIME = new Date(System.currentTimeMillis() / 1000 * 1000);
  static final byte[] DOCUMENT = "The document".getBytes();
  /**
   * Signs every certificate and the attribute certificate; it has no certificate of its own.
   */
  static KeyPair caKey;
  static KeyPair rsaKey;
  static KeyPair ecKey;
  static X509CertificateHolder rsaCert;
  static X509CertificateHolder ecCert;
  /**
   * Issued for the holder of rsaCert. It carries the two strings that getAttributeStrings must
   * return, role first.
   */
  static X509AttributeCertificateHolder attributeCert;

  @BeforeAll
  static void keysAndCertificates() throws Exception {
    // caKey must exist before certificate is called, since every certificate is signed with it.
    caKey = keyPair("RSA");
    rsaKey = keyPair("RSA");
    ecKey = keyPair("EC");
    rsaCert = certificate("CN=Alice Signer", rsaKey, 11, null);
    ecCert = certificate("CN=Eve Signer", ecKey, 12, null);
    // Valid from the epoch until one day (86400000 ms) after TIME, like the certificates, so it is
    // valid at the signing time.
    X509v2AttributeCertificateBuilder builder = new X509v2AttributeCertificateBuilder(new AttributeCertificateHolder(rsaCert),
        new AttributeCertificateIssuer(new X500Name(CA)), BigInteger.valueOf(21), new Date(0), new Date(TIME.getTime() + 86400000L));
    builder.addAttribute(new ASN1ObjectIdentifier("2.5.4.72"), new RoleSyntax("Notary"));
    builder.addAttribute(new ASN1ObjectIdentifier("1.3.36.8.3.8"), new DERUTF8String("Contracts up to 1000 EUR"));
    attributeCert = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate()));
  }

  static KeyPair keyPair(String algorithm) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
    // RSA gets 2048 bits; any other algorithm gets 256, which for EC keeps r and s within the 32
    // bytes used in the ECDSA test.
    generator.initialize(algorithm.equals("RSA") ? 2048 : 256);
    return generator.generateKeyPair();
  }

  static X509CertificateHolder certificate(String subject, KeyPair key, long serial, Extension extension) throws Exception {
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(CA), BigInteger.valueOf(serial),
        new Date(0), new Date(TIME.getTime() + 86400000L), new X500Name(subject), key.getPublic());
    // A null extension gives a plain certificate, as for both signers.
    if (extension != null) {
      builder.addExtension(extension);
    }
    return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate()));
  }

  /** A signature of the document that Bouncy Castle makes: signing time, policy, attribute certificate. */
  static CMSSignedData bouncyCastleSignature() throws Exception {
    ASN1EncodableVector signed = new ASN1EncodableVector();
    // Only these two attributes are supplied. The default table generator adds content type and
    // message digest, which the reading test expects among the signed attribute types.
    signed.add(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.signingTime, new DERSet(new Time(TIME))));
    signed.add(new org.bouncycastle.asn1.cms.Attribute(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId,
        new DERSet(new SignaturePolicyIdentifier(new SignaturePolicyId(new ASN1ObjectIdentifier("1.2.3.4"),
            new OtherHashAlgAndValue(new AlgorithmIdentifier(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1")),
                new DEROctetString(new byte[32])),
            new SigPolicyQualifiers(new SigPolicyQualifierInfo[] {new SigPolicyQualifierInfo(
                PKCSObjectIdentifiers.id_spq_ets_uri, new DERIA5String("http://policy.example/p1"))}))))));
    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
    generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
        .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(signed)))
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(rsaKey.getPrivate()), rsaCert));
    // Both go into the certificates field; the attribute certificate is what getCounterSignatures
    // and getAttributeStrings find for the signer.
    generator.addCertificate(rsaCert);
    generator.addAttributeCertificate(attributeCert);
    // true encapsulates the document, so getSignedDataBytes returns it.
    return generator.generate(new CMSProcessableByteArray(DOCUMENT), true);
  }

  static byte[] sha256(byte[] data) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(data);
  }

  static String[] types(SignerAttribute[] attributes) {
    // Attribute types become dotted OID strings so they can be compared with string literals.
    return Arrays.stream(attributes).map(a -> a.getType().toString()).toArray(String[]::new);
  }

  @Test
  void readsASignatureOfBouncyCastle() throws Exception {
    SignedDataAts signedData = new SignedDataAts(bouncyCastleSignature().getEncoded());
    assertEquals(1, signedData.getSignerCount());
    assertEquals(BigInteger.valueOf(11), signedData.getSignerInfo(0).getSerialNumber());
    assertEquals("CN=Alice Signer", signedData.getSignerDn(0));
    assertEquals("Alice Signer", signedData.getSubjectName(0));
    assertEquals(CA, signedData.getIssuerName(0));
    assertEquals(TIME, signedData.getSigningTime(0));
    assertEquals("1.2.3.4", signedData.getPolicyId(0));
    assertEquals("http://policy.example/p1", signedData.getPolicyUri(0));
    assertTrue(Arrays.asList(types(signedData.getSignedAttributesArray(0)))
        .containsAll(List.of("1.2.840.113549.1.9.3", "1.2.840.113549.1.9.4", "1.2.840.113549.1.9.5")));
    // The result is null, not an empty array, because the generator added no unsigned attributes.
    assertNull(signedData.getUnsignedAttributes(0));
    assertArrayEquals(DOCUMENT, signedData.getSignedDataBytes());
    // the attribute certificate of the signer's certificate in the certificates
    List<CrlRevocationSource> counterSignatures = signedData.getCounterSignatures(signedData.getSignerInfo(0), 0);
    assertEquals(1, counterSignatures.size());
    assertEquals(BigInteger.valueOf(21), counterSignatures.get(0).getSerialNumber());
    // Only the signer's X.509 certificate is counted here, although the attribute certificate is
    // also in the certificates field.
    assertEquals(1, signedData.getSignerCerts(0).length);
    assertArrayEquals(new String[] {"Notary", "Contracts up to 1000 EUR"}, signedData.getAttributeStrings(0));
    assertTrue(signedData.verifySignature(0, null, null, true, new ArrayList<>()));
  }

  @Test
  void makesSignaturesSignedOutside() throws Exception {
    // RSA, document included, the attribute certificate as signer attribute
    SignedDataAts signedData = new SignedDataAts(DOCUMENT, null);
    SignerInfoBlock signer = signedData.createSignerInfoFull(true, null, new JdkDigest("SHA-256", "SHA256withRSA"), false,
        new CertificateHolder(rsaCert.getEncoded()), true, TIME, new CrlRevocationSource[] {new CrlRevocationSource(attributeCert.getEncoded())},
        null, false, null, "1.2.3.4", "http://policy.example/p1");
    // The order is checked exactly, not just membership.
    assertArrayEquals(new String[] {"1.2.840.113549.1.9.3", "1.2.840.113549.1.9.4", "1.2.840.113549.1.9.5",
        "1.2.840.113549.1.9.16.2.47", "1.2.840.113549.1.9.16.2.18", "1.2.840.113549.1.9.16.2.15"}, types(signer.getSignedAttributeValues()));
    // Before a signature is added, getSignatureValue holds the SHA-256 of the encoded signed
    // attributes, the value that must be signed outside.
    assertArrayEquals(sha256(signer.getSignedAttributes()), signer.getSignatureValue());
    Signature rsa = Signature.getInstance("NONEwithRSA");
    rsa.initSign(rsaKey.getPrivate());
    // NONEwithRSA applies PKCS#1 v1.5 padding to exactly the bytes given. Wrapping the hash in a
    // DigestInfo with the algorithm identifier therefore yields the same signature that
    // SHA256withRSA would make over the attributes.
    rsa.update(new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1")), signer.getSignatureValue()).getEncoded());
    // addEntry attaches the signature made outside to the signer info created above.
    signedData.addEntry(signer, rsa.sign());
    byte[] encoded = signedData.getEncoded();
    SignedDataAts parsed = new SignedDataAts(encoded);
    assertTrue(parsed.verifySignature(0, null, null, true, new ArrayList<>()));
    // Bouncy Castle checks the same bytes independently of SignedDataAts's own verification.
    assertTrue(new CMSSignedData(encoded).getSignerInfos().iterator().next()
        .verify(new JcaSimpleSignerInfoVerifierBuilder().build(rsaCert)));
    assertArrayEquals(new String[] {"Notary", "Contracts up to 1000 EUR"}, parsed.getAttributeStrings(0));

    // ECDSA, detached: the card gives r || s, SignUnit's setSignatureValue encodes it
    SignedDataAts detached = new SignedDataAts((byte[]) null, null);
    // Here the document's hash is passed instead of the document itself.
    signer = detached.createSignerInfoFull(true, sha256(DOCUMENT), new JdkDigest("SHA-256", "SHA256withECDSA"), false,
        new CertificateHolder(ecCert.getEncoded()), true, TIME, null, null, false, null, null, null);
    Signature ecdsa = Signature.getInstance("NONEwithECDSA");
    ecdsa.initSign(ecKey.getPrivate());
    // NONEwithECDSA treats its input as an already computed hash, so the signed-attributes hash is
    // signed directly.
    ecdsa.update(signer.getSignatureValue());
    // The JDK returns a DER SEQUENCE of r and s. Each is written below as a 32-byte unsigned
    // big-endian number, giving 64 bytes r || s.
    ASN1Sequence rs = ASN1Sequence.getInstance(ecdsa.sign());
    detached.setSignatureValue(signer, org.bouncycastle.util.Arrays.concatenate(
        BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue()),
        BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(1)).getValue())));
    encoded = detached.encode();
    parsed = new SignedDataAts(encoded);
    // Parsed back, the encapsulated content of signer 0 is the hash that was passed in.
    assertArrayEquals(sha256(DOCUMENT), parsed.getEncapsulatedContent(0));
    assertTrue(parsed.verifySignature(0, sha256(DOCUMENT), null, true, new ArrayList<>()));
    // For Bouncy Castle the detached content must be supplied as the document itself, not as its
    // hash.
    assertTrue(new CMSSignedData(new CMSProcessableByteArray(DOCUMENT), encoded).getSignerInfos().iterator().next()
        .verify(new JcaSimpleSignerInfoVerifierBuilder().build(ecCert)));
    List<VerificationMessage> log = new ArrayList<>();
    // A hash of other content must fail and leave a message in the log that names signer 0.
    assertFalse(parsed.verifySignature(0, sha256("Another document".getBytes()), null, false, log));
    assertEquals("The content does not match the message digest of signer 0.", log.get(0).toString());
  }

  @Test
  void archiveTimeStampHashIndex() throws Exception {
    byte[] encoded = bouncyCastleSignature().getEncoded();
    SignedDataAts signedData = new SignedDataAts(encoded);
    // A second X.509 certificate is added, so the certificates field holds rsaCert, the attribute
    // certificate and ecCert.
    signedData.addCertificate(new CertificateHolder(ecCert.getEncoded()), 0);
    AtsHashIndex index = signedData.buildHashIndex();
    // Three entries: one hash per item in the certificates field.
    assertEquals(3, index.getCertificateHashes().length);
    // The imprint is what the archive time stamp token must cover.
    byte[] imprint = signedData.signWithHashIndex(index, null, 0);
    Attribute timeStamp = archiveTimeStamp(index, imprint);
    signedData.addUnauthAttribute(timeStamp, 0);
    // The index inside the token is checked against the certificates now present.
    assertTrue(signedData.validateHashIndex(0, 0));
    // Recomputing the imprint from the stored index gives the same bytes, so the time stamp still
    // matches.
    assertArrayEquals(imprint, signedData.signWithIndex(0, null, 0));

    // without the certificate the index covers, the index does not validate
    SignedDataAts fewerCertificates = new SignedDataAts(encoded);
    fewerCertificates.addUnauthAttribute(timeStamp, 0);
    assertFalse(fewerCertificates.validateHashIndex(0, 0));
    assertThrows(ParseException.class, () -> fewerCertificates.validateHashIndex(0, 1));
  }

  /** An archive-time-stamp-v3 attribute: a token over the imprint whose signer holds the hash index. */
  static Attribute archiveTimeStamp(AtsHashIndex index, byte[] imprint) throws Exception {
    // The token is CMS signed data that encapsulates the imprint and carries the hash index as an
    // unsigned attribute of its signer.
    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
    generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
        .setUnsignedAttributeGenerator(new SimpleAttributeTableGenerator(new AttributeTable(new org.bouncycastle.asn1.cms.Attribute(
            new ASN1ObjectIdentifier("0.4.0.19122.1.5"), new DERSet(ASN1Primitive.fromByteArray(index.getEncoded()))))))
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate()), rsaCert));
    ContentInfo token = generator.generate(new CMSProcessableByteArray(imprint), true).toASN1Structure();
    // The token becomes the single value of the attribute.
    Asn1Collection values = new Asn1Collection(false);
    values.add(new Asn1Object(token));
    return new Attribute(CryptoParams.of(CryptoParams.ARCHIVE_TIMESTAMP_V3), values);
  }

  @Test
  void liabilityLimitedByAnAttributeCertificate() throws Exception {
    CertificateHolder limited = new CertificateHolder(certificate("CN=Limited", rsaKey, 13,
        new Extension(new ASN1ObjectIdentifier("0.2.262.1.10.12.0"), false, new byte[] {1, 1, (byte) 0xFF})).getEncoded());
    // A certificate with this extension gives an empty array rather than null, and counts as its
    // own limiting attribute certificate.
    assertArrayEquals(new String[0], SignedDataAts.extractAttributeStrings(limited));
    assertSame(limited, SignedData.getLimitingAttributeCert(limited, null));
    CertificateHolder plain = new CertificateHolder(rsaCert.getEncoded());
    // Without the extension, both calls return null.
    assertNull(SignedDataAts.extractAttributeStrings(plain));
    assertNull(SignedData.getLimitingAttributeCert(plain, null));
    CrlRevocationSource forPlain = new CrlRevocationSource(attributeCert.getEncoded());
    // Passing an attribute certificate issued for this holder does not make it limiting; the
    // result stays null.
    assertNull(SignedData.getLimitingAttributeCert(plain, new CrlRevocationSource[] {forPlain}));
  }

  @Test
  void refusesWhatIsNoSignedDataOrCannotBeSigned() throws Exception {
    // Content info of a content type other than signed data; the constructor rejects it with the
    // message checked below.
    byte[] data = new ContentInfo(new ASN1ObjectIdentifier("1.2.840.113549.1.7.1"), new DEROctetString(DOCUMENT)).getEncoded();
    ParseException notSigned = assertThrows(ParseException.class, () -> new SignedDataAts(data));
    assertEquals("Content type of Signed Data must be signed data.", notSigned.getMessage());
    // Bytes that are not ASN.1 at all give IOException instead of ParseException.
    assertThrows(IOException.class, () -> new SignedDataAts(new byte[] {1, 2, 3}));
    SignedDataAts signedData = new SignedDataAts(DOCUMENT, null);
    Digest digest = new JdkDigest("SHA-256", "SHA256withRSA");
    CertificateHolder cert = new CertificateHolder(rsaCert.getEncoded());
    // Signed data built with the document refuses an explicit hash with ParseException.
    assertThrows(ParseException.class, () -> signedData.createSignerInfo(true, sha256(DOCUMENT), digest, false, cert, TIME, null, null, null));
    // Without a signer certificate, createSignerInfo fails with IOException.
    assertThrows(IOException.class, () -> signedData.createSignerInfo(true, null, digest, false, null, TIME, null, null, null));
  }
}
