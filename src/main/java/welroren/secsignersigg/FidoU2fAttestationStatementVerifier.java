/*
 * Verifies a fido-u2f attestation statement of the Basic type. It rebuilds the U2F signed data
 * from a zero byte, the RP ID hash, the client data hash, the credential ID and the credential's
 * public key as a 65-byte uncompressed point. That data is hashed with SHA-256, and the statement
 * signature is checked against the hash using the EC key of the first x5c certificate. The
 * credential's AAGUID must be sixteen zero bytes, and only the leaf certificate is recorded.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;

import welroren.secsignerext.*;

public class FidoU2fAttestationStatementVerifier extends AttestationStatementVerifier
{

    @Override
    public AttestationResult verify(
        AttestationStatement attestationStatement,
        CredentialContext credentialContext,
        EncodedCertificate clientDataHash,
        boolean allowUnsupportedCryptoAlg)
        throws ParseException, IOException
    {
        // Basic Attestation Type
        Log.debug("Verifying Attestation Statement with fido-u2f format and Basic Attestation Type");
        AttestationResult attestationResult = new AttestationResult();
        attestationResult.setType(AttestationType.BASIC);

        attestationResult.setCertificates(new LinkedList<>());
        EncodedCertificate2 x509Cert = new EncodedCertificate2(attestationStatement.getX5c().get(0).getBytes());
        attestationResult.getCertificates().add(attestationStatement.getX5c().get(0).getBytes());

        // data to sign = 0x00 || rpIdHash || clientDataHash || credentialID || publicKeyU2F
        byte[] rpIdHash = credentialContext.getRpIdHash().getBytes();
        byte[] credentialId = credentialContext.getCredentialId().getBytes();
        // Convert the EC key coordinates to uncompressed x9.62 bytes
        byte[] publicKeyU2f = new byte[65];
        byte[] x = (byte[]) credentialContext.getAttestedPublicKey().get(AttestationUtil.PUBLIC_KEY_X);
        byte[] y = (byte[]) credentialContext.getAttestedPublicKey().get(AttestationUtil.PUBLIC_KEY_Y);

        // Both coordinates must be exactly 32 bytes to fill the fixed 65-byte buffer. Byte 0 holds
        // the 0x04 uncompressed-point prefix, X occupies bytes 1 to 32, and Y occupies bytes 33 to
        // 64.
        if (x.length != 32 || y.length != 32 )
        {
            throw new IllegalArgumentException("Xpos or Ypos in public key is not 32 bytes long");
        }

        publicKeyU2f[0] = 4;
        System.arraycopy(x, 0, publicKeyU2f, 1, x.length);
        System.arraycopy(y, 0, publicKeyU2f, 33, y.length);


        // Example: a 32-byte rpIdHash, a 32-byte clientDataHash and a 16-byte credential ID give 1
        // + 32 + 32 + 16 + 65 = 146 bytes, with the credential ID at offset 65 and the key at
        // offset 81.
        byte[] sigData = new byte[1 + rpIdHash.length + clientDataHash.length() +
            credentialId.length + publicKeyU2f.length];
        sigData[0] = 0;
        System.arraycopy(rpIdHash, 0, sigData, 1, rpIdHash.length);
        System.arraycopy(clientDataHash.getBytes(), 0, sigData, 1 + rpIdHash.length, clientDataHash.length());
        System.arraycopy(credentialId, 0, sigData, 1 + rpIdHash.length + clientDataHash.length(), credentialId.length);
        System.arraycopy(publicKeyU2f, 0, sigData, 1 + rpIdHash.length + clientDataHash.length() + credentialId.length, publicKeyU2f.length);

        Sha256Digest sha = new Sha256Digest();
        sha.update(sigData);
        byte[] hash = sha.digest();

        byte[] sig = attestationStatement.getSignature().getBytes();

        ECPoint certPointQ = x509Cert.getPublicKeyPoint();

        // The verifier is built for the curve named by the certificate's key, and it receives the
        // precomputed hash rather than the raw data.
        EcSignatureVerifier ecSignatureVerifier =
            new EcSignatureVerifier(certPointQ.getCurveName());
        boolean isValid = ecSignatureVerifier.verify(sig, hash, certPointQ);

        if (!isValid)
        {
            throw new IllegalArgumentException("Can't verify attStmt because the sig "
                + ByteUtil.toHex(sig) +
                " doesn't match the expected hash " + ByteUtil.toHex(hash));
        }
        attestationResult.setVerified(true);

        attestationResult.setOrganization(x509Cert.getSubject().getOrganization());
        attestationResult.setCountry(x509Cert.getSubject().getCountry());
        attestationResult.setCommonName(x509Cert.getSubject().getCommonName());

        byte[] zeroAaguid = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // The AAGUID check runs after the signature check, so a bad signature is reported first. A
        // non-zero AAGUID throws, and no result is returned.
        if (!credentialContext.getAaguid().equals(new EncodedCertificate(zeroAaguid)))
        {
            throw new IllegalArgumentException("Can't verify attStmt because the AAGUID should be just 0x00 " +
                "but it's " + ByteUtil.toHex(credentialContext.getAaguid().getBytes()));
        }

        return attestationResult;
    }
}
