/*
 * Verifies an apple attestation statement, which carries a certificate list in x5c; no statement
 * signature is read. The SHA-256 of authenticatorData followed by clientDataHash must appear as
 * the trailing bytes of one extension in the leaf certificate. The leaf's EC public key must match
 * the X and Y coordinates of the credential being registered. The supplied certificates, followed
 * by an embedded root chosen by allowUnsupportedCryptoAlg, must form an issuer chain. Failures
 * throw IllegalArgumentException; success returns an AnonymizationCA result filled from the leaf
 * subject.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.Map;

import org.bouncycastle.util.BigIntegers;

import welroren.secsignerext.*;

public class AppleAttestationStatementVerifier extends AttestationStatementVerifier
{
    /**
     * Root certificate that terminates the Apple attestation certificate chain.
     */
    private static final String AppleAttestationRootCert =
        "-----BEGIN CERTIFICATE-----\n" +
        "MIICEjCCAZmgAwIBAgIQaB0BbHo84wIlpQGUKEdXcTAKBggqhkjOPQQDAzBLMR8w\n" +
        "HQYDVQQDDBZBcHBsZSBXZWJBdXRobiBSb290IENBMRMwEQYDVQQKDApBcHBsZSBJ\n" +
        "bmMuMRMwEQYDVQQIDApDYWxpZm9ybmlhMB4XDTIwMDMxODE4MjEzMloXDTQ1MDMx\n" +
        "NTAwMDAwMFowSzEfMB0GA1UEAwwWQXBwbGUgV2ViQXV0aG4gUm9vdCBDQTETMBEG\n" +
        "A1UECgwKQXBwbGUgSW5jLjETMBEGA1UECAwKQ2FsaWZvcm5pYTB2MBAGByqGSM49\n" +
        "AgEGBSuBBAAiA2IABCJCQ2pTVhzjl4Wo6IhHtMSAzO2cv+H9DQKev3//fG59G11k\n" +
        "xu9eI0/7o6V5uShBpe1u6l6mS19S1FEh6yGljnZAJ+2GNP1mi/YK2kSXIuTHjxA/\n" +
        "pcoRf7XkOtO4o1qlcaNCMEAwDwYDVR0TAQH/BAUwAwEB/zAdBgNVHQ4EFgQUJtdk\n" +
        "2cV4wlpn0afeaxLQG2PxxtcwDgYDVR0PAQH/BAQDAgEGMAoGCCqGSM49BAMDA2cA\n" +
        "MGQCMFrZ+9DsJ1PW9hfNdBywZDsWDbWFp28it1d/5w2RPkRX3Bbn/UbDTNLx7Jr3\n" +
        "jAGGiQIwHFj+dJZYUJR786osByBelJYsVZd2GbHQu209b5RCmGQ21gpSAk9QZW4B\n" +
        "1bWeT0vT\n" +
        "-----END CERTIFICATE-----";

    /**
     * Root certificate used instead of the Apple root when the flag is set.
     */
    private static final String AppleAttestationRootCertFAKE0 =
        "-----BEGIN CERTIFICATE-----\n" +
            "MIICbzCCAhWgAwIBAgIUfgDdAp4rJUgonJVWx8gjlYAcET8wCgYIKoZIzj0EAwIw" +
            "gYMxKDAmBgNVBAMMH0ZBS0UgRklETyBXZWJBdXRobiBSb290IENBIEZBS0UxJTAj" +
            "BgkqhkiG9w0BCQEWFnRvb2xzQGZpZG9hbGxpYW5jZS5vcmcxGzAZBgNVBAoMEkZJ" +
            "RE8gQWxsaWFuY2UsIEluYzETMBEGA1UECAwKQ2FsaWZvcm5pYTAgFw0yMTA1MTcw" +
            "NzQzMzBaGA8yMDc2MDIxODA3NDMzMFowgYMxKDAmBgNVBAMMH0ZBS0UgRklETyBX" +
            "ZWJBdXRobiBSb290IENBIEZBS0UxJTAjBgkqhkiG9w0BCQEWFnRvb2xzQGZpZG9h" +
            "bGxpYW5jZS5vcmcxGzAZBgNVBAoMEkZJRE8gQWxsaWFuY2UsIEluYzETMBEGA1UE" +
            "CAwKQ2FsaWZvcm5pYTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABLQI9hbme6qq" +
            "lOGqfRTAmU0sp4QzxgCmAYARCBdsyr9pYOx25Dhz8JUVKwzu1qcpu2V0vRV/b8SQ" +
            "SSZ08xpCnLajYzBhMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgEGMB0G" +
            "A1UdDgQWBBRQfolyFMcmaqO0ajZdwTf7i/v03TAfBgNVHSMEGDAWgBRQfolyFMcm" +
            "aqO0ajZdwTf7i/v03TAKBggqhkjOPQQDAgNIADBFAiEA45Cj+T1z6MTCdEW4+hSV" +
            "sa410xWDD4KgREYhOl6kPyQCIA9xoQM9xthwQ1w3y5cQEeCMgX+JwXXbtpYu39/x" +
            "32Ed\n" +
            "-----END CERTIFICATE-----";

    /**
     * The flag only selects which embedded root ends the chain. The attested key map must hold
     * byte arrays under the X and Y keys.
     */
    @Override
    public AttestationResult verify(
        AttestationStatement attestationStatement,
        CredentialContext credentialContext,
        EncodedCertificate clientDataHash,
        boolean allowUnsupportedCryptoAlg)
        throws ParseException, IOException, CertificateVerificationException
    {
        // data to sign = authenticatorData + clientDataHash
        byte[] authenticatorData = credentialContext.getAuthenticatorData().getBytes();
        byte[] clientDataHashBytes = clientDataHash.getBytes();
        byte[] sigData = new byte[authenticatorData.length + clientDataHashBytes.length];
        System.arraycopy(authenticatorData, 0, sigData, 0, authenticatorData.length);
        System.arraycopy(clientDataHashBytes, 0, sigData,
            authenticatorData.length, clientDataHashBytes.length);
        // The nonce to be verified
        byte[] nounce;

        // Only a null x5c is caught here; an empty list fails at get(0) below.
        if (attestationStatement.getX5c() == null)
        {
            Log.error("Verifying Attestation Statement with apple format failed because it's missing the x5c key");
            throw new IllegalArgumentException("Verifying Attestation Statement with apple format failed because it's missing the x5c key");
        }

        Log.debug("Verifying Attestation Statement with apple format");
        AttestationResult attestationResult = new AttestationResult();
        attestationResult.setType(AttestationType.AnonymizationCA);

        EncodedCertificate2[] x5cCerts;
        attestationResult.setCertificates(new LinkedList<>());
        // Index 0 is treated as the leaf: it is parsed for the checks that follow and also becomes
        // the first entry of the returned certificate list.
        EncodedCertificate2 x509Cert = new EncodedCertificate2(attestationStatement.getX5c().get(0).getBytes());
        attestationResult.getCertificates().add(attestationStatement.getX5c().get(0).getBytes());

        if (attestationStatement.getX5c().size() > 1)
        {
            x5cCerts = new EncodedCertificate2[attestationStatement.getX5c().size() - 1];
            // The remaining entries are appended in their given order. The chain check relies on
            // this order, because each certificate must be issued by the one after it.
            for (int i = 1; i < attestationStatement.getX5c().size(); i++)
            {
                x5cCerts[i-1] = new EncodedCertificate2(attestationStatement.getX5c().get(i).getBytes());

                attestationResult.getCertificates().add(attestationStatement.getX5c().get(i).getBytes());
            }
        }

        // nounce = SHA256 of sigData
        Sha256Digest sha = new Sha256Digest();
        sha.update(sigData);
        // This 32-byte digest is the value the leaf extension must carry.
        nounce = sha.digest();

        // make sure certExtVal = nounce
        byte[] certExtVal = null;
        final String certExtId = "1.2.840.113635.100.8.2";
        X509Extension[] certExt = x509Cert.getExtensions(ObjectIdentifier.of(certExtId));
        // Exactly one matching extension is required; finding none or several both throw.
        if (certExt == null || certExt.length != 1)
        {
            throw new IllegalArgumentException("Can't verify attStmt because the cert extension " + certExtId + " is missing");
        }
        if (certExt != null && certExt.length == 1)
        {
            // Only the last 32 bytes of the extension value are compared, which skips any encoding
            // bytes in front. For example, a 38-byte value is copied starting at offset 6.
            certExtVal = new byte[nounce.length];
            System.arraycopy(certExt[0].getValue(), certExt[0].getValue().length - certExtVal.length,
                certExtVal, 0, certExtVal.length);

            EncodedCertificate certExtValEncCert = new EncodedCertificate(certExtVal);
            EncodedCertificate nounceEncCert = new EncodedCertificate(nounce);
            // Both byte arrays are wrapped in EncodedCertificate, so the match is decided by that
            // type's equals.
            if (!certExtValEncCert.equals(nounceEncCert))
            {
                throw new IllegalArgumentException("Can't verify attStmt because the cert extension " + certExtId +
                    " doesn't have a value equal to the nounce. nounce:" + ByteUtil.toHex(nounce) +
                    " CertExt:" + ByteUtil.toHex(certExtVal) );
            }
        }

        // Check key
        Map<?, ?> attestedPublicKey = credentialContext.getAttestedPublicKey();

        ECPoint certPointQ = x509Cert.getPublicKeyPoint();

        // These casts assume byte arrays. A value of another type fails at the cast, and a missing
        // entry fails when its length is read below.
        byte[] pubPointQBytesX = (byte[]) attestedPublicKey.get(AttestationUtil.PUBLIC_KEY_X);
        byte[] pubPointQBytesY = (byte[]) attestedPublicKey.get(AttestationUtil.PUBLIC_KEY_Y);
        // the cert coordinates unsigned in the length of the credential's, so that they align
        byte[] certPointQBytesX = BigIntegers.asUnsignedByteArray(pubPointQBytesX.length, certPointQ.getX());
        byte[] certPointQBytesY = BigIntegers.asUnsignedByteArray(pubPointQBytesY.length, certPointQ.getY());

        // pos counts the leading cert bytes to skip when the cert coordinate is longer than the
        // credential's. For example, 33 cert bytes against 32 gives pos 1, which lines cert byte 1
        // up with credential byte 0. When the lengths are equal, every byte is compared.
        int pos = 0;
        if (certPointQBytesX.length > pubPointQBytesX.length)
        {
            pos = certPointQBytesX.length - pubPointQBytesX.length;
        }

        for (int i = pos; i < certPointQBytesX.length; i++)
        {
            if (certPointQBytesX[i] != pubPointQBytesX[i-pos])
            {
                throw new IllegalArgumentException("The X-Coordinate of the attestation cert doesn't match " +
                    "the X-Coordinate of the credentials. " +
                    "x-cert:" + ByteUtil.toHex(certPointQBytesX) +
                    " x-cred:" + ByteUtil.toHex(pubPointQBytesX));
            }
        }

        // The Y coordinate goes through the same alignment and byte-by-byte comparison as X.
        pos = 0;
        if (certPointQBytesY.length > pubPointQBytesY.length)
        {
            pos = certPointQBytesY.length - pubPointQBytesY.length;
        }

        for (int i = pos; i < certPointQBytesY.length; i++)
        {
            if (certPointQBytesY[i] != pubPointQBytesY[i-pos])
            {
                throw new IllegalArgumentException("The Y-Coordinate of the attestation cert public key doesn't match " +
                    "the Y-Coordinate of the credentials public key. " +
                    "y-cert:" + ByteUtil.toHex(certPointQBytesY) +
                    " y-cred:" + ByteUtil.toHex(pubPointQBytesY));
            }
        }


        // Check cert chain
        EncodedCertificate2[] certChain = new EncodedCertificate2[attestationResult.getCertificates().size() + 1];
        // The array has one more slot than there are supplied certificates, so the embedded root
        // can be appended as the last link.
        for (int i = 0; i < attestationResult.getCertificates().size(); i++)
        {
            certChain[i] = new EncodedCertificate2(attestationResult.getCertificates().get(i));
        }
        // With the flag off, the chain must end at AppleAttestationRootCert.
        String rootCert = AppleAttestationRootCert;
        if (allowUnsupportedCryptoAlg)
            rootCert = AppleAttestationRootCertFAKE0;
        // Only the first PEM entry parsed from the chosen string is used.
        PemEntry[] rootCerts = PemReader.parseCertificates(rootCert);
        certChain[certChain.length - 1] = new EncodedCertificate2(rootCerts[0].getBytes());

        // Each certificate must be issued by the next, ending at the root. This loop runs even
        // when x5c holds one certificate, in which case the leaf is checked directly against the
        // root.
        for (int i = 0; i < certChain.length - 1; i++)
        {
            if (!certChain[i].isIssuedBy(certChain[i+1]))
            {
                Log.error("FIDO Apple Attestation cert chain is not valid. Cert=" + certChain[i] + " Issuer=" + certChain[i+1]);
                throw new IllegalArgumentException("FIDO Apple Attestation cert chain is not valid: "
                    + i + " is not signed by " + (i + 1));
            }
        }

        // The result's names come from the leaf subject, and the device type is a fixed label.
        attestationResult.setOrganization(x509Cert.getSubject().getOrganization());
        attestationResult.setCountry(x509Cert.getSubject().getCountry());
        attestationResult.setCommonName(x509Cert.getSubject().getCommonName());
        attestationResult.setDeviceType("Apple Device");
        attestationResult.setVerified(true);
        return attestationResult;
    }
}
