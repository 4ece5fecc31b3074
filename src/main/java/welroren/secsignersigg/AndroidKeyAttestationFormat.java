/*
 * Verifies an Android KeyStore attestation statement and builds a BASIC AttestationResult from it.
 * The verify method runs a fixed sequence of checks. It first checks the signature over the
 * authenticator data joined with the client data hash. It then matches the leaf certificate's key
 * to the credential key and checks the key description extension. Finally it checks the issuer
 * links along the x5c chain and compares the chain's last certificate to a built-in root list. The
 * two static PEM arrays are the only shared state, and the useTestRoots argument picks which one
 * is searched.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

import org.bouncycastle.util.BigIntegers;

import welroren.secsignerext.*;

/**
 * Holds no instance fields, so every input arrives through verify's arguments and the only data
 * shared between calls are the two constant root arrays.
 */
public class AndroidKeyAttestationFormat extends AttestationStatementVerifier {

    /**
     * Precondition: x5c holds at least one certificate, leaf first, because get(0) is read without
     * a size check. Most rejections surface as IllegalArgumentException rather than the declared
     * checked exceptions.
     */
    @Override
    public AttestationResult verify(AttestationStatement attStmt, CredentialContext credentialContext, EncodedCertificate clientDataHash, boolean useTestRoots) throws ParseException, IOException, CertificateVerificationException, AttestationException {
        // The authenticator data comes from the credential context, not the statement, so the
        // signature is checked against what the caller already parsed.
        byte[] authData  = credentialContext.getAuthenticatorData().getBytes();
        byte[] clientDataHashBytes = clientDataHash.getBytes();

        // Builds authData followed by the hash; for example, 37 bytes of authData and a 32-byte
        // hash give 69 bytes, with the hash starting at index 37.
        byte[] signedData = new byte[authData.length + clientDataHashBytes.length];
        System.arraycopy(authData,0, signedData,0, authData.length);
        System.arraycopy(clientDataHashBytes,0, signedData, authData.length, clientDataHashBytes.length);

        Log.debug("Verifying Attestation Statement with Android KeyStore format");
        AttestationResult attestationResult = new AttestationResult();
        // The type is fixed to BASIC before any check runs, and the certificate list is created
        // empty so the x5c loop below can append to it.
        attestationResult.setType(AttestationType.BASIC);
        attestationResult.setCertificates(new LinkedList<>());

        // collect the attestation certificate chain
        EncodedCertificate2 attestationCert = new EncodedCertificate2(attStmt.getX5c().get(0).getBytes());
        // The list keeps the raw DER bytes in x5c order, leaf at index 0, and is later rebuilt
        // into certChain for the issuer and root checks.
        attestationResult.getCertificates().add(attStmt.getX5c().get(0).getBytes());
        EncodedCertificate2[] interCerts = null;
        // With a single-certificate x5c this block is skipped, interCerts stays null and the
        // result list holds only the leaf.
        if (attStmt.getX5c().size()>1) {
            interCerts = new EncodedCertificate2[attStmt.getX5c().size()-1];
            for (int i = 1; i < attStmt.getX5c().size(); i++) {
                interCerts[i - 1] = new EncodedCertificate2(attStmt.getX5c().get(i).getBytes());
                attestationResult.getCertificates().add(attStmt.getX5c().get(i).getBytes());
            }
        }

        // Verify that sig is a valid signature over the concatenation of authenticatorData and clientDataHash using the public key in the first certificate in x5c with the algorithm specified in alg.
        byte[] sig = attStmt.getSignature().getBytes();
        // The COSE alg value is narrowed to int for the mapper, and the leaf's key point plus both
        // key identifiers are handed over so the utility can pick the key to verify with.
        boolean sigValid = AttestationUtil.verifySignature(AlgorithmMapper.fromCoseAlgorithm((int)attStmt.getAlg()), attestationCert.getPublicKeyPoint(), attestationCert.getSubjectKeyIdentifier(), attestationCert.getAuthorityKeyIdentifier(), signedData, sig);
        if (!sigValid) {
            throw new IllegalArgumentException("Can't verify attStmt because the signature doesn't match the expected hash");
        }

        // verify that the public key of the attestation certificate matches the credential public key
        Map credentialParams = credentialContext.getAttestedPublicKey();
        ECPoint certECpPoint = attestationCert.getPublicKeyPoint();
        byte[] xValueCred = (byte[])credentialParams.get(AttestationUtil.PUBLIC_KEY_X);
        byte[] yValueCred = (byte[])credentialParams.get(AttestationUtil.PUBLIC_KEY_Y);
        // asUnsignedByteArray left-pads with zero bytes, so a coordinate whose top byte is zero
        // still yields 32 bytes, for example 00 1a ..., and lines up with a fixed-width 32-byte
        // credential value.
        byte[] xValueCert = BigIntegers.asUnsignedByteArray(xValueCred.length, certECpPoint.getX());
        byte[] yValueCert = BigIntegers.asUnsignedByteArray(yValueCred.length, certECpPoint.getY());
        int offset = 0;
        // The cert coordinates are written unsigned in the length of the credential's, so the
        // arrays align and the offset stays 0; a coordinate too long for it is refused.
        if (xValueCert.length>xValueCred.length) {
            offset = xValueCert.length - xValueCred.length;
        }
        // Compares byte by byte from the offset and throws on the first mismatch, putting both
        // coordinates in hex into the message.
        for (int i = offset; i < xValueCert.length; i++) {
            if (xValueCert[i]!=xValueCred[i-offset]) {
                throw new IllegalArgumentException("The X-Coordinate of the attestation cert doesn't match the X-Coordinate of the credentials. x-cert:"+ ByteUtil.toHex(xValueCert)+" x-cred:"+ByteUtil.toHex(xValueCred));
            }
        }
        // The offset must be reset here, otherwise a value left over from the X comparison would
        // shift the Y comparison.
        offset = 0;
        if (yValueCert.length>yValueCred.length) {
            offset = yValueCert.length - yValueCred.length;
        }
        for (int i = offset; i < yValueCert.length; i++) {
            if (yValueCert[i]!=yValueCred[i-offset]) {
                throw new IllegalArgumentException("The Y-Coordinate of the attestation cert public key doesn't match the Y-Coordinate of the credentials public key. y-cert:"+ ByteUtil.toHex(yValueCert)+" y-cred:"+ByteUtil.toHex(yValueCred));
            }
        }

        // These fields are filled before the extension and chain checks; if any later check
        // throws, the partly filled result is never returned.
        attestationResult.setVendor("Google");
        // The AAGUID is taken from the leaf certificate's attestation info bytes, not from the
        // authenticator data.
        attestationResult.setAaguid(attestationCert.getAttestationInfo().getBytes());
        attestationResult.setDeviceType("Android Device");

        // verify the challenge field
        KeyDescription keyDescription = null;
        // Exactly one matching extension is accepted; a null array, an empty one or two and more
        // copies all fall through to the else branch and are rejected.
        X509Extension[] extensions = attestationCert.getExtensions(ObjectIdentifier.of("1.3.6.1.4.1.11129.2.1.17"));
        if (extensions!=null && extensions.length==1) {
            keyDescription = new KeyDescription(extensions[0].getValue());
            // The challenge inside the key description must equal the client data hash byte for
            // byte, which ties the certificate to this registration.
            if (!Arrays.equals(clientDataHashBytes, keyDescription.getAttestationChallenge())) {
                throw new IllegalArgumentException("Can't verify attStmt because KeyDescription.attestationChallenge is not equal to the clientDataHash. attestationChallenge:"+ByteUtil.toHex(keyDescription.getAttestationChallenge())+" clientDataHash:"+ByteUtil.toHex(clientDataHashBytes));
            }

            // The AuthorizationList.allApplications field is not set in either software enforced or TEE enforced
            if (keyDescription.hasAllApplicationsTag()) {
                throw new IllegalArgumentException("Can't verify attStmt because the TeeEnfored or SoftwareEnforced structure contains the AllApplications (600) tag.");
            }

            // The key was generated in the key store (origin GENERATED) for signing (purpose SIGN)
            if (!keyDescription.isGeneratedSigningKey()) {
                throw new IllegalArgumentException("Can't verify attStmt because the key's origin is not GENERATED or its purpose is not SIGN.");
            }
        } else {
            throw new IllegalArgumentException("Can't verify attStmt because the cert extension 1.3.6.1.4.1.11129.2.1.17 (Android KeyStore Extension) is missing");
        }

        // verify the cert chain
        EncodedCertificate2 certChain[] = new EncodedCertificate2[attestationResult.getCertificates().size()];
        for (int i = 0; i < attestationResult.getCertificates().size(); i++) {
            certChain[i] = new EncodedCertificate2(attestationResult.getCertificates().get(i));
        }
        // Each certificate must be issued by the next one; for three certificates this checks 0 by
        // 1 and 1 by 2. A single-certificate chain skips the loop entirely, and that lone
        // certificate must then match a root itself.
        for (int i = 0; i < certChain.length-1; i++) {
            if (!certChain[i].isIssuedBy(certChain[i+1])) {
                Log.error("FIDO Android Key Format Attestation cert chain is not valid. Cert="+certChain[i]+" Issuer="+certChain[i+1]);
                throw new IllegalArgumentException("FIDO Android Key Format Attestation cert chain is not valid: "+i+" is not signed by "+(i+1));
            }
        }

        // verify if the last element of the chain is a trusted google certificate. if not reject
        String rootCertificates[];
        // The boolean swaps the whole trust list: test mode searches only the one test root, and
        // production mode searches only GOOGLE_ROOT_CERTIFICATES.
        if (useTestRoots) {
            rootCertificates = TEST_ROOT_CERTIFICATES;
        } else {
            rootCertificates = GOOGLE_ROOT_CERTIFICATES;
        }
        // The PEM strings are parsed again on every call, and only the first entry parsed from
        // each string is kept.
        EncodedCertificate2 googleTestCerts[] = new EncodedCertificate2[rootCertificates.length];
        for (int i = 0; i < rootCertificates.length; i++) {
            PemEntry[] list = PemReader.parseCertificates(rootCertificates[i]);
            googleTestCerts[i] = new EncodedCertificate2(list[0].getBytes());
        }
        boolean rootIsTrusted = false;
        // Scans every root with no early exit; rootIsTrusted is only ever set to true, so one
        // matching root is enough.
        for (int i = 0; i < googleTestCerts.length; i++) {
            // equals acts as a gate: a root that is not equal to the chain's last certificate is
            // skipped before any key comparison.
            if (!googleTestCerts[i].equals(certChain[certChain.length-1])) {
                continue;
            }
            // Key points are compared when both certificates have one. When either lacks a point,
            // the subject key identifiers are compared instead. If neither pair is present on both
            // sides, this root cannot mark the chain trusted.
            if (googleTestCerts[i].getPublicKeyPoint()!=null && certChain[certChain.length-1].getPublicKeyPoint()!=null) {
                if (googleTestCerts[i].getPublicKeyPoint().equals(certChain[certChain.length - 1].getPublicKeyPoint())) {
                    rootIsTrusted = true;
                }
            } else if (googleTestCerts[i].getSubjectKeyIdentifier()!=null && certChain[certChain.length-1].getSubjectKeyIdentifier()!=null) {
                if (Arrays.equals(googleTestCerts[i].getSubjectKeyIdentifier(), certChain[certChain.length-1].getSubjectKeyIdentifier())) {
                    rootIsTrusted = true;
                }
            }
        }
        // Every check before this point throws rather than returning. So the result is returned
        // only after setVerified(true), and callers never receive an invalid result.
        if (!rootIsTrusted) {
            throw new IllegalArgumentException("FIDO Android Key Format Attestation cert chain is not valid: last element in chain is not the expected root certificate");
        }

        attestationResult.setVerified(true);

        return attestationResult;
    }

