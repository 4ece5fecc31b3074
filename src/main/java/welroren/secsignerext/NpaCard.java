package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Card implementation for the German ID card (Personalausweis, nPA).
 */
public class NpaCard extends AbstractCard implements EncryptionContext {


    /**
     * Returned by getIvSize, getKeySize, getBlockSize and getTagSize. The field is static and
     * mutable, so a change affects every instance.
     */
    protected static int defaultRetryCount = 5;

    /** 1 once the eSign application has been selected, 0 otherwise. */
    private int authState = 0;

    /**
     * Creates the card. When it is used for signing, PACE is run with the
     * access code.
     *
     * @param accessCode The access code used as PACE secret.
     * @throws WorkflowException on any error.
     */
    public NpaCard(CardSession cardSession, boolean forSigning, String accessCode, MessageListener messageListener)
        throws CardStatusException, WorkflowException {

        super(cardSession, (byte) 2, (byte)4, false);

        // The reader must implement ReaderCapabilities, or this cast throws ClassCastException
        // before anything is logged.
        ReaderCapabilities capabilities = (ReaderCapabilities) getActiveApplet();

        /* Check if the reader actually supports PACE with secure PIN entry. */
        boolean paceSecurePin = capabilities.supportsPaceWithSecurePin();
        boolean eidFunction = capabilities.supportsEidFunction();
        boolean esign = capabilities.supportsESignFunction();

        Log.info("Reader supports PACE with secure PIN entry: " + paceSecurePin);
        Log.info("Reader supports the eID function by itself: " + eidFunction);
        Log.info("Reader supports the eSign function: " + esign);

        // When the card is not used for signing, the constructor only logs the reader's
        // capabilities and touches the card no further.
        if (forSigning) {

            // A reader without the eSign function fails here, before any PACE traffic is sent to
            // the card.
            if (!esign) {
                throw new WorkflowException("A comfort card reader is required to create electronic signatures using the ID card.");
            }

            if (null != messageListener)
                messageListener.showStatus(Messages.get(10280112));

            AccessCode ac = new AccessCode(accessCode);
            // Default options and no certificate description. A wrong access code surfaces as a
            // WorkflowException from performPace.
            try {
                performPace(new PaceOptions(), ac, null);
            }
            finally {
                if (null != messageListener)
                    messageListener.closeWindow();
            }

            // Clears the secure messaging state that PACE just set, and sets authState back to 0.
            // The next selectESignApplication call then sends the SELECT again instead of skipping
            // it.
            resetSecureMessaging();
            resetPinState();

            openWithRetry();

        }

    }

    /**
     * Starts the "Password Authenticated Connection Establishment" protocol between
     * the reader and the NPA card. Starts secure messaging unless the reader
     * provides its own PACE tunnel.
     *
     * @param options A set of options specific to the PACE protocol.
     * @param secretInput Contains the secret according to the selected PACE password
     *                    type.
     * @param certificateDescription Optional data passed to the reader's own
     *                               PACE implementation.
     * @return Some data from the executed PACE protocol.
     * @throws WorkflowException on any error.
     */
    public PaceResult performPace(PaceOptions options, SecretInput secretInput,
                                  byte[] certificateDescription)
        throws WorkflowException {

        PaceResult paceResult;
        ReaderCapabilities capabilities = (ReaderCapabilities) getActiveApplet();

        /* Check if the reader actually supports PACE with secure PIN entry. */
        boolean paceSecurePin = capabilities.supportsPaceWithSecurePin();

        // Any failure from either PACE path is logged and rethrown as a WorkflowException carrying
        // the original message.
        try {

            if (paceSecurePin) {
                paceResult = capabilities.performPace(options, secretInput, certificateDescription);
            }
            else {
                paceResult = runPace(options, secretInput);
            }

        }
        catch (Exception ex) {
            Log.exception(ex);
            throw new WorkflowException("PACE failed: " + ex.getMessage());
        }

        // With a reader that runs PACE itself, this card keeps no secure messaging state. The
        // reader's tunnel then protects the traffic.
        if (paceSecurePin) {
            Log.debug("No secure messaging started after PACE, since the tunnel " +
                  "provided by the comfort card reader will be used.");
        }
        else {

            // The same encryption key is passed for both the first and second key arguments. The
            // state starts with a zero BigInteger.
            setSecureMessaging(
              new SecureMessagingState(
                                 false,
                                 paceResult.getEncryptionKey(),
                                 paceResult.getEncryptionKey(),
                                 paceResult.getMacKey(),
                                 null,
                                 BigInteger.ZERO
                                )
                               );

        }

        return paceResult;

    }

