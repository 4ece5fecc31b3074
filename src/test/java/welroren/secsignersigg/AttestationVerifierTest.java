/*
 * Builds WebAuthn attestation objects in memory from freshly generated keys, a self-made CA and
 * hand-assembled authenticator data, and runs each through the path a relying party takes. verify
 * CBOR-encodes fmt, attStmt and authData, parses them with AttestationStatement, picks the
 * verifier with AttestationStatementVerifier.forFormat and checks the statement against a
 * CredentialContext of the authenticator data and the fixed client data hash. CA and CREDENTIAL
 * are generated once per class load and shared by all tests, and authData embeds CREDENTIAL's
 * public key, so a signature meant to come from the credential must use CREDENTIAL's private key.
 * Refusals are checked through refused by a part of the IllegalArgumentException message.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

/**
 * The attestation statement verifiers, on attestation objects (CBOR) built here with own keys and
 * certificates, as a relying party gets them from a browser.
 */
class AttestationVerifierTest {

  /**
   * Hash given to every verifier as the client data hash and mixed into each signed message below.
   */
  static final byte[] CLIENT_DATA_HASH = sha256("client data".getBytes(StandardCharsets.UTF_8));
  /**
   * A nonzero AAGUID; fido-u2f needs sixteen zero bytes instead.
   */
  static final byte[] AAGUID = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
  /**
   * Key of the self-signed "CN=Test CA", which issues every certificate in these tests.
   */
  static final KeyPair CA = ec();
  /** The credential key; its x coordinate starts with a zero byte. */
  static final KeyPair CREDENTIAL = ecWithShortX();

  static KeyPair ec() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(new ECGenParameterSpec("secp256r1"));
      return generator.generateKeyPair();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Draws keys until x fits 248 bits, i.e. its first byte is zero, so coordinate must pad it back
   * to 32 bytes; about one draw in 256 qualifies.
   */
  static KeyPair ecWithShortX() {
    KeyPair pair;
    do {
      pair = ec();
    } while (((ECPublicKey) pair.getPublic()).getW().getAffineX().bitLength() > 248);
    return pair;
  }

