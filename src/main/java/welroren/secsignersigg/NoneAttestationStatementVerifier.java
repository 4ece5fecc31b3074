/*
 * Handles the none attestation format, which skips all verification.
 */
package welroren.secsignersigg;

import welroren.secsignerext.*;

public class NoneAttestationStatementVerifier extends AttestationStatementVerifier
{

    /**
     * Returns an unverified result of type NONE, but only when the statement has neither x5c nor a
     * signature; if either is present, it throws IllegalArgumentException.
     */
    @Override
    public AttestationResult verify(
        AttestationStatement attestationStatement,
        CredentialContext credentialContext,
        EncodedCertificate clientDataHash,
        boolean allowUnsupportedCryptoAlg)
    {
        Log.debug("Skipping verification of Attestation Statement because format is 'None'");
        AttestationResult attestationResult = new AttestationResult();
        attestationResult.setType(AttestationType.NONE);
        attestationResult.setVerified(false);
        if (attestationStatement.getX5c() == null &&
            attestationStatement.getSignature() == null)
        {
            return attestationResult;
        }
        else
        {
            throw new IllegalArgumentException("Attestation Format is 'none' but the attestation statement contains a certificate and/or signature.");
        }
    }
}