    /**
     * Executes the complete PACE handshake.
     * 
     * @param options The PACE options required for executing the protocol.
     * @param secret The secret required for the PACE protocol.
     * @return Some data from the executed PACE protocol.
     * @throws WorkflowException on any error.
     */
    private final PaceResult runPace(PaceOptions options, SecretInput secret)
        throws WorkflowException {

        // Kept for the PaceResult and parsed once. Its map and key agreement parameters drive
        // every later step.
        byte[] efCardAccess;
        CardAccessFile cardAccessFile;
        try {
            /* Read the EF.CardAccess file of the ID card. */
            efCardAccess = readCardAccess();
            cardAccessFile = new CardAccessFile(efCardAccess);
        }
        catch (ParseException ex) {
            Log.exception(ex);
            throw new WorkflowException("Could not read EF.CardAccess: " + ex.getMessage());
        }

        /* Send the PACE MSE command. */
        try {
            // P1/P2 are 0xC1/0xA4, and the password id of the secret goes in as the key shorthand.
            // Null options add no PACE option bytes to the MSE data.
            sendMseCommand(this,
                           0xC1, 0xA4,
                           CryptoParams.PACE_PROTOCOL, secret.getPasswordId(),
                           null, null, -1, options, null);
        }
        catch (CardStatusException ex) {
            throw new WorkflowException("Could not initialize PACE: " + ex.getMessage());
        }

        /* Get the encrypted nonce from the card. */
        GeneralAuthResponse responseStep1;
        try {
            // Step 1 sends an empty 7C template with the chaining bit set (chaining = false); the
            // card answers with the encrypted nonce.
            responseStep1 = sendGeneralAuthenticate(this, false, new byte[0], 1);
        }
        catch (Exception ex) {
            throw new WorkflowException("Could not get the encrypted nonce from the card during PACE: " + ex.getMessage());
        }
        byte[] encryptedNonce = responseStep1.getEncryptedNonce();

        /* Derive a key from the password. */
        AesKey passwordKey;
        try {
            // The password key uses counter 3, so it can never coincide with the session keys,
            // which use counters 1 and 2.
            passwordKey = deriveKeyFromPassword(secret);
        }
        catch (KeyDerivationException ex) {
            throw new WorkflowException("Could not derive a key from the password during PACE: " + ex.getMessage());
        }

        /* Decrypt the encrypted nonce using the password key with an all-zero IV. */
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The stream works on whole blocks. An encrypted nonce whose length is not a multiple of
        // the block length fails in finish() and is reported as a decryption failure.
        EncryptOutputStream eos = new EncryptOutputStream(baos, passwordKey, false, false);
        BigInteger nonce;
        try {
            eos.write(new byte[passwordKey.getBlockLength()]);
            eos.write(encryptedNonce);
            eos.finish();
            // Sign value 1 makes the nonce non-negative even when its first byte is 0x80 or
            // higher. A negative value would break the generator multiplication below.
            nonce = new BigInteger(1, baos.toByteArray());
        }
        catch (Exception ex) {
            throw new WorkflowException("Could not decrypt the nonce from the card during PACE: " + ex.getMessage());
        }

        EcKeyPair mapKeyPair;
        try {
            // A fresh ephemeral key pair is generated on every PACE run. It is never reused.
            mapKeyPair = cardAccessFile.getMapParameters().generateKeyPair(new SecureRandom());
        }
        catch (ParseException ex) {
            throw new WorkflowException("Could not generate an ephemeral map key pair during PACE: " + ex.getMessage());
        }

        byte[] o_mapKeyPairEncoded;
        try {
            o_mapKeyPairEncoded  = mapKeyPair.getPublicPoint().encode();
        }
        catch (IOException ex) {
            throw new WorkflowException("Could not encode the ephemeral map key pair during PACE: " + ex.getMessage());
        }

        // TLV 81 LL key. Example: a 65-byte encoded point gives 81 41 followed by the 65 bytes, 67
        // bytes in all.
        byte[] mapEphemeralKeys = new byte[o_mapKeyPairEncoded.length + 2];
        mapEphemeralKeys[0] = (byte) 0x81;
        // The length fits in one byte only. Encodings of 256 bytes or more would be cut by the
        // cast.
        mapEphemeralKeys[1] = (byte) o_mapKeyPairEncoded.length;
        System.arraycopy(o_mapKeyPairEncoded, 0, mapEphemeralKeys, 2, o_mapKeyPairEncoded.length);

        GeneralAuthResponse responseStep2;
        try {
            responseStep2 = sendGeneralAuthenticate(this, false, mapEphemeralKeys, 2);
        }
        catch (Exception ex) {
            throw new WorkflowException("Could not send the ephemeral map key pair to the card during PACE: " + ex.getMessage());
        }

        EcPoint mapPointPCD;
        final EcPoint mapGeneratorMapped;

        try {
            // The card's map public key must lie on the curve of the map parameters, or the parse
            // fails and PACE stops.
            mapPointPCD = new EcPoint(cardAccessFile.getMapParameters(), responseStep2.getMapPublicKey());
            mapGeneratorMapped = cardAccessFile.getMapParameters().computeSharedPoint(mapKeyPair.getPrivateKey(), mapPointPCD);

        }
        catch (Exception ex) {
            throw new WorkflowException("Could not perform key agreement with the map keys during PACE: " + ex.getMessage());
        }

        EcKeyPair keysStep3;
        byte[] encodedKeysStep3;
        try {
            /* Map the generator: the nonce times the generator plus the
             * shared point of the map key agreement. */
            final EcPoint addition = cardAccessFile.getMapParameters().getGenerator().multiply(nonce);

            /* Use the mapped generator for the ephemeral key pair. */
            final EcPoint mappedGenerator = addition.add(mapGeneratorMapped);
            // The ephemeral key pair below must use this mapped generator, not the original one.
            // Otherwise the card computes a different shared secret and the token check fails.
            cardAccessFile.getKeyAgreementParameters().setGenerator(mappedGenerator);

            keysStep3 = cardAccessFile.getKeyAgreementParameters().generateKeyPair(new SecureRandom());
            encodedKeysStep3 = keysStep3.getPublicPoint().encode();
            
            
        }
        catch (Exception ex) {
            throw new WorkflowException("Could not perform key agreement during PACE: " + ex.getMessage());
        }

        // Same one-byte TLV as above, with tag 83 for the ephemeral public key.
        final byte[] keysToTransmit = new byte[encodedKeysStep3.length + 2];
        keysToTransmit[0] = (byte) 0x83;
        keysToTransmit[1] = (byte) encodedKeysStep3.length;
        System.arraycopy(encodedKeysStep3, 0, keysToTransmit, 2, encodedKeysStep3.length);

        GeneralAuthResponse responseStep3;
        try {
            responseStep3 = sendGeneralAuthenticate(this, false, keysToTransmit, 4);
        }
        catch (Exception ex) {
            throw new WorkflowException("Could not send the ephemeral key to the card during PACE: " + ex.getMessage());
        }

        final EcPoint ephermeralPointPCD;
        try {
            ephermeralPointPCD = new EcPoint(cardAccessFile.getKeyAgreementParameters(), responseStep3.getEphemeralPublicKey());
        }
        catch (Exception ex) {
            throw new WorkflowException("Could not parse the card's ephemeral key during PACE: " + ex.getMessage());
        }

        /* Agree on a shared secret. */
        byte[] sharedSecretPCD;
        try {
            // Both session keys come from this one secret, so the card must have used the same
            // mapped generator.
            sharedSecretPCD = cardAccessFile.getKeyAgreementParameters().computeSharedSecret(keysStep3.getPrivateKey(), ephermeralPointPCD);
        }
        catch (Exception ex) {
            throw new WorkflowException("Could not perform last key agreement during PACE: " + ex.getMessage());
        }

        AesKey kenc;
        AesKey kmac;
        try {
            // Counter 1 gives the encryption key and counter 2 gives the MAC key. No certificate
            // hash is used in PACE.
            kenc = deriveEncryptionKey(sharedSecretPCD, null);
            kmac = deriveMacKey(sharedSecretPCD, null);
        }
        catch (Exception ex) {
            throw new WorkflowException("Secure messaging key derivation failed during PACE: " + ex);
        }

        MacCalculator macCalculator;
        byte[] input4TokenToCard;
        byte[] sessionId;
        try {
            /* Compute the authentication token using the MAC key (kmac). */
            macCalculator = new MacCalculator(kmac);
            // The terminal's token is a MAC over the card's ephemeral key, and the card's token is
            // a MAC over ours. Swapping the inputs makes both checks fail.
            input4TokenToCard = ephermeralPointPCD.encodeWithOid(CryptoParams.encodeOid(CryptoParams.PACE_PROTOCOL), false);
            // The session id is the compressed encoding of the card's ephemeral point, returned in
            // the PaceResult.
            sessionId = ephermeralPointPCD.getXBytes();
        }
        catch (Exception ex) {
            throw new WorkflowException("Could not prepare the auth token during PACE: " + ex.getMessage());
        }
        // The MAC is cut to 8 bytes, so the token element below is 85 08 followed by 8 bytes.
        byte[] authToken = macCalculator.computeMac(input4TokenToCard, 8);

        /* Send the token to the card and receive the card auth token. */
        GeneralAuthResponse responseStep4;
        byte[] tokenToTransmit = new byte[authToken.length + 2];
        tokenToTransmit[0] = (byte) 0x85;
        tokenToTransmit[1] = (byte) authToken.length;
        System.arraycopy(authToken, 0, tokenToTransmit, 2, authToken.length);
        try {
            // The last GENERAL AUTHENTICATE of the chain (chaining = true gives CLA 0x00).
            responseStep4 = sendGeneralAuthenticate(this, true, tokenToTransmit, 56);
        }
        catch (Exception ex) {
            throw new WorkflowException("Could not send the auth token to the card during PACE: " + ex.getMessage());
        }
        byte[] cardAuthToken = responseStep4.getAuthToken();
        byte[] authRef = responseStep4.getAuthReference();
        // The references are only logged here. They are still passed on in the PaceResult.
        if (null != authRef) {
            Log.debug("Ignored auth ref from card " + new String(authRef));
        }
        byte[] prevAuthRef = responseStep4.getPreviousAuthReference();
        if (null != prevAuthRef) {
            Log.debug("Ignored previous auth ref from card " + new String(prevAuthRef));
        }

        /* Compute the expected auth token for the card. */
        byte[] tokenInput;
        try {
            tokenInput = keysStep3.getPublicPoint().encodeWithOid(CryptoParams.encodeOid(CryptoParams.PACE_PROTOCOL), false);
        }
        catch (Exception ex) {
            throw new WorkflowException("Could not prepare the card's auth token comparison card during PACE: " + ex.getMessage());
        }
        byte[] expectedCardAuthToken = macCalculator.computeMac(tokenInput, 8);

        /* Compare the expected token and the received one. */
        if (!Arrays.equals(expectedCardAuthToken, cardAuthToken)) {
            // A null or short token from the card also lands here, because Arrays.equals then
            // returns false.
            throw new WorkflowException("Received wrong PACE auth token from the card.");
        }

        return new PaceResult(sessionId, efCardAccess, kenc, kmac, authRef, prevAuthRef);

    }