  /**
   * Turns the checked lookup exception into an unchecked one so the helper can be used in static
   * initializers.
   */
  static byte[] sha256(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      out.writeBytes(part);
    }
    return out.toByteArray();
  }

  static byte[] sign(PrivateKey key, byte[]... data) throws Exception {
    // RSA keys sign with SHA256withRSA, the EC keys here with SHA256withECDSA; the parts are
    // joined first, so sign(key, authData, hash) signs authData followed by hash.
    Signature signature = Signature.getInstance(key.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA");
    signature.initSign(key);
    signature.update(concat(data));
    return signature.sign();
  }

  static byte[] coordinate(KeyPair pair, boolean x) {
    java.security.spec.ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
    // Left-pads the coordinate to exactly 32 bytes, which keeps CREDENTIAL's short x at full
    // length.
    return BigIntegers.asUnsignedByteArray(32, x ? w.getAffineX() : w.getAffineY());
  }

  /** A certificate of the key, issued under the issuer's key, with basic constraints (no CA). */
  static byte[] certificate(X500Name subject, KeyPair key, String issuer, KeyPair issuerKey, Extension... extensions)
      throws Exception {
    // Every certificate gets serial 10 and is valid from one hour before to one day after the
    // moment it is built.
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.TEN,
        new Date(System.currentTimeMillis() - 3_600_000), new Date(System.currentTimeMillis() + 86_400_000), subject,
        key.getPublic());
    builder.addExtension(Extension.basicConstraints, false, new org.bouncycastle.asn1.x509.BasicConstraints(false));
    for (Extension extension : extensions) {
      builder.addExtension(extension);
    }
    // The algorithm follows the issuer's key; here the issuer is always CA, an EC key.
    String algorithm = issuerKey.getPrivate().getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA";
    return builder.build(new JcaContentSignerBuilder(algorithm).build(issuerKey.getPrivate())).getEncoded();
  }

  static byte[] caCertificate() throws Exception {
    // CA signs its own key under its own name, with a subject key identifier.
    return certificate(new X500Name("CN=Test CA"), CA, "CN=Test CA", CA, new Extension(Extension.subjectKeyIdentifier,
        false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(CA.getPublic()).getEncoded()));
  }

  static Extension extension(String oid, boolean critical, ASN1Encodable value) throws Exception {
    // The value is DER-encoded as the extension's content, with the OID parsed from text by
    // ObjectIdentifier.of.
    return new Extension(ObjectIdentifier.of(oid), critical, value.toASN1Primitive().getEncoded());
  }

  /** Authenticator data with the AAGUID and the credential key (COSE EC2, ES256). */
  static byte[] authData(byte[] aaguid) throws Exception {
    ByteArrayOutputStream key = new ByteArrayOutputStream();
    // COSE map: labels 1, 3 and -1 carry key type 2, algorithm -7 and curve 1; -2 and -3 carry the
    // 32-byte x and y.
    try (CBORGenerator cbor = new CBORFactory().createGenerator(key)) {
      cbor.writeStartObject();
      cbor.writeFieldId(1);
      cbor.writeNumber(2);
      cbor.writeFieldId(3);
      cbor.writeNumber(-7);
      cbor.writeFieldId(-1);
      cbor.writeNumber(1);
      cbor.writeFieldId(-2);
      cbor.writeBinary(coordinate(CREDENTIAL, true));
      cbor.writeFieldId(-3);
      cbor.writeBinary(coordinate(CREDENTIAL, false));
      cbor.writeEndObject();
    }
    // RP id hash of "example.org" (32 bytes), flags 0x41 (user present, credential data attached),
    // counter 1 in 4 bytes, the 16-byte AAGUID, credential id length 4 and id 9, 8, 7, 6, then the
    // COSE key.
    return concat(sha256("example.org".getBytes(StandardCharsets.UTF_8)), new byte[] {0x41, 0, 0, 0, 1}, aaguid,
        new byte[] {0, 4, 9, 8, 7, 6}, key.toByteArray());
  }

  /**
   * Pairs alternate key and value in an insertion-ordered map; no arguments give the empty map
   * none needs, and an odd count throws ArrayIndexOutOfBoundsException.
   */
  static Map<String, Object> statement(Object... entries) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < entries.length; i += 2) {
      map.put((String) entries[i], entries[i + 1]);
    }
    return map;
  }

  /** Encodes the attestation object, parses it and verifies it as a relying party does. */
  static AttestationResult verify(String format, byte[] authData, Map<String, Object> attStmt, boolean flag)
      throws Exception {
    // The map is written with the keys fmt, attStmt and authData in that order.
    byte[] attestationObject = new CBORMapper().writeValueAsBytes(statement("fmt", format, "attStmt", attStmt,
        "authData", authData));
    AttestationStatement statement = new AttestationStatement(attestationObject);
    // The format is read back from the parsed object, and flag goes to the verifier unchanged;
    // androidKey uses it to choose the roots.
    return AttestationStatementVerifier.forFormat(statement.getFormat()).verify(statement,
        new CredentialContext(statement.getAuthData()), new EncodedCertificate(CLIENT_DATA_HASH), flag);
  }

  static void refused(String reason, Executable verification) {
    // The reason only needs to appear somewhere in the message.
    String message = assertThrows(IllegalArgumentException.class, verification).getMessage();
    assertTrue(message.contains(reason), message);
  }

  @Test
  void forFormat() {
    Map<String, Class<?>> verifiers = Map.of("none", NoneAttestationStatementVerifier.class,
        "packed", PackedAttestationStatementVerifier.class, "tpm", TpmAttestationVerifier.class,
        "android-key", AndroidKeyAttestationFormat.class,
        "android-safetynet", AndroidSafetyNetAttestationStatementVerifier.class,
        "fido-u2f", FidoU2fAttestationStatementVerifier.class, "apple", AppleAttestationStatementVerifier.class);
    // Each known format name yields a verifier of its class.
    verifiers.forEach((format, type) -> assertInstanceOf(type, AttestationStatementVerifier.forFormat(format)));
    refused("'compound' is unknown", () -> AttestationStatementVerifier.forFormat("compound"));
  }

  @Test
  void none() throws Exception {
    AttestationResult result = verify("none", authData(AAGUID), statement(), false);
    assertEquals(AttestationType.NONE, result.getType());
    assertFalse(result.isVerified());
    // A none statement with any entry is refused.
    refused("contains a certificate", () -> verify("none", authData(AAGUID), statement("sig", new byte[8]), false));
  }

  @Test
  void packed() throws Exception {
    KeyPair key = ec();
    // Leaf subject with country, organization, the OU "Authenticator Attestation" and a CN, plus
    // an extension holding the same AAGUID as authData.
    byte[] leaf = certificate(new X500Name("C=DE,O=Test Vendor,OU=Authenticator Attestation,CN=Test Key"), key,
        "CN=Test CA", CA, extension("1.3.6.1.4.1.45724.1.1.4", false, new DEROctetString(AAGUID)));
    byte[] authData = authData(AAGUID);
    AttestationResult result = verify("packed", authData, statement("alg", -7,
        "sig", sign(key.getPrivate(), authData, CLIENT_DATA_HASH), "x5c", List.of(leaf, caCertificate())), false);
    assertEquals(AttestationType.BASIC, result.getType());
    assertTrue(result.isVerified());
    // The result's organization, country and common name are read from the leaf's subject.
    assertEquals(List.of("Test Vendor", "DE", "Test Key"),
        List.of(result.getOrganization(), result.getCountry(), result.getCommonName()));

    // Without x5c the signature is made with the credential key itself, which gives self
    // attestation.
    result = verify("packed", authData, statement("alg", -7,
        "sig", sign(CREDENTIAL.getPrivate(), authData, CLIENT_DATA_HASH)), false);
    assertEquals(AttestationType.SELF, result.getType());

    // Signed over authData alone, without the client data hash, so the signature doesn't verify.
    refused("signature doesn't match", () -> verify("packed", authData, statement("alg", -7,
        "sig", sign(key.getPrivate(), authData), "x5c", List.of(leaf)), false));
  }

  /** A TPM certify of the credential key and the AIK certificate: signed by Intel's TPM. */
  @Test
  void tpm() throws Exception {
    byte[] x = coordinate(CREDENTIAL, true);
    byte[] y = coordinate(CREDENTIAL, false);
    // 18 bytes of fixed fields, then x and y each after a 2-byte length of 32, describing
    // CREDENTIAL's key.
    byte[] pubArea = ByteBuffer.allocate(18 + 68).putShort((short) 0x23).putShort((short) 0x0B).putInt(0)
        .putShort((short) 0).putShort((short) 0x10).putShort((short) 0x10).putShort((short) 3).putShort((short) 0x10)
        .putShort((short) 32).put(x).putShort((short) 32).put(y).array();
    KeyPair aik = ec();
    // The AIK certificate's subject is empty; these identifiers go as one RDN into a critical
    // subject alternative name, with an extended key usage of one purpose.
    RDN tpmIds = new RDN(new AttributeTypeAndValue[] {
        new AttributeTypeAndValue(ObjectIdentifier.of("2.23.133.2.1"), new DERUTF8String("id:494E5443")),
        new AttributeTypeAndValue(ObjectIdentifier.of("2.23.133.2.2"), new DERUTF8String("Test TPM")),
        new AttributeTypeAndValue(ObjectIdentifier.of("2.23.133.2.3"), new DERUTF8String("id:0002"))});
    byte[] aikCertificate = certificate(new X500Name(new RDN[0]), aik, "CN=Test CA", CA,
        extension(ObjectIdentifier.SUBJECT_ALT_NAME, true, new GeneralNames(
            new org.bouncycastle.asn1.x509.GeneralName(new X500Name(new RDN[] {tpmIds})))),
        extension(ObjectIdentifier.EXT_KEY_USAGE, false, new org.bouncycastle.asn1.x509.ExtendedKeyUsage(
            KeyPurposeId.getInstance(ObjectIdentifier.of("2.23.133.8.3")))));
    byte[] authData = authData(AAGUID);
    for (boolean valid : new boolean[] {true, false}) {
      // The valid case hashes authData followed by the client data hash; the other leaves the hash
      // out.
      byte[] extraData = sha256(valid ? concat(authData, CLIENT_DATA_HASH) : authData);
      // Magic and type, an empty signer name, extraData with its 2-byte length, 25 zero bytes,
      // then the name of length 34: a 2-byte algorithm and SHA-256 of pubArea, then an empty
      // qualified name; 105 bytes.
      byte[] certInfo = ByteBuffer.allocate(12 + 32 + 25 + 36).putInt(0xff544347).putShort((short) 0x8017)
          .putShort((short) 0).putShort((short) 32).put(extraData).put(new byte[25])
          .putShort((short) 34).putShort((short) 0x0B).put(sha256(pubArea)).putShort((short) 0).array();
      Map<String, Object> attStmt = statement("ver", "2.0", "alg", -7, "x5c", List.of(aikCertificate, caCertificate()),
          "sig", sign(aik.getPrivate(), certInfo), "certInfo", certInfo, "pubArea", pubArea);
      if (valid) {
        AttestationResult result = verify("tpm", authData, attStmt, false);
        assertEquals(AttestationType.ATTCA, result.getType());
        assertTrue(result.isVerified());
      } else {
        refused("not equal to certInfo.ExtraData", () -> verify("tpm", authData, attStmt, false));
      }
    }
  }

  /** The key description of Android's key attestation with the challenge, a signing key of the origin. */
  static Extension keyDescription(byte[] challenge, int origin) throws Exception {
    // The fifth field holds the challenge; the last list carries tag 1 with the set {2} and tag
    // 702 with origin.
    return extension("1.3.6.1.4.1.11129.2.1.17", false, new DERSequence(new ASN1Encodable[] {
        new ASN1Integer(3), new ASN1Enumerated(1), new ASN1Integer(4), new ASN1Enumerated(1),
        new DEROctetString(challenge), new DEROctetString(new byte[0]), new DERSequence(), new DERSequence(
            new ASN1Encodable[] {new DERTaggedObject(true, 1, new DERSet(new ASN1Integer(2))),
                new DERTaggedObject(true, 702, new ASN1Integer(origin))})}));
  }

  /**
   * The roots are pinned and their keys not at hand, so a statement chained to an own root passes
   * every check but the last: the comparison with the roots that the flag selects.
   */
  @Test
  void androidKey() throws Exception {
    byte[] authData = authData(AAGUID);
    byte[] sig = sign(CREDENTIAL.getPrivate(), authData, CLIENT_DATA_HASH);
    // Chained to the test CA, the statement fails only at the root comparison with either root
    // set.
    for (boolean testRoots : new boolean[] {true, false}) {
      Map<String, Object> attStmt = statement("alg", -7, "sig", sig, "x5c", List.of(
          certificate(new X500Name("CN=Android Key"), CREDENTIAL, "CN=Test CA", CA, keyDescription(CLIENT_DATA_HASH, 0)),
          caCertificate()));
      refused("not the expected root certificate", () -> verify("android-key", authData, attStmt, testRoots));
    }
    // With one certificate and a zero challenge the refusal names the challenge, so that check
    // runs before the root comparison; the origin check below does too.
    Map<String, Object> attStmt = statement("alg", -7, "sig", sig, "x5c", List.of(certificate(
        new X500Name("CN=Android Key"), CREDENTIAL, "CN=Test CA", CA, keyDescription(new byte[32], 0))));
    refused("attestationChallenge is not equal", () -> verify("android-key", authData, attStmt, true));
    Map<String, Object> imported = statement("alg", -7, "sig", sig, "x5c", List.of(certificate(
        new X500Name("CN=Android Key"), CREDENTIAL, "CN=Test CA", CA, keyDescription(CLIENT_DATA_HASH, 2))));
    refused("origin is not GENERATED", () -> verify("android-key", authData, imported, true));
  }

  @Test
  void androidSafetyNet() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair key = generator.generateKeyPair();
    Base64.Encoder base64 = Base64.getEncoder();
    // The header's x5c uses standard base64 with padding, while the JWS parts below use unpadded
    // base64url.
    JSONObject header = new JSONObject().put("alg", "RS256").put("x5c", List.of(
        base64.encodeToString(certificate(new X500Name("CN=attest.android.com"), key, "CN=Test CA", CA)),
        base64.encodeToString(caCertificate())));
    byte[] authData = authData(AAGUID);
    // Expected nonce: base64 of SHA-256 over authData followed by the client data hash.
    String nonce = base64.encodeToString(sha256(concat(authData, CLIENT_DATA_HASH)));
    Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
    // Parallel arrays of three cases: valid, a timestamp two minutes old, and a nonce of a
    // different value.
    String[] nonces = {nonce, nonce, "bm9uY2U="};
    int[] ages = {0, 120_000, 0};
    String[] reasons = {null, "older than 1 minute", "doesn't equal nonce"};
    for (int i = 0; i < reasons.length; i++) {
      JSONObject payload = new JSONObject().put("nonce", nonces[i]).put("ctsProfileMatch", true)
          .put("basicIntegrity", true).put("timestampMs", System.currentTimeMillis() - ages[i]);
      String signingInput = url.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
          + url.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
      // The compact JWS ends with an RS256 signature over the ASCII signing input by the leaf's
      // RSA key.
      String jws = signingInput + "." + url.encodeToString(sign(key.getPrivate(), signingInput.getBytes(StandardCharsets.US_ASCII)));
      // The response is the JWS text as bytes.
      Map<String, Object> attStmt = statement("ver", "21", "response", jws.getBytes(StandardCharsets.US_ASCII));
      if (reasons[i] != null) {
        refused(reasons[i], () -> verify("android-safetynet", authData, attStmt, false));
      } else {
        AttestationResult result = verify("android-safetynet", authData, attStmt, false);
        assertEquals(AttestationType.AnonymizationCA, result.getType());
        assertTrue(result.isVerified());
      }
    }
  }

  @Test
  void fidoU2f() throws Exception {
    KeyPair key = ec();
    byte[] leaf = certificate(new X500Name("CN=U2F Key"), key, "CN=Test CA", CA);
    // U2F signed message: a zero byte, the RP id hash, the client data hash, credential id 9, 8,
    // 7, 6, byte 4, then x and y.
    byte[] sig = sign(key.getPrivate(), new byte[1], sha256("example.org".getBytes(StandardCharsets.UTF_8)),
        CLIENT_DATA_HASH, new byte[] {9, 8, 7, 6}, new byte[] {4}, coordinate(CREDENTIAL, true),
        coordinate(CREDENTIAL, false));
    // authData carries sixteen zero bytes as AAGUID, as this format requires.
    AttestationResult result = verify("fido-u2f", authData(new byte[16]), statement("sig", sig, "x5c", List.of(leaf)), false);
    assertEquals(AttestationType.BASIC, result.getType());
    assertTrue(result.isVerified());
    refused("AAGUID should be just 0x00",
        () -> verify("fido-u2f", authData(AAGUID), statement("sig", sig, "x5c", List.of(leaf)), false));
  }

  /** Apple's root is pinned (see androidKey): the chain ends at the comparison with it. */
  @Test
  void apple() throws Exception {
    byte[] authData = authData(AAGUID);
    // The nonce Apple's extension must hold: SHA-256 over authData followed by the client data
    // hash.
    byte[] nonce = sha256(concat(authData, CLIENT_DATA_HASH));
    String appleNonce = "1.2.840.113635.100.8.2";
    // Leaves with the right nonce as an explicitly tagged [1] octet string, with a zero nonce, and
    // without the extension.
    byte[][] leaves = {
        certificate(new X500Name("CN=Apple Key"), CREDENTIAL, "CN=Test CA", CA,
            extension(appleNonce, false, new DERSequence(new DERTaggedObject(1, new DEROctetString(nonce))))),
        certificate(new X500Name("CN=Apple Key"), CREDENTIAL, "CN=Test CA", CA,
            extension(appleNonce, false, new DERSequence(new DERTaggedObject(1, new DEROctetString(new byte[32]))))),
        certificate(new X500Name("CN=Apple Key"), CREDENTIAL, "CN=Test CA", CA)};
    // Only the first leaf reaches the chain check, so the nonce checks run before it.
    String[] reasons = {"FIDO Apple Attestation cert chain is not valid: 1 is not signed by 2",
        "doesn't have a value equal to the nounce", appleNonce + " is missing"};
    for (int i = 0; i < leaves.length; i++) {
      Map<String, Object> attStmt = statement("x5c", List.of(leaves[i], caCertificate()));
      refused(reasons[i], () -> verify("apple", authData, attStmt, true));
    }
  }

  @Test
  void ed25519() throws Exception {
    KeyPair key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    byte[] encoded = key.getPublic().getEncoded();
    // Ed25519's X.509 encoding ends with the 32-byte raw public key, which the verifier takes.
    byte[] raw = java.util.Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
    Signature signer = Signature.getInstance("Ed25519");
    signer.initSign(key.getPrivate());
    signer.update(CLIENT_DATA_HASH);
    byte[] signature = signer.sign();
    assertTrue(EdDsaSignatureVerifier.verify(raw, CLIENT_DATA_HASH, signature));
    // The same signature fails against a different message.
    assertFalse(EdDsaSignatureVerifier.verify(raw, sha256(CLIENT_DATA_HASH), signature));
  }
}