    /**
     * Used only when useTestRoots is true, and it holds a single PEM entry.
     */
    private static final String[] TEST_ROOT_CERTIFICATES = new String[] {
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIIDFDCCArqgAwIBAgIBAjAKBggqhkjOPQQDAjCB3DE9MDsGA1UEAww0RkFLRSBB\n" +
                    "bmRyb2lkIEtleXN0b3JlIFNvZnR3YXJlIEF0dGVzdGF0aW9uIFJvb3QgRkFLRTEx\n" +
                    "MC8GCSqGSIb3DQEJARYiY29uZm9ybWFuY2UtdG9vbHNAZmlkb2FsbGlhbmNlLm9y\n" +
                    "ZzEWMBQGA1UECgwNRklETyBBbGxpYW5jZTEiMCAGA1UECwwZQXV0aGVudGljYXRv\n" +
                    "ciBBdHRlc3RhdGlvbjELMAkGA1UEBhMCVVMxCzAJBgNVBAgMAk1ZMRIwEAYDVQQH\n" +
                    "DAlXYWtlZmllbGQwHhcNMTkwNDI1MDU0OTMyWhcNNDYwOTEwMDU0OTMyWjCB5DFF\n" +
                    "MEMGA1UEAww8RkFLRSBBbmRyb2lkIEtleXN0b3JlIFNvZnR3YXJlIEF0dGVzdGF0\n" +
                    "aW9uIEludGVybWVkaWF0ZSBGQUtFMTEwLwYJKoZIhvcNAQkBFiJjb25mb3JtYW5j\n" +
                    "ZS10b29sc0BmaWRvYWxsaWFuY2Uub3JnMRYwFAYDVQQKDA1GSURPIEFsbGlhbmNl\n" +
                    "MSIwIAYDVQQLDBlBdXRoZW50aWNhdG9yIEF0dGVzdGF0aW9uMQswCQYDVQQGEwJV\n" +
                    "UzELMAkGA1UECAwCTVkxEjAQBgNVBAcMCVdha2VmaWVsZDBZMBMGByqGSM49AgEG\n" +
                    "CCqGSM49AwEHA0IABKtQYStiTRe7w7UbBEk7BUkLjB+LnbzzebLe3KB8UqHXtg3T\n" +
                    "IXXcK37dvCbbCNVfhvZxtpTcME2kooqMTgOm9cejYzBhMA8GA1UdEwEB/wQFMAMB\n" +
                    "Af8wDgYDVR0PAQH/BAQDAgKEMB0GA1UdDgQWBBSj0qos7w2M8iQC1Ry0YLy/alsk\n" +
                    "FDAfBgNVHSMEGDAWgBRSmhsy4FaqzVEP71+ANwaL8pEjHTAKBggqhkjOPQQDAgNI\n" +
                    "ADBFAiEAsW8uQC+0es5tOY3w/T7IshPj3o//B5IQRsHq8IlZKH0CIG75Q6isJ4tw\n" +
                    "XhaLE4b0TkuLadd7i4zarqZsoaSWXy75\n" +
                    "-----END CERTIFICATE-----"
    };