    /**
     * Derives the encryption key with counter 1, giving 16 bytes of key material. The certificate
     * hash may be null.
     */
    public static AesKey deriveEncryptionKey(byte[] sharedSecret, byte[] certificateHash)
        throws KeyDerivationException {
        byte[] keyMaterial = deriveKeyMaterial(sharedSecret, certificateHash, 1);
        return new AesKey(keyMaterial);
    }

    /**
     * Derives the MAC key based on a shared secret, with a counter c = 2.
     * The key length is 16.
     *
     * @param sharedSecret The shared secret.
     * @param certificateHash Optional data appended to the shared secret, or null.
     * @return The key derived from the shared secret.
     */
    public static AesKey deriveMacKey(byte[] sharedSecret, byte[] certificateHash)
        throws KeyDerivationException {
        byte[] keyMaterial = deriveKeyMaterial(sharedSecret, certificateHash, 2);
        return new AesKey(keyMaterial);
    }

    /**
     * Derives a key from a PACE password, with a counter c = 3.
     *
     * @param secretInput The secret used for the PACE protocol.
     * @return The encryption (password) key.
     * @throws KeyDerivationException on any error.
     */
    private static AesKey deriveKeyFromPassword(SecretInput secretInput)
        throws KeyDerivationException {
        // The secret must be a byte[], or the cast throws ClassCastException. No certificate hash
        // is used.
        byte[] keyMaterial = deriveKeyMaterial(secretInput.getSecret(), (byte[]) null, 3);
        return new AesKey(keyMaterial);
    }

