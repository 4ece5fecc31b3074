/*
 * Verifies a packed attestation statement whose signature covers authenticatorData followed by
 * clientDataHash. When x5c is present, it performs Basic attestation: the signature is checked
 * with the leaf certificate's key under the COSE algorithm in alg. The leaf must then be an X.509
 * v3, non-CA certificate with the OU Authenticator Attestation, a matching optional AAGUID
 * extension and a current validity period. Any further certificates must be unexpired and form an
 * issuer chain. Without x5c, it performs Self attestation and checks the signature with the
 * credential's own public key. Failures throw IllegalArgumentException.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;

import welroren.secsignerext.*;

public class PackedAttestationStatementVerifier extends AttestationStatementVerifier
{
    /**
     * The branch taken depends only on whether x5c is null, and each branch builds and returns its
     * own result object.
     */
    @Override
    public AttestationResult verify(
        AttestationStatement attestationStatement,
        CredentialContext credentialContext,
        EncodedCertificate clientDataHash,
        boolean allowUnsupportedCryptoAlg)
        throws ParseException, IOException, CertificateVerificationException
    {
        // verificationData = authenticatorData + clientDataHash
        byte[] authenticatorData = credentialContext.getAuthenticatorData().getBytes();
        byte[] clientDataHashBytes = clientDataHash.getBytes();
        // Example: 37 bytes of authenticator data plus a 32-byte hash yield 69 bytes. Both
        // branches verify their signatures over this exact concatenation.
        byte[] sigData = new byte[authenticatorData.length + clientDataHashBytes.length];
        System.arraycopy(authenticatorData, 0, sigData, 0, authenticatorData.length);
        System.arraycopy(clientDataHashBytes, 0, sigData,
            authenticatorData.length, clientDataHashBytes.length);

        if (attestationStatement.getX5c() != null)
        {
            // Basic Attestation Type
            Log.debug("Verifying Attestation Statement with packed format and Basic Attestation Type");
            AttestationResult attestationResult = new AttestationResult();
            attestationResult.setType(AttestationType.BASIC);

            EncodedCertificate2[] x5cCerts;
            attestationResult.setCertificates(new LinkedList<>());
            // Index 0 is the leaf: its key verifies the signature, and its fields are validated
            // below.
            EncodedCertificate2 x509Cert = new EncodedCertificate2(attestationStatement.getX5c().get(0).getBytes());
            attestationResult.getCertificates().add(attestationStatement.getX5c().get(0).getBytes());
            if (attestationStatement.getX5c().size() > 1)
            {
                x5cCerts = new EncodedCertificate2[attestationStatement.getX5c().size() - 1];
                for (int i = 1; i < attestationStatement.getX5c().size(); i++)
                {
                    x5cCerts[i - 1] =
                        new EncodedCertificate2(attestationStatement.getX5c().get(i).getBytes());
                    attestationResult.getCertificates().add(attestationStatement.getX5c().get(i).getBytes());
                }
            }

            byte[] sig = attestationStatement.getSignature().getBytes();

            // The COSE algorithm number is narrowed to int and mapped. The leaf's EC point, RSA
            // modulus and RSA exponent are all passed in, together with the signed data and the
            // signature.
            if (!AttestationUtil.verifySignature(
                AlgorithmMapper.fromCoseAlgorithm((int)attestationStatement.getAlg()),
                x509Cert.getPublicKeyPoint(), x509Cert.getModulus(), x509Cert.getExponent(),
                sigData, sig))
            {
                throw new IllegalArgumentException("Can't verify attStmt because the signature doesn't " +
                    "match the expected hash");
            }
            // verified is set before the certificate checks run. Any later failure throws, so the
            // result is returned only after every check passes.
            attestationResult.setVerified(true);

            // Validate the attestation certificate
            if (x509Cert.getVersion() != 2)
            {
                // The X.509 version field counts from zero, so a value of 2 means v3.
                throw new IllegalArgumentException("Can't verify attStmt because the version of the " +
                    "attestnCert is not 2 (v3) but " + x509Cert.getVersion());
            }

            if (!x509Cert.getSubject().getOrganizationalUnit().equals("Authenticator Attestation"))
            {
                throw new IllegalArgumentException("Can't verify attStmt because the Subject-OU of the " +
                    "attestnCert is not 'Authenticator Attestation' but " + x509Cert.getSubject().getOrganizationalUnit());
            }

            attestationResult.setOrganization(x509Cert.getSubject().getOrganization());
            attestationResult.setCountry(x509Cert.getSubject().getCountry());
            attestationResult.setCommonName(x509Cert.getSubject().getCommonName());

            // Basic constraints are read from the first matching extension and must not mark the
            // certificate as a CA.
            BasicConstraints bc = (BasicConstraints) x509Cert.getExtensions(ObjectIdentifier.of(ObjectIdentifier.BASIC_CONSTRAINTS))[0];
            if (bc.isCa())
            {
                throw new IllegalArgumentException("Can't verify attStmt because the cert extension basic " +
                    "constraint sets CA to true");
            }

            X509Extension[] certExt = x509Cert.getExtensions(ObjectIdentifier.of("1.3.6.1.4.1.45724.1.1.4"));
            // The AAGUID extension is optional. It is checked only when exactly one is present,
            // and in that case it must be non-critical.
            if (certExt != null && certExt.length == 1)
            {
                if (certExt[0].isCritical())
                {
                    throw new IllegalArgumentException("Can't verify attStmt because the cert extension " +
                        "1.3.6.1.4.1.45724.1.1.4 (id-fido-gen-ce-aaguid) is critical");
                }

                // The trailing bytes of the extension value, as many as the AAGUID holds, are
                // compared. For example, a 16-byte AAGUID and an 18-byte value are copied from
                // offset 2.
                byte[] certExtVal = new byte[credentialContext.getAaguid().length()];
                System.arraycopy(certExt[0].getValue(), certExt[0].getValue().length - certExtVal.length,
                    certExtVal, 0, certExtVal.length);

                EncodedCertificate certExtValEncCert = new EncodedCertificate(certExtVal);
                if (!certExtValEncCert.equals(credentialContext.getAaguid()))
                {
                    throw new IllegalArgumentException("Can't verify attStmt because the cert extension " +
                        "1.3.6.1.4.1.45724.1.1.4 (id-fido-gen-ce-aaguid) doesn't have a value " +
                        "equal to the AAGUID. AAGUID:" + ByteUtil.toHex(credentialContext.getAaguid().getBytes()) +
                        " ExtAAGUID:" + ByteUtil.toHex(certExtVal) );
                }
            }

            // Check certificate expiration date
            if (new Date().after(x509Cert.getNotAfter()))
            {
                throw new IllegalArgumentException("FIDO Packed Attestation cert chain is not valid: " +
                    "attestnCert has a validNotAfter date of " + x509Cert.getNotAfter());
            }
            // Together with the check above, this requires the leaf to be valid now: being past
            // notAfter or before notBefore both throw.
            if (new Date().before(x509Cert.getNotBefore()))
            {
                throw new IllegalArgumentException("FIDO Packed Attestation cert chain is not valid: " +
                    "attestnCert has a validNotBefore date of " + x509Cert.getNotBefore());
            }

            // Check cert chain
            if (attestationResult.getCertificates().size() > 1)
            {
                // Chain checks run only when there are two or more certificates. Each one is
                // parsed again and must not be past its notAfter date.
                EncodedCertificate2[] certChain = new EncodedCertificate2[attestationResult.getCertificates().size()];
                for (int i = 0; i < attestationResult.getCertificates().size(); i++)
                {
                    certChain[i] = new EncodedCertificate2(attestationResult.getCertificates().get(i));

                    if (new Date().after(certChain[i].getNotAfter()))
                    {
                        throw new IllegalArgumentException("FIDO Packed Attestation cert chain is not valid: " +
                            "certs[" + i + "] has a validNotAfter date of " + certChain[i].getNotAfter());
                    }
                }

                // Each certificate must be issued by the next, so x5c is expected to run from the
                // leaf upward.
                for (int i = 0; i < certChain.length - 1; i++)
                {
                    if (!certChain[i].isIssuedBy(certChain[i+1]))
                    {
                        Log.error("FIDO Packed Attestation cert chain is not valid. Cert=" + certChain[i] + " Issuer=" + certChain[i+1]);
                        throw new IllegalArgumentException("FIDO Packed Attestation cert chain is not valid: "
                            + i + " is not signed by " + (i + 1));
                    }
                }
            }

            return attestationResult;
        }
        else
        {
            // Self Attestation Type
            Log.debug("Verifying Attestation Statement with packed format and Self Attestation Type");
            AttestationResult attestationResult = new AttestationResult();
            attestationResult.setType(AttestationType.SELF);

            // Self attestation verifies with the credential's attested public key map. This branch
            // sets no certificates or subject names on the result.
            if (!AttestationUtil.verifySignature(
                credentialContext.getAttestedPublicKey(),
                sigData, attestationStatement.getSignature().getBytes()))
            {
                throw new IllegalArgumentException("Can't verify attStmt because the sig "
                    + ByteUtil.toHex(attestationStatement.getSignature().getBytes()) +
                    " doesn't match.");
            }
            attestationResult.setVerified(true);

            return attestationResult;
        }
    }
}