    /**
     * Production trust list with three PEM entries. Each is parsed by PemReader in the loop above,
     * and a chain is accepted if its last certificate passes the equality and key checks against
     * any one of them.
     */
    private static final String[] GOOGLE_ROOT_CERTIFICATES = new String[] {
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIICizCCAjKgAwIBAgIJAKIFntEOQ1tXMAoGCCqGSM49BAMCMIGYMQswCQYDVQQGEwJVUzETMBEG" +
                    "A1UECAwKQ2FsaWZvcm5pYTEWMBQGA1UEBwwNTW91bnRhaW4gVmlldzEVMBMGA1UECgwMR29vZ2xl" +
                    "LCBJbmMuMRAwDgYDVQQLDAdBbmRyb2lkMTMwMQYDVQQDDCpBbmRyb2lkIEtleXN0b3JlIFNvZnR3" +
                    "YXJlIEF0dGVzdGF0aW9uIFJvb3QwHhcNMTYwMTExMDA0MzUwWhcNMzYwMTA2MDA0MzUwWjCBmDEL" +
                    "MAkGA1UEBhMCVVMxEzARBgNVBAgMCkNhbGlmb3JuaWExFjAUBgNVBAcMDU1vdW50YWluIFZpZXcx" +
                    "FTATBgNVBAoMDEdvb2dsZSwgSW5jLjEQMA4GA1UECwwHQW5kcm9pZDEzMDEGA1UEAwwqQW5kcm9p" +
                    "ZCBLZXlzdG9yZSBTb2Z0d2FyZSBBdHRlc3RhdGlvbiBSb290MFkwEwYHKoZIzj0CAQYIKoZIzj0D" +
                    "AQcDQgAE7l1ex+HA220Dpn7mthvsTWpdamguD/9/SQ59dx9EIm29sa/6FsvHrcV30lacqrewLVQB" +
                    "XT5DKyqO107sSHVBpKNjMGEwHQYDVR0OBBYEFMit6XdMRcOjzw0WEOR5QzohWjDPMB8GA1UdIwQY" +
                    "MBaAFMit6XdMRcOjzw0WEOR5QzohWjDPMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgKE" +
                    "MAoGCCqGSM49BAMCA0cAMEQCIDUho++LNEYenNVg8x1YiSBq3KNlQfYNns6KGYxmSGB7AiBNC/NR" +
                    "2TB8fVvaNTQdqEcbY6WFZTytTySn502vQX3xvw==" +
                    "-----END CERTIFICATE-----",
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIIFYDCCA0igAwIBAgIJAOj6GWMU0voYMA0GCSqGSIb3DQEBCwUAMBsxGTAXBgNV\n" +
                    "BAUTEGY5MjAwOWU4NTNiNmIwNDUwHhcNMTYwNTI2MTYyODUyWhcNMjYwNTI0MTYy\n" +
                    "ODUyWjAbMRkwFwYDVQQFExBmOTIwMDllODUzYjZiMDQ1MIICIjANBgkqhkiG9w0B\n" +
                    "AQEFAAOCAg8AMIICCgKCAgEAr7bHgiuxpwHsK7Qui8xUFmOr75gvMsd/dTEDDJdS\n" +
                    "Sxtf6An7xyqpRR90PL2abxM1dEqlXnf2tqw1Ne4Xwl5jlRfdnJLmN0pTy/4lj4/7\n" +
                    "tv0Sk3iiKkypnEUtR6WfMgH0QZfKHM1+di+y9TFRtv6y//0rb+T+W8a9nsNL/ggj\n" +
                    "nar86461qO0rOs2cXjp3kOG1FEJ5MVmFmBGtnrKpa73XpXyTqRxB/M0n1n/W9nGq\n" +
                    "C4FSYa04T6N5RIZGBN2z2MT5IKGbFlbC8UrW0DxW7AYImQQcHtGl/m00QLVWutHQ\n" +
                    "oVJYnFPlXTcHYvASLu+RhhsbDmxMgJJ0mcDpvsC4PjvB+TxywElgS70vE0XmLD+O\n" +
                    "JtvsBslHZvPBKCOdT0MS+tgSOIfga+z1Z1g7+DVagf7quvmag8jfPioyKvxnK/Eg\n" +
                    "sTUVi2ghzq8wm27ud/mIM7AY2qEORR8Go3TVB4HzWQgpZrt3i5MIlCaY504LzSRi\n" +
                    "igHCzAPlHws+W0rB5N+er5/2pJKnfBSDiCiFAVtCLOZ7gLiMm0jhO2B6tUXHI/+M\n" +
                    "RPjy02i59lINMRRev56GKtcd9qO/0kUJWdZTdA2XoS82ixPvZtXQpUpuL12ab+9E\n" +
                    "aDK8Z4RHJYYfCT3Q5vNAXaiWQ+8PTWm2QgBR/bkwSWc+NpUFgNPN9PvQi8WEg5Um\n" +
                    "AGMCAwEAAaOBpjCBozAdBgNVHQ4EFgQUNmHhAHyIBQlRi0RsR/8aTMnqTxIwHwYD\n" +
                    "VR0jBBgwFoAUNmHhAHyIBQlRi0RsR/8aTMnqTxIwDwYDVR0TAQH/BAUwAwEB/zAO\n" +
                    "BgNVHQ8BAf8EBAMCAYYwQAYDVR0fBDkwNzA1oDOgMYYvaHR0cHM6Ly9hbmRyb2lk\n" +
                    "Lmdvb2dsZWFwaXMuY29tL2F0dGVzdGF0aW9uL2NybC8wDQYJKoZIhvcNAQELBQAD\n" +
                    "ggIBACDIw41L3KlXG0aMiS//cqrG+EShHUGo8HNsw30W1kJtjn6UBwRM6jnmiwfB\n" +
                    "Pb8VA91chb2vssAtX2zbTvqBJ9+LBPGCdw/E53Rbf86qhxKaiAHOjpvAy5Y3m00m\n" +
                    "qC0w/Zwvju1twb4vhLaJ5NkUJYsUS7rmJKHHBnETLi8GFqiEsqTWpG/6ibYCv7rY\n" +
                    "DBJDcR9W62BW9jfIoBQcxUCUJouMPH25lLNcDc1ssqvC2v7iUgI9LeoM1sNovqPm\n" +
                    "QUiG9rHli1vXxzCyaMTjwftkJLkf6724DFhuKug2jITV0QkXvaJWF4nUaHOTNA4u\n" +
                    "JU9WDvZLI1j83A+/xnAJUucIv/zGJ1AMH2boHqF8CY16LpsYgBt6tKxxWH00XcyD\n" +
                    "CdW2KlBCeqbQPcsFmWyWugxdcekhYsAWyoSf818NUsZdBWBaR/OukXrNLfkQ79Iy\n" +
                    "ZohZbvabO/X+MVT3rriAoKc8oE2Uws6DF+60PV7/WIPjNvXySdqspImSN78mflxD\n" +
                    "qwLqRBYkA3I75qppLGG9rp7UCdRjxMl8ZDBld+7yvHVgt1cVzJx9xnyGCC23Uaic\n" +
                    "MDSXYrB4I4WHXPGjxhZuCuPBLTdOLU8YRvMYdEvYebWHMpvwGCF6bAx3JBpIeOQ1\n" +
                    "wDB5y0USicV3YgYGmi+NZfhA4URSh77Yd6uuJOJENRaNVTzk\n" +
                    "-----END CERTIFICATE-----",
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIIFHDCCAwSgAwIBAgIJANUP8luj8tazMA0GCSqGSIb3DQEBCwUAMBsxGTAXBgNV\n" +
                    "BAUTEGY5MjAwOWU4NTNiNmIwNDUwHhcNMTkxMTIyMjAzNzU4WhcNMzQxMTE4MjAz\n" +
                    "NzU4WjAbMRkwFwYDVQQFExBmOTIwMDllODUzYjZiMDQ1MIICIjANBgkqhkiG9w0B\n" +
                    "AQEFAAOCAg8AMIICCgKCAgEAr7bHgiuxpwHsK7Qui8xUFmOr75gvMsd/dTEDDJdS\n" +
                    "Sxtf6An7xyqpRR90PL2abxM1dEqlXnf2tqw1Ne4Xwl5jlRfdnJLmN0pTy/4lj4/7\n" +
                    "tv0Sk3iiKkypnEUtR6WfMgH0QZfKHM1+di+y9TFRtv6y//0rb+T+W8a9nsNL/ggj\n" +
                    "nar86461qO0rOs2cXjp3kOG1FEJ5MVmFmBGtnrKpa73XpXyTqRxB/M0n1n/W9nGq\n" +
                    "C4FSYa04T6N5RIZGBN2z2MT5IKGbFlbC8UrW0DxW7AYImQQcHtGl/m00QLVWutHQ\n" +
                    "oVJYnFPlXTcHYvASLu+RhhsbDmxMgJJ0mcDpvsC4PjvB+TxywElgS70vE0XmLD+O\n" +
                    "JtvsBslHZvPBKCOdT0MS+tgSOIfga+z1Z1g7+DVagf7quvmag8jfPioyKvxnK/Eg\n" +
                    "sTUVi2ghzq8wm27ud/mIM7AY2qEORR8Go3TVB4HzWQgpZrt3i5MIlCaY504LzSRi\n" +
                    "igHCzAPlHws+W0rB5N+er5/2pJKnfBSDiCiFAVtCLOZ7gLiMm0jhO2B6tUXHI/+M\n" +
                    "RPjy02i59lINMRRev56GKtcd9qO/0kUJWdZTdA2XoS82ixPvZtXQpUpuL12ab+9E\n" +
                    "aDK8Z4RHJYYfCT3Q5vNAXaiWQ+8PTWm2QgBR/bkwSWc+NpUFgNPN9PvQi8WEg5Um\n" +
                    "AGMCAwEAAaNjMGEwHQYDVR0OBBYEFDZh4QB8iAUJUYtEbEf/GkzJ6k8SMB8GA1Ud\n" +
                    "IwQYMBaAFDZh4QB8iAUJUYtEbEf/GkzJ6k8SMA8GA1UdEwEB/wQFMAMBAf8wDgYD\n" +
                    "VR0PAQH/BAQDAgIEMA0GCSqGSIb3DQEBCwUAA4ICAQBOMaBc8oumXb2voc7XCWnu\n" +
                    "XKhBBK3e2KMGz39t7lA3XXRe2ZLLAkLM5y3J7tURkf5a1SutfdOyXAmeE6SRo83U\n" +
                    "h6WszodmMkxK5GM4JGrnt4pBisu5igXEydaW7qq2CdC6DOGjG+mEkN8/TA6p3cno\n" +
                    "L/sPyz6evdjLlSeJ8rFBH6xWyIZCbrcpYEJzXaUOEaxxXxgYz5/cTiVKN2M1G2ok\n" +
                    "QBUIYSY6bjEL4aUN5cfo7ogP3UvliEo3Eo0YgwuzR2v0KR6C1cZqZJSTnghIC/vA\n" +
                    "D32KdNQ+c3N+vl2OTsUVMC1GiWkngNx1OO1+kXW+YTnnTUOtOIswUP/Vqd5SYgAI\n" +
                    "mMAfY8U9/iIgkQj6T2W6FsScy94IN9fFhE1UtzmLoBIuUFsVXJMTz+Jucth+IqoW\n" +
                    "Fua9v1R93/k98p41pjtFX+H8DslVgfP097vju4KDlqN64xV1grw3ZLl4CiOe/A91\n" +
                    "oeLm2UHOq6wn3esB4r2EIQKb6jTVGu5sYCcdWpXr0AUVqcABPdgL+H7qJguBw09o\n" +
                    "jm6xNIrw2OocrDKsudk/okr/AwqEyPKw9WnMlQgLIKw1rODG2NvU9oR3GVGdMkUB\n" +
                    "ZutL8VuFkERQGt6vQ2OCw0sV47VMkuYbacK/xyZFiRcrPJPb41zgbQj9XAEyLKCH\n" +
                    "ex0SdDrx+tWUDqG8At2JHA==\n" +
                    "-----END CERTIFICATE-----"
    };
}