    /**
     * Derives secure messaing key material from a shared secret and optionally
     * also from the hash of a CV certificate.
     *
     * @param sharedSecret A shared secret or another source.
     * @param certificateHash The hash of the CV certificate for EAC, or null.
     * @param counter A counter applied to the shared secret.
     * @return The key material derived from the shared secret.
     */
    private static byte[] deriveKeyMaterial(byte[] sharedSecret,
                                            byte[] certificateHash,
                                            int counter) {

        // A null certificate hash is allowed, but a null shared secret is not.
        if (null == sharedSecret) {
            throw new NullPointerException("The shared secret for key derivation is null.");
        }

        // Example: a 32-byte secret and no hash with counter 1 give 36 input bytes, ending 00 00
        // 00 01.
        int length1 = sharedSecret.length;
        int length2 = null == certificateHash ? 0 : certificateHash.length;

        /* The input for the hash is the shared secret, the optional
         * certificate hash and a four-byte big-endian counter. */
        byte[] input = new byte[length1 + length2 + 4];
        // The counter's byte is written to the final position of this array; only its low 8 bits
        // survive, so a counter of 257 acts like 1.
        System.arraycopy(sharedSecret, 0, input, 0, length1);
        if (null != certificateHash) {
            System.arraycopy(certificateHash, 0, input, length1, length2);
        }

        /* Only the last byte of the counter is set; the other three stay 0x00. */
        input[input.length - 1] = (byte) counter;

        /* create a hash function*/
        HashFunction hashFunction = new HashFunction();

        /* The hash of the input data is then calculated.
         * The first 16 byte of the hash are used as key material. */
        hashFunction.update(input);
        byte[] hash = hashFunction.digest();

        // The hash function's digest must be at least 16 bytes long, or arraycopy throws.
        byte[] keyMaterial = new byte[16];
        System.arraycopy(hash, 0, keyMaterial, 0, keyMaterial.length);

        return keyMaterial;
    }

    /**
     * Reads the EF.CardAccess file.
     * 
     * @return The content of the EF.CardAccess file.
     * @throws WorkflowException on any error.
     */
    private final byte[] readCardAccess() throws WorkflowException {

        // Any failure, including a missing file or a read error, is rethrown as a
        // WorkflowException.
        try {

            /* Read the EF.CardAccess file. */
            return readFile(selectFile(0x0C011C, (byte) 2, (byte) 4, false));

        }
        catch (Exception ex) {
            throw new WorkflowException("Could not read EF.CardAccess: " + ex.getMessage());
        }

    }

    /** Resets the state of the secure messaging and the cards authentication
     * with the actual card. */
    @Override
    public void resetSecureMessaging()
        throws CardStatusException, WorkflowException {
        // The flag is cleared first, so the eSign application is selected again even if the
        // superclass reset throws.
        authState = 0;
        setSecureMessaging((SecureMessagingState) null);
        super.resetSecureMessaging();
    }

    @Override
    protected void reinitialize()
        throws CardStatusException, WorkflowException {
        // Reconnecting clears both the session keys and the PIN state. The next connect then
        // selects the eSign application anew.
        resetSecureMessaging();
        resetPinState();
    }

