/*
 * Maps an attestation format name to its verifier. Callers get an instance from forFormat, then
 * call verify with the statement, the credential context and the client data hash.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Objects;

abstract public class AttestationStatementVerifier
{

    abstract public AttestationResult verify(AttestationStatement attestationStatement,
                                             CredentialContext credentialContext,
                                             EncodedCertificate clientDataHash,
                                             boolean allowUnsupportedCryptoAlg)
        throws ParseException, AttestationException, IOException, CertificateVerificationException;

    /**
     * toLowerCase makes matching ignore letter case, so PACKED and packed both give a packed
     * verifier. Each call creates a new instance. A null name throws NullPointerException, and an
     * unknown name throws IllegalArgumentException.
     */
    public static AttestationStatementVerifier forFormat(String attestationFormat)
    {
        Objects.requireNonNull(attestationFormat);
        switch (attestationFormat.toLowerCase())
        {
            case "none":
                return new NoneAttestationStatementVerifier();

            case "packed":
                 return new PackedAttestationStatementVerifier();

            case "tpm":
                return new TpmAttestationVerifier();

            case "android-key":
                return new AndroidKeyAttestationFormat();

            case "android-safetynet":
                return new AndroidSafetyNetAttestationStatementVerifier();

            case "fido-u2f":
                return new FidoU2fAttestationStatementVerifier();

            case "apple":
                return new AppleAttestationStatementVerifier();
        }
        throw new IllegalArgumentException("Could not verify the attestation statement as the format '" +
            attestationFormat.toLowerCase() +
            "' is unknown.");
    }
}
