/*
 * Verifies an android-safetynet attestation statement by parsing its response bytes as a JWT and
 * checking the JWT against the credential being registered. The Base64 of SHA-256 over
 * authenticatorData followed by clientDataHash must equal the JWT nonce claim. The CTS and
 * integrity claims are then judged, and the leaf certificate from the JWT header's x5c list must
 * be issued to attest.android.com. Its RSA key must verify the JWT signature, adjacent
 * certificates must chain, and an optional timestampMs must fall within the last minute. Every
 * failed check throws IllegalArgumentException; on success the result is marked verified and
 * carries the leaf subject's names.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import welroren.secsignerext.*;

public class AndroidSafetyNetAttestationStatementVerifier extends AttestationStatementVerifier
{
    /**
     * Returns a result typed AnonymizationCA. The allowUnsupportedCryptoAlg flag is read only in
     * the CTS check, where it makes that check stricter; it does not widen the set of accepted JWT
     * algorithms.
     */
    @Override
    public AttestationResult verify(
        AttestationStatement attestationStatement,
        CredentialContext credentialContext,
        EncodedCertificate clientDataHash,
        boolean allowUnsupportedCryptoAlg)
        throws ParseException, IOException, CertificateVerificationException, AttestationException
    {
        // data to sign = authenticatorData + clientDataHash
        byte[] authenticatorData = credentialContext.getAuthenticatorData().getBytes();
        byte[] clientDataHashBytes = clientDataHash.getBytes();
        // Example: 37 bytes of authenticator data and a 32-byte hash give a 69-byte buffer, with
        // the hash starting at offset 37.
        byte[] sigData = new byte[authenticatorData.length + clientDataHashBytes.length];
        System.arraycopy(authenticatorData, 0, sigData, 0, authenticatorData.length);
        System.arraycopy(clientDataHashBytes, 0, sigData,
            authenticatorData.length, clientDataHashBytes.length);

        // Both ver and response must be present, and ver must be non-empty; the value of ver is
        // not examined further.
        if (attestationStatement.getVersion() == null ||
            attestationStatement.getVersion().isEmpty() ||
            attestationStatement.getResponse() == null)
        {
            Log.error("Verifying Attestation Statement with android-safetynet format failed because it's missing the ver and response key");
            throw new IllegalArgumentException("Verifying Attestation Statement with android-safetynet format failed because it's missing the ver and response key");
        }

        Log.debug("Verifying Attestation Statement with android-safetynet format");
        AttestationResult attestationResult = new AttestationResult();
        attestationResult.setType(AttestationType.AnonymizationCA);

        // new String(byte[]) decodes the response with the platform default charset before the JWT
        // is parsed.
        Jwt jwt = new Jwt(new String(attestationStatement.getResponse().getBytes()));
        // verify nonce
        Sha256Digest sha = new Sha256Digest();
        sha.update(sigData);
        // The comparison is between Base64 strings, so the claim must match this exact encoding. A
        // missing nonce claim makes equals return false, and the statement is rejected.
        String expectedNounce = Base64Util.encode(sha.digest());
        if (!expectedNounce.equals(jwt.getClaim("nonce")))
        {
            throw new IllegalArgumentException("FIDO Android-Safetynet Attestation is not valid because " +
                "expectedNounce " + expectedNounce + " doesn't equal nonce " + jwt.getClaim("nonce"));
        }

        String ctsProfileMatchClaim = jwt.getClaim("ctsProfileMatch");
        // Boolean.parseBoolean returns true only for the text true, in any letter case. An absent
        // or malformed ctsProfileMatch therefore counts as false and leads to the basicIntegrity
        // check.
        if (!Boolean.parseBoolean(ctsProfileMatchClaim))
        {
            String basicIntegrityClaim = jwt.getClaim("basicIntegrity");
            boolean basicIntegrity = Boolean.parseBoolean(basicIntegrityClaim);
            String ctsFalseMsg = "FIDO Android-Safetynet Attestation: " +
                "ctsProfileMatch is not true which means the device has not passed Android compatibility testing " +
                "and has not been approved as a Google-certified Android device. " +
                "But basicIntegrity is true which means the device likely wasn't tampered with. " +
                "However, the device hasn't necessarily passed Android compatibility testing.";

            // A device without basic integrity is always rejected; with the flag set, any CTS mismatch is rejected
            if (allowUnsupportedCryptoAlg || !basicIntegrity)
            {
                throw new IllegalArgumentException(basicIntegrity ? ctsFalseMsg :
                    "FIDO Android-Safetynet Attestation: ctsProfileMatch and basicIntegrity is false, " +
                    "which means the device was likely tampered with or is emulated.");
            }
            // Reaching this line means basicIntegrity is true and the flag is off. The CTS
            // mismatch then only produces a warning, and verification continues.
            Log.warn(ctsFalseMsg);
        }

        String alg = jwt.getHeader().getString("alg");
        // Each x5c entry is converted to its String form, keeping the original order; the leaf is
        // expected first.
        List<String> certsBase64 = jwt.getHeader().getJSONArray("x5c").toList().stream().map(String::valueOf).toList();

        // decode certs
        attestationResult.setCertificates(new LinkedList<>());
        for (String certB64 : certsBase64)
        {
            attestationResult.getCertificates().add(Base64Util.decode(certB64));
        }

        // Index 0 is the only certificate whose common name is checked, and it also supplies the
        // signing key. An empty x5c list fails at get(0).
        EncodedCertificate2 x509Cert = new EncodedCertificate2(attestationResult.getCertificates().get(0));
        if (!x509Cert.getSubject().getCommonName().equals("attest.android.com"))
        {
            throw new IllegalArgumentException("Verifying Attestation Statement with android-safetynet format failed " +
                "because the attestation cert is not issued to 'attest.android.com' but "
                + x509Cert.getSubject().getCommonName());
        }

        // verify signature
        Digest digest = null;
        // Only RS256, RS384 and RS512 map to a digest. Any other alg leaves digest null and is
        // rejected in the else branch below.
        switch (alg)
        {
            case "RS256":
                digest = new Sha256Digest();
                break;
            case "RS384":
                digest = new Sha384Digest();
                break;
            case "RS512":
                digest = new Sha512Digest();
                break;
            default:
                break;
        }

        if (digest != null)
        {
            // The modulus is read as an unsigned magnitude, so a set leading bit does not make it
            // negative.
            RsaPublicKey certKey = new RsaPublicKey(new BigInteger(1, x509Cert.getModulus()),
                new BigInteger(x509Cert.getExponent()));

            // The JWT signing input is hashed with the chosen digest, and the signature is checked
            // against that hash with the leaf key. For example, RS384 produces a 48-byte hash.
            digest.update(jwt.getSigningInput(), 0, jwt.getSigningInput().length);
            byte[] hash = digest.computeHash();
            boolean isValid = RsaSignatureVerifier.verify(jwt.getSignature(), hash, 0, hash.length, certKey);
            if (!isValid)
            {
                throw new IllegalArgumentException("FIDO Android-Safetynet Attestation failed " +
                    "because the JWT response could not be verified.");
            }
        }
        else
        {
            Log.error("Android-Safetynet JWT is not using a supported algorithm (alg="+alg+")");
            throw new IllegalArgumentException("FIDO Android-Safetynet Attestation failed " +
                "because the JWT response uses an unsupported algorithm: " + alg);
        }

        // Check cert chain
        if (attestationResult.getCertificates().size() > 1)
        {
            // Each certificate is parsed again from its decoded bytes and must be issued by the
            // next one, so the list runs from the leaf toward the root. A list with a single
            // certificate skips this block.
            EncodedCertificate2[] certChain = new EncodedCertificate2[attestationResult.getCertificates().size()];
            for (int i = 0; i < attestationResult.getCertificates().size(); i++)
            {
                certChain[i] = new EncodedCertificate2(attestationResult.getCertificates().get(i));
            }

            for (int i = 0; i < certChain.length - 1; i++)
            {
                if (!certChain[i].isIssuedBy(certChain[i + 1]))
                {
                    Log.error("FIDO Android-Safetynet Attestation cert chain is not valid. Cert=" + certChain[i] + " Issuer=" + certChain[i + 1]);
                    throw new IllegalArgumentException("FIDO Android-Safetynet Attestation cert chain is not valid: " + i + " is not signed by " + (i + 1));
                }
            }
        }

        // check that the timestamp is neither in the future nor too far in the past
        String timestampMsClaim = jwt.getClaim("timestampMs");
        // An absent or empty timestampMs skips both time checks. A non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        if (timestampMsClaim != null && !timestampMsClaim.isEmpty())
        {
            Date timestampMs = new Date(Long.valueOf(timestampMsClaim));
            if (new Date().before(timestampMs))
            {
                throw new IllegalArgumentException("FIDO Android-Safetynet Attestation failed because the timestampMs is in the future: " + timestampMs);
            }

            // Example: with the clock at 1,000,000 ms, a timestamp below 940,000 is rejected here,
            // and one above 1,000,000 was already rejected by the check above.
            if (timestampMs.before(new Date(System.currentTimeMillis() - 60_000L)))
            {
                throw new IllegalArgumentException("FIDO Android-Safetynet Attestation failed because the timestampMs is older than 1 minute: " + timestampMs);
            }
        }

        // The returned names come from the leaf certificate's subject; the device type is a fixed
        // label.
        attestationResult.setOrganization(x509Cert.getSubject().getOrganization());
        attestationResult.setCountry(x509Cert.getSubject().getCountry());
        attestationResult.setCommonName(x509Cert.getSubject().getCommonName());
        attestationResult.setDeviceType("Android Device");
        attestationResult.setVerified(true);
        return attestationResult;
    }
}