    /** The AID of the application containing the eSign key. */
    private static final byte[] eSignAid = {
        (byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x01,
        (byte) 0x67, (byte) 0x45, (byte) 0x53, (byte) 0x49,
        (byte) 0x47, (byte) 0x4E
    };

    /**
     * Selects the application containing the eSign key.
     * 
     * @throws CardStatusException When a problem occurs with the card.
     */
    private final void selectESignApplication()
        throws CardStatusException, WorkflowException {

        /* Select the eSign application. */
        if (authState != 1) {

            // A 5-byte header plus the 10-byte AID gives a 15-byte SELECT with a short Lc.
            byte[] selectApdu = new byte[5 + eSignAid.length];

            selectApdu[0] = (byte) 0x00; // CLA
            selectApdu[1] = (byte) 0xA4; // INS
            selectApdu[2] = (byte) 0x04; // P1
            selectApdu[3] = (byte) 0x0C; // P2
            selectApdu[4] = (byte) eSignAid.length; // Lc
            System.arraycopy(eSignAid, 0, selectApdu, 5, eSignAid.length);

            // The response is expected to hold at least the two status bytes.
            byte[] sw = transmit(selectApdu);

            // Any status other than 90 00 throws, and authState keeps its old value.
            if (sw[sw.length - 2] != (byte) 0x90
                || sw[sw.length - 1] != (byte) 0x00) {
                throw new CardStatusException(sw[sw.length - 2], sw[sw.length - 1],
                                              Messages.format(13000069, HexUtil.toHex(eSignAid)));
            }

        }

        // Set even when the SELECT was skipped. It stays 1 until resetSecureMessaging or
        // resetPinState clears it.
        authState = 1;

    }

    /** Resets the state of the PIN verification. */
    @Override
    protected void resetPinState()
        throws CardStatusException, WorkflowException {
        super.resetPinState();
        authState = 0;
    }

    @Override
    protected void selectAppOnConnect()
        throws WorkflowException, CardStatusException {
        selectESignApplication();
    }

    /** Sets a new PIN with a RESET RETRY COUNTER command.
     The new PIN is sent in the command data.
     @param newPin A new value for the password.
     @throws CardStatusException When a problem occurs with the card.
     @throws WorkflowException When a problem occurs with the application. */
    private final void resetRetryCounter(SecretInput newPin)
        throws CardStatusException, WorkflowException {

        Log.info("Setting a new " + newPin.getName());

        // The secret must be a byte[]. The cast fails for any other type.
        byte[] newPinBytes = newPin.getSecret();

        /* Send a RESET RETRY COUNTER APDU with the new PIN to the card. */
        byte[] resetPinApdu = new byte[7 + newPinBytes.length];

        resetPinApdu[0] = (byte) 0x00; // CLA
        resetPinApdu[1] = (byte) 0x2C; // INS
        resetPinApdu[2] = (byte) 0x02; // P1 = new password with no additional input
        resetPinApdu[3] = (byte) newPin.getPasswordId(); // P2 = password id
        // Extended Lc 00 HH LL. Example: a 6-digit PIN gives 00 00 06 and a 13-byte APDU.
        resetPinApdu[4] = (byte) 0x00; // extended Lc
        resetPinApdu[5] = (byte) ((newPinBytes.length >> 8) & 0xFF); // first byte of Lc     = new PIN length
        resetPinApdu[6] = (byte) (newPinBytes.length & 0xFF); // second byte of Lc
        System.arraycopy(newPinBytes, 0, resetPinApdu, 7, newPinBytes.length);

        byte[] response = transmit(resetPinApdu);

        // The bytes are sign-extended. The comparison below against (byte) 0x90 still matches,
        // because both sides are widened the same way.
        int sw1 = response[response.length - 2];
        int sw2 = response[response.length - 1];
        if (sw1 == (byte) 0x90 && sw2 == (byte) 0x00) {
            return;
        }

        throw new CardStatusException(sw1, sw2, "Reset retry counter failed");

    }

    private final void setNewPinSecure(SecretInput newPin)
        throws CardStatusException, WorkflowException {

        Log.info("Setting a new " + newPin.getName() + " with secure PIN entry.");

        // The header only, with no data field: the new PIN comes from the reader's keypad.
        byte[] apdu = new byte[4];

        apdu[0] = (byte) 0x00; // CLA
        apdu[1] = (byte) 0x2C; // INS
        apdu[2] = (byte) 0x02; // P1 = new password with no additional input
        apdu[3] = (byte) newPin.getPasswordId(); // P2 = password id

        // the PIN is entered at the reader
        byte[] startResponse = transmitWithSecurePinEntry(apdu, 6, (byte) 1, 8, 8, null);

        if (startResponse[startResponse.length - 2] == (byte) 0x90 && startResponse[startResponse.length - 1] == (byte) 0x00) {
            return;
        }
        // wrong pin: 63 Cx, x retries left
        if (99 == startResponse[startResponse.length -2] && -64 == (byte) (startResponse[startResponse.length - 1]&0xF0) ) {

            // The low nibble of SW2 is the number of tries left. Example: 63 C2 means 2.
            int retryCount = startResponse[startResponse.length - 1] & 0x0F;
            throw new WorkflowException(603, Messages.format(13000017, "" + retryCount), retryCount);
        }
        throw new CardStatusException(startResponse[startResponse.length - 2], startResponse[startResponse.length - 1], Messages.get(13000012));

    }
    
    @Override
    public byte[] signHash(byte[] data, byte[] identifierOfKey, Digest hashing, boolean pss, byte[] salt) throws WorkflowException {
        throw new WorkflowException(Messages.get(13000074));
    }

    @Override
    protected byte[] computeSignature(byte[] identifierOfKey, byte[] digest, boolean pss,
                                      ApduMode apduMode, int cryptographAlgorithm, boolean contactless)
            throws CardStatusException, WorkflowException {
        // Rejected before any APDU is sent, because PSS padding does not apply to this card's ECC
        // key.
        if (pss) {
            throw new WorkflowException(
                "Cannot use RSA-PSS padding with an ECC key.");
        }
        return super.computeSignatureWithKeyIndex(identifierOfKey, digest, pss,
                                          apduMode,
                                          cryptographAlgorithm,
                                          contactless);
    }

    @Override
    public byte[] decryptData(byte[] encryptedData) throws WorkflowException {
        throw new WorkflowException(Messages.get(13000074));
    }

    @Override
    public byte[] getAuthCertificate() {
        Log.info("nPA never has an auth cert.");
        return null;
    }

    @Override
    public void setCertificateData(byte[] certificate) throws WorkflowException {
        throw new WorkflowException(Messages.get(13000074));
    }

    @Override
    public void setKeyData(byte[] publicKey) throws WorkflowException {
        throw new WorkflowException(Messages.get(13000074));
    }

    @Override
    public boolean isPinPadPresent() {
        return false;
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public byte[] encryptData(byte[] identifierOfKey) throws WorkflowException {
        throw new WorkflowException(Messages.get(13000074));
    }

    @Override
    public void setSecretData(byte[] keyData, byte[] cryptographAlgorithm)
        throws WorkflowException {
        throw new WorkflowException(Messages.get(13000074));
    }

    /**
     * Runs PACE with the given secret and sets a new PIN.
     * @param puk The secret used for PACE.
     * @param newPin The new PIN.
     * @throws WorkflowException When a problem occurs with the card or the application.
     */
    @Override
    public void changePin(byte[] puk, byte[] newPin) throws WorkflowException {

        // ISO-8859-1 maps every byte to one char, so PUK bytes 0x00 to 0xFF go into the PinString
        // unchanged.
        performPace(null, new PinString(new String(puk, StandardCharsets.ISO_8859_1)), null);

        // PACE must succeed first, because the new PIN is sent over the session it establishes.
        PinString sNewPin = new PinString(new String(newPin, StandardCharsets.ISO_8859_1));

        try {
            resetRetryCounter(sNewPin);
        } catch (Exception ex) {
            Log.exception(ex);
            throw new WorkflowException(
                "Setting a new PIN failed: " + ex.getMessage());
        }

    }

    @Override
    public void resetPin() throws WorkflowException {

        // No options are given, and the secret holds a null string.
        performPace(null, new PinString((String)null), null);

        try {
            setNewPinSecure(new PinString((String)null));
        } catch (Exception ex) {
            Log.exception(ex);
            throw new WorkflowException(
                "Setting a new PIN failed: " + ex.getMessage());
        }

    }

    @Override
    public void unblockPin(byte[] puk, byte[] newPin) throws WorkflowException {
        throw new WorkflowException(Messages.get(13000063));
    }

    @Override
    public void unblockCard() throws WorkflowException {
        throw new WorkflowException(Messages.get(13000063));
    }


    @Override
    public boolean isPinEditable() {
        return false;
    }

    @Override
    public boolean isPukSupported() {
        return true;
    }

    @Override
    public boolean isPinBlockable() {
        return false;
    }

    @Override
    public String getPinName() {
        return "PIN";
    }



    @Override
    public void initDecryption(byte[] identifier, byte[] parameter)
        throws WorkflowException {
        // The identifier bytes are used as the PACE secret and the parameter bytes as the new PIN.
        changePin(identifier, parameter);
    }

    @Override
    public void initEncryption(byte[] identifierOfKey, byte[] cryptographAlgorithm)
        throws WorkflowException {
        throw new WorkflowException(Messages.get(13000074));
    }

    @Override
    public void start() throws CardStatusException, WorkflowException {

        // Checked before any card traffic, so no SELECT is sent when the PIN id is unknown.
        if (null == signaturePin) {
            throw new WorkflowException("ID of the signature PIN is unknown.");
        }

        // The VERIFY below needs the eSign application selected. The call is skipped if it already
        // is.
        selectESignApplication();

        byte[] verifyApdu = new byte[4];

        verifyApdu[0] = (byte) 0x00; // CLA
        verifyApdu[1] = (byte) 0x24; // INS
        verifyApdu[2] = (byte) 0x01; // P1 = apply password with no additional input
        verifyApdu[3] = signaturePin.getReference(); // P2 = password id

        // the PIN is entered at the reader
        byte[] startResponse = transmitWithSecurePinEntry(verifyApdu, 6, (byte) 1, 8, 8, null);

        // 90 00 means the PIN was accepted. Every other status throws.
        if (startResponse[startResponse.length - 2] == (byte) 0x90 && startResponse[startResponse.length - 1] == (byte) 0x00) {
            return;
        }
        // wrong pin: 63 Cx, x retries left
        if (99 == startResponse[startResponse.length -2] && -64 == (byte) (startResponse[startResponse.length - 1]&0xF0) ) {

            // Example: 63 C1 means one try is left, and is reported with error code 603.
            int retryCount = startResponse[startResponse.length - 1] & 0x0F;
            throw new WorkflowException(603, Messages.format(13000017, "" + retryCount), retryCount);
        }
        throw new CardStatusException(startResponse[startResponse.length - 2], startResponse[startResponse.length - 1], Messages.get(13000012));

    }

    @Override
    public void finish() throws WorkflowException {
        // Ending a session runs PACE again and sets a PIN through the reader.
        resetPin();
    }

    /**
     * Sends a MSE APDU to the smart card.
     *
     * @param card The card on which to send the command.
     * @param controlReferenceTemplateTag The first tag for the Control Reference Template (P1).
     * @param secondTagByte The second tag byte for the Control Reference
     *                      Template (P2).
     * @param algorithmIdentifier The object identifier of the selected algorithm.
     *                            May be null.
     * @param keyShorthandOrId Shorthand for the key reference.
     *                         A value that is not positive means that this
     *                         element is omitted.
     * @param keyReference The key reference. May be null.
     * @param o_publicKey An ephemeral public key (tag 0x91). May be null.
     * @param authRefOrAlternativeIdentifier The authentication reference
     *                         (tag 0x84). Omitted unless positive.
     * @param pacePasswordTagOrSessionKeyTag Optional PACE options, written as given.
     * @param privateReference An optional private key ref template, written as given.
     * @throws CardStatusException When a problem occurs with the card.
     * @throws WorkflowException When a problem occurs with the application.
     */
    public static void sendMseCommand(CardChannel card,
                                      int   controlReferenceTemplateTag,
                                      int   secondTagByte,
                                      byte[] algorithmIdentifier,
                                      int   keyShorthandOrId,
                                      byte[] keyReference,
                                      byte[] o_publicKey,
                                      int   authRefOrAlternativeIdentifier,
                                      PaceOptions pacePasswordTagOrSessionKeyTag,
                                      byte[] privateReference)
        throws CardStatusException, WorkflowException {

        // Stays 1 when there is no key reference, so the shorthand element 83 01 xx counts as 2 +
        // 1 = 3 bytes.
        int keyReferenceLength = 1;
        if (null != keyReference) {
            keyReferenceLength = keyReference.length;
        }

        // The PACE options and the private reference are written raw, so only their own lengths
        // count.
        byte[] pacePasswordTagOrSessionKeyTagBytes = null;
        int pacePasswordTagOrSessionKeyTagBytesLength = 0;
        if (null != pacePasswordTagOrSessionKeyTag) {
            pacePasswordTagOrSessionKeyTagBytes = pacePasswordTagOrSessionKeyTag.getBytes();
            pacePasswordTagOrSessionKeyTagBytesLength = pacePasswordTagOrSessionKeyTagBytes.length;
        }

        byte[] tagEphemeralPublicKeyForCa = null;
        int ephemeralPublicKeyLength = 0;
        if (null != o_publicKey) {
            // The tag and one length byte add 2. The key must be shorter than 256 bytes.
            ephemeralPublicKeyLength = o_publicKey.length + 2;
            tagEphemeralPublicKeyForCa     = new byte[ephemeralPublicKeyLength];
            tagEphemeralPublicKeyForCa[0] = (byte) 0x91;
            tagEphemeralPublicKeyForCa[1] = (byte) o_publicKey.length;
            System.arraycopy(o_publicKey, 0, tagEphemeralPublicKeyForCa, 2, o_publicKey.length);
        }

        int privateReferenceLength = 0;
        if (null != privateReference) {
            privateReferenceLength = privateReference.length;
        }

        // This length must equal the bytes written below, or the card rejects the MSE. Example: a
        // 10-byte algorithm id plus 83 01 xx gives 12 + 3 = 15.
        int dataLength
            = (null == algorithmIdentifier ?
                     0 :
                     2 + algorithmIdentifier.length)
                + ((null != keyReference ||
                      keyShorthandOrId > 0) ?
                        /* 83 LL xx */
                        2 + keyReferenceLength :
                        0)
                + ephemeralPublicKeyLength
                + pacePasswordTagOrSessionKeyTagBytesLength
                + privateReferenceLength
                + (authRefOrAlternativeIdentifier > 0 ?
                     3 :
                     0);

        // The APDU is CLA 00, INS 22, P1, P2, extended Lc, then the data.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        /* CLA */
        baos.write(0);

        /* INS */
        baos.write(0x22);

        /* P1, P2 */
        baos.write(controlReferenceTemplateTag);
        baos.write(secondTagByte);

        /* Extended Lc */
        baos.write(0);
        // Extended Lc in three bytes. Example: a data length of 300 gives 00 01 2C.
        baos.write((dataLength >> 8) & 0xFF);
        baos.write(dataLength & 0xFF);

        /* Command data field */

        /* 80 xx..xx -> optional */
        if (algorithmIdentifier != null) {
            baos.write(0x80);
            baos.write(algorithmIdentifier.length);

            try {
                baos.write(algorithmIdentifier);
            }
            catch (IOException ex) {
                throw new WorkflowException("IOException from baos: " + ex.getMessage());
            }

        }

        /* 83 01 xx or 83 LL xx..xx -> shorthand (or reference) to a key */
        if (keyShorthandOrId > 0) {
            // Only the low byte of the shorthand is written, as 83 01 xx.
            baos.write(0x83);
            baos.write(1);
            baos.write(keyShorthandOrId);
        }

        if (keyReference != null) {
            baos.write(0x83);
            baos.write(keyReferenceLength);
            baos.write(keyReference, 0, keyReferenceLength);
        }

        if (authRefOrAlternativeIdentifier > 0) {
            /* 84 01 xx -> Authentication reference */
            baos.write(0x84);
            baos.write(1);
            baos.write(authRefOrAlternativeIdentifier);
        }

        /* Private key ref template, written as given. */
        if (privateReferenceLength > 0) {
            baos.write(privateReference, 0, privateReferenceLength);
        }

        /* 91 LL 'xx..' -> ephemeral public key of terminal for ca*/
        if (ephemeralPublicKeyLength > 0) {
           baos.write(tagEphemeralPublicKeyForCa, 0, ephemeralPublicKeyLength);
        }

        /* PACE options, written as given. */
        if (pacePasswordTagOrSessionKeyTagBytesLength > 0) {
            baos.write(pacePasswordTagOrSessionKeyTagBytes, 0, pacePasswordTagOrSessionKeyTagBytesLength);
        }

        /* Send the command to the card. */
        byte[] mseApdu = baos.toByteArray();
        // The response must contain at least the status word.
        byte[] sw = card.transmit(mseApdu);

        /* Check the status word. */
        if (sw[sw.length - 2] != (byte) 0x90
            || sw[sw.length - 1] != (byte) 0x00) {
            throw new CardStatusException(sw[sw.length - 2], sw[sw.length - 1], "MSE failed.");
        }

    }

    @Override
    protected void setSecurityEnvironment(int algorithm, int identifier,
                                          boolean pss, ApduMode apduMode, int authRefOrAlternativeIdentifier)
            throws CardStatusException, WorkflowException {
        // P1 0x41, with the algorithm as P2. Only the authentication reference goes into the data
        // field.
        sendMseCommand(this, 0x41, algorithm, null, -1, null, null,
                authRefOrAlternativeIdentifier,
                null, null);
    }
    /**
     * Sends a GENERAL AUTHENTICATE APDU to the smart card.
     * 
     * @param card The card on which to send the command.
     * @param chaining False sets the command chaining bit (CLA 0x10), true
     *                 sends the last command of a chain.
     * @param dynamicAuthenticationData The dynamic authentication data
     *                                  (will be wrapped in a 7C template).
     * @param expectedResponseTag Passed on to the parser of the card's response.
     * @return A struct representation of the card's response.
     * @throws CardStatusException When a problem occurs with the card.
     * @throws WorkflowException When a problem occurs with the application.
     * @throws ParseException When a problem occurs with the response.
     */
    public static GeneralAuthResponse sendGeneralAuthenticate(CardChannel card,
                                                              boolean chaining,
                                                              byte[] dynamicAuthenticationData,
                                                              int expectedResponseTag)
        throws CardStatusException, WorkflowException, ParseException {

        /* Wrap the dynamic authentication data in a 7C object. */
        DynamicAuthData da = new DynamicAuthData(0x7C, dynamicAuthenticationData);
        // The data is wrapped in a 7C template, so the data length below is that of the whole
        // template.
        byte[] dynamicAuthenticationTemplate = da.getEncoded();
        int dataLength = dynamicAuthenticationTemplate.length;

        /* Create the APDU header. */
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // False sets the chaining bit (0x10). Only the final step of a chain sends CLA 0x00.
        baos.write(chaining ? 0x00 : 0x10);
        baos.write(0x86);
        baos.write(0x00);
        baos.write(0x00);

        /* Extended Lc. */
        baos.write(0);
        // Extended Lc 00 HH LL, followed by a two-byte extended Le.
        baos.write((dataLength >> 8) & 0xFF);
        baos.write(dataLength & 0xFF);

        /* Command data field. */
        baos.write(dynamicAuthenticationTemplate, 0, dataLength);

        /* Extended Le. */
        baos.write(0x7F);
        baos.write(0xFF);

        /* Call the card and receive a response. */
        byte[] cardResponse;
        cardResponse = card.transmit(baos.toByteArray());

        /* Check the response's status word. */
        if (cardResponse[cardResponse.length - 2] != (byte) 0x90
                || cardResponse[cardResponse.length - 1] != (byte) 0x00) {
            throw new CardStatusException(cardResponse[cardResponse.length - 2],
                    cardResponse[cardResponse.length - 1], "GeneralAuthenticate failed.");
        }

        /* Return the response data without the status word. */
        byte[] cardResponse2 = new byte[cardResponse.length - 2];
        // The status word is stripped, so the parser sees only the 7C response data.
        System.arraycopy(cardResponse, 0, cardResponse2, 0, cardResponse.length - 2);
        return new GeneralAuthResponse(cardResponse2, expectedResponseTag);

    }


    @Override
    public byte[] transmit(byte[] data) throws WorkflowException {
        return super.transmit(data);
    }

    @Override
    public String getCardName() {
        return "Personalausweis";
    }
    
    @Override
    public int getSignPinMinLength() {
        return 6;
    }

    @Override
    public int getSignPinMaxLength() {
        return 8;
    }
    
    @Override
    public int getPinMinLength() {
        return 6;
    }

    @Override
    public int getPinMaxLength() {
        return 8;
    }

    @Override
    public int getIvSize() {
        return defaultRetryCount;
    }

    @Override
    public int getKeySize() {
        return defaultRetryCount;
    }

    @Override
    public int getBlockSize() {
        return defaultRetryCount;
    }

    @Override
    public int getTagSize() {
        return defaultRetryCount;
    }

    @Override
    public void unlockPinCounter() throws WorkflowException {
        throw new WorkflowException(
                Messages.get(13000074));
    }

    @Override
    public boolean usesSecurePinEntry() {
        ActiveApplet applet = getActiveApplet();
        // Returns false rather than failing when the reader does not implement ReaderCapabilities.
        return applet instanceof ReaderCapabilities
               && ((ReaderCapabilities) applet).supportsPaceWithSecurePin();
    }

    @Override
    protected boolean isPaceSupported() {
        return true;
    }

    @Override
    protected boolean isSecureMessagingRequired() {    
        return true;
    }

    
    @Override
    public boolean hasAuthCertificate() {
        // nPA has no auth cert.
        return false;
    }
    
}
