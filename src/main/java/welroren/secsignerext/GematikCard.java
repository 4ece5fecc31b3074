/*
 * Drives a smart card with ISO 7816 command APDUs to sign, authenticate, decrypt and manage PINs
 * across up to three card applications: QES, ESIGN and a health application. The constructor
 * probes which applications answer a SELECT. It then requires EF.Version2 to carry the expected C0
 * entry, and fixes the PIN reference, card type and card-number type that later calls read.
 * Operations first select their application through the select methods, which cache the choice in
 * selectedApplication; resetSelection clears that cache. Signing, authentication and decryption
 * each send MANAGE SECURITY ENVIRONMENT before the operation. PIN commands turn status words 63Cx,
 * 6983 and others into exceptions, some of which carry the tries left.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * This driver supports cards conforming to the gematik Heilberufsausweis (HBA)
 * and German elektronische Gesundheitskarte (eGK) specifications.
 *
 */
public class GematikCard extends CardChannel implements
        AuthenticatedEncryptionContext, AuthPinSupportCard, ByteSupplier, PinCard, PinManagement, CardEncryption {

    /**
     * Expected content of tag C0 in EF.Version2. supportsGeneration2 returns true only when a C0
     * entry equals these three bytes exactly, and the constructor throws otherwise.
     */
    private static final byte[]  tagC0Value       = new byte[] {0x02, 0x00, 0x00};

    /**
     * Indicates that the read eGK card contains a health care application.
     */
    private boolean              isEgk;

    /**
     * Set only while walking tag C1 of EF.Version2, and stays false when C1 is absent. It selects
     * the algorithm codes, short file identifiers, hash references and decipher APDU layout used
     * by nearly every card operation below.
     */
    private boolean              isGeneration2;

    /**
     * True when the constructor's SELECT of the second application succeeded. When false, signing,
     * PIN checks and certificate reads fall back to ESIGN and the card PIN, and isVerified answers
     * false without asking the card.
     */
    private boolean              hasQes;

    /**
     * Carries the card type (eGK, HBA, SMC, gSMC).
     */
    private int                  cardType;

    /**
     * Either a normal ELGK or a dgnserviceCard.
     */
    private int                  cardNumberType;

    /**
     * Card PIN reference used by verifyPin, writePin, resetPin, changePin and the status queries:
     * 0x02 when the health application was found, 0x01 otherwise. The signature PIN is addressed
     * with the literal 0x81 instead.
     */
    private byte                 pinReference;

    /**
     * Set true once verifyPin or verifyPinCallback returns without an exception, and reported by
     * isPinVerified. Verifying the signature PIN 0x81 through checkSignatureInput or
     * verifyPinWithCallback with QES does not set it.
     */
    private boolean              pinVerified;

    /**
     * Tracks which of the 3 applications is currently selected on the card
     * (0=none, 1=QES, 2=ESIGN, 3=Health).
     */
    private int selectedApplication = 0;

    /**
     * Electronic health profession card.
     */
    private static final byte[]  aidHba           = new byte[] {(byte) 0xD2,
                                                           0x76, 0x00, 0x01,
                                                           0x46, 0x01          };
    /**
     * Each AID constant is compared whole with Arrays.equals in cardTypeFromAid, so a card AID
     * with extra or fewer bytes matches none of them.
     */
    private static final byte[]  aidSmcb          = new byte[] {(byte) 0xD2,
                                                           0x76, 0x00, 0x01,
                                                           0x46, 0x06          };
    /**
     * aidEgk and aidGsmcK differ only in their last byte, which is why full-array equality is
     * needed to tell them apart.
     */
    private static final byte[]  aidEgk           = new byte[] {(byte) 0xD2,
                                                           0x76, 0x00, 0x01,
                                                           0x44, (byte) 0x80,
                                                           0x00                };
    private static final byte[]  aidGsmcK         = new byte[] {(byte) 0xD2,
                                                           0x76, 0x00, 0x01,
                                                           0x44, (byte) 0x80,
                                                           0x01                };


    /**
     * Builds a first instance to probe the card, then reads how many qualified signatures one PIN
     * entry allows. For a count above 1, a GematikMultiSignatureCard is built on the same session
     * and returned instead. Because the only constructor here is the probing one, that instance
     * runs the whole probe sequence again. A count of 1, or a failed read, returns the first
     * instance.
     */
    public static GematikCard openCard(CardSession session) throws CardStatusException, WorkflowException {
        GematikCard card = new GematikCard(session);
        // Leaves the QES application selected when EF.SSEC can be read.
        int numberQesPerPIN  = card.readSignatureCountPerPin();
        Log.info("This HBA, eGK or SMC allows to create "+numberQesPerPIN+" qualified signatures per PIN entry.");
        if     (numberQesPerPIN > 1) {
            return new GematikMultiSignatureCard(session, numberQesPerPIN);
        }
        return card;
    }


    /**
     * Probes in a fixed order: root AID, health application, QES application, ESIGN, then
     * EF.Version2 from the root. A failed health or QES select only leaves isEgk or hasQes false.
     * A failing ESIGN select, a missing generation-2 marker or an unknown AID aborts construction.
     * supportsGeneration2 resets the selection, so no application is cached when the constructor
     * ends.
     */
    protected GematikCard(final CardSession session) throws CardStatusException, WorkflowException {
        super(session);

        // readCardAid returns null when the root select fails. Null matches none of the known
        // AIDs, so construction cannot finish for such a card.
        byte[] aid = readCardAid();

        // test for the eGK health care application
        try {
            // Any exception counts as "no health application". selectHealthApplication resets the
            // cache before it sends, so a failed select leaves selectedApplication at 0 for the
            // next probe.
            selectHealthApplication();
            isEgk = true;
            Log.info("This is an eGK. Health care application found.");
        }
        catch (Exception x) {
            Log.info("This is no eGK since there is no health care application.");
        }

        // test for 2nd application "QES"
        try {
            selectQesApplication();
            hasQes = true;
            Log.info("QES application found on the card.");
        }
        catch (Exception x) {
            Log.info("No QES application found on the card.");
        }

        // select application "ESIGN"
        selectEsignApplication();

        // test for generation 2 support in EF.Version2
        if (!supportsGeneration2()) {
            // unknown card type and/or specification version
            throw new WorkflowException("This card does not support support at least generation 2 of the gematik HBA specification.");
        }

        // Must come after the health probe because it reads isEgk.
        pinReference   = (byte) (isEgk ? 0x02 : 0x01);
        // The AID was read first but is only mapped here. An unknown AID therefore throws after
        // all selects and the version read have already been sent.
        cardType       =        cardTypeFromAid(aid);
        // Read last, and only for getCardName's special case 11.
        cardNumberType =        readCardNumberType();
    }


    /**
     * Clears the cached application before the superclass resets the card. Even if the superclass
     * throws, the next select call sends its SELECT instead of returning early.
     */
    @Override
    public void resetSelection() throws CardStatusException, WorkflowException {
        selectedApplication = 0;
        super.resetSelection();
    }


    /**
     * Returns null for old cards that don't support selecting the root
     * directory.
     */
    private final byte[] readCardAid() throws CardStatusException, WorkflowException {
        // The root SELECT below leaves none of the three applications selected, so the cache must
        // not claim one.
        selectedApplication = 0;

        // select card root dir
        final byte[] select = new byte[] {0x00, (byte) 0xA4, 0x04, 0x04, 0x00,
                0x00, 0x00 };
        // The card answers either with the data followed by 9000, or with 61xx announcing how many
        // bytes GET RESPONSE must fetch.
        byte[] respApdu = transmit(select);

        byte[]   aid;

        // 61 xx: xx bytes are waiting. For example, 61 1A fetches 26 bytes through getResponse.
        if (respApdu[respApdu.length - 2] == 0x61) {
            int size = respApdu[respApdu.length - 1]&0xFF;
            aid      = getResponse(size);
        }
        else if (respApdu[respApdu.length - 2] == (byte) 0x90  &&  respApdu[respApdu.length - 1] == 0x00) {
            // Strips the two status bytes so that extractAid sees only the response data.
            aid = new byte[respApdu.length-2];
            System.arraycopy(respApdu, 0, aid, 0, respApdu.length-2);
        }
        else {
            // could be an old Starcos 3.2 card
            Log.error("Could not select the root directory on the HBA/eGK/SMC-B ("+Integer.toHexString(respApdu[respApdu.length - 2])+" "+Integer.toHexString(respApdu[respApdu.length-1])+"). Could be an old Starcos 3.2 card.");
            return null;
        }

        return extractAid(aid);
    }


    /**
     * Selects QES by AID with P2 0C, so no response data is expected. Returns at once when the
     * cache already says QES, so callers can call it before every operation at no cost. A non-9000
     * answer throws and leaves the cache at 0, so the next call sends the SELECT again.
     */
    protected void selectQesApplication() throws CardStatusException, WorkflowException {
        if (selectedApplication == 1) {
            return;
        }

        // Clears the cache first, so a failed select below never leaves a stale application
        // recorded.
        resetSelection();

        // 2nd application.
        final byte[] select = new byte[] { 0, (byte) 0xA4, 4, 0xC,     // CLA INS P1 P2
                                               0x6, (byte) 0xD2, 0x76,  // Lc, AID
                                                    0, 0, 0x66, 1       // AID
        };

        // send command
        final byte[] resp = transmit(select);
        // Only 9000 counts as success; any other status word becomes a CardStatusException
        // carrying both bytes.
        if (resp[resp.length - 2] != (byte) 0x90  ||  resp[resp.length - 1] != 0x00) {
            throw new CardStatusException(resp[resp.length - 2], resp[resp.length - 1], Messages.get(13000045));
        }

        // Recorded only after a 9000 answer.
        selectedApplication = 1;
    }


    private final void selectEsignApplication() throws CardStatusException, WorkflowException {
        if (selectedApplication == 2) {
            return;
        }

        // Same cache rule as selectQesApplication: it returns early only when ESIGN is already
        // cached, and is recorded only on 9000.
        resetSelection();

        // ESIGN application.
        final byte[] select = new byte[] { 0, (byte) 0xA4, 4, 0xC,        // CLA INS P1 P2
                            0xA, (byte) 0xA0, 0, 0, 1, 0x67, 0x45, 0x53,  // Lc, AID
                                 0x49, 0x47, 0x4E                         // AID
        };

        // send command
        final byte[] resp = transmit(select);
        if (resp[resp.length - 2] != (byte) 0x90  ||  resp[resp.length - 1] != 0x00) {
            throw new CardStatusException(resp[resp.length - 2], resp[resp.length - 1], Messages.get(13000044));
        }

        selectedApplication = 2;
    }


    /**
     * Used only by the constructor's probe; a CardStatusException here is taken to mean the card
     * has no health application.
     */
    private final void selectHealthApplication() throws CardStatusException, WorkflowException {
        if (selectedApplication == 3) {
            return;
        }

        resetSelection();

        // 3rd application.
        final byte[] select = new byte[] { 0, (byte) 0xA4, 4, 0xC,      // CLA INS P1 P2
                                           0x6, (byte) 0xD2, 0x76,       // Lc, AID
                                                0, 0, 1, 2               // AID
        };

        // send command
        final byte[] resp = transmit(select);
        if (resp[resp.length - 2] != (byte) 0x90  ||  resp[resp.length - 1] != 0x00) {
            throw new CardStatusException(resp[resp.length - 2], resp[resp.length - 1], "Cannot select the eGK health care application");
        }

        selectedApplication = 3;
    }


    /**
     * Maps the AID to the type codes that getCardName switches on: 100 HBA, 101 SMC-B, 102 gSMC-K,
     * 103 eGK. Any other AID throws.
     */
    private static int cardTypeFromAid(byte[] aid) throws WorkflowException {
        if      (Arrays.equals(aid, aidEgk)) {
            return 103;
        }
        else if (Arrays.equals(aid, aidSmcb)) {
            return 101;
        }
        else if (Arrays.equals(aid, aidGsmcK)) {
            return 102;
        }
        else if (Arrays.equals(aid, aidHba)) {
            return 100;
        }
        else {
            throw new WorkflowException("Unknown gematik card type with AID "+HexUtil.toHex(aid));
        }
    }



    /**
     * Returns 11 for card numbers whose hex form starts with one of two fixed prefixes, and 1 for
     * all others. getCardName checks 11 before the AID-based type.
     */
    private final int readCardNumberType() {
        // use hex encoding for letters to catch those numbers as well
        String cardId = HexUtil.toHex(readCardNumber());

        Log.info("Gematik or dgnservice card number: "+cardId);
        // Compared as prefixes of the hex string, so the full card number may be any length.
        if (cardId.startsWith("927600353112")  ||  cardId.startsWith("9276003531998")) {
            // dgnserviceCard
            return 11;
        }
        else {
            return 1;
        }
    }



    /**
     * Reads the number of possible signature creations after each PIN entry.
     */
    private final int readSignatureCountPerPin() {
        // Any exception, including a card without QES or an unreadable EF.SSEC, yields 1. openCard
        // then keeps the single-signature class.
        byte[] ssec = null;
        try {
            // EF.SSEC is read through short file identifier 5 inside QES.
            selectQesApplication();
            ssec        = readBinaryBySfi(5, 0, true);
        }
        catch (Exception x) {
            Log.info("Could not read the number of possible signature creations after each PIN verifications in EF.SSEC: "
                  +x.getMessage());
            return 1;
        }

        return parseSignatureCount(ssec);
    }



    /**
     * Parses the content of EF.SSEC; returns 1 if no count is found.
     */
    private static int parseSignatureCount(byte[] ssec) {
        // 7B is the security environment template
        // A4 references the security posture tag

        DynamicAuthData dyn = new DynamicAuthData(ssec);
        // Walks the top-level TLVs with getNext until a 7B template yields a count. Inside 7B it
        // walks the children and steps one level into an A4 entry. Once inside A4, only A4's own
        // children are visited, not the siblings that follow A4 in 7B.
        while (true) {
            if (dyn.getTag() == 0x7B) {
                // find either 9F22 or C0, possibly nested in A4
                DynamicAuthData securityPosture = new DynamicAuthData(dyn.getValue());
                while (true) {
                    int    securityPostureTag = securityPosture.getTag();
                    // A4 is unwrapped once. Its first child is then tested for 9F22 or C0 directly
                    // below.
                    if (securityPostureTag == 0xA4) {
                        securityPosture = new DynamicAuthData(securityPosture.getValue());
                        securityPostureTag = securityPosture.getTag();
                    }

                    if (securityPostureTag == 0x9F22  ||  securityPostureTag == 0xC0) {
                        byte[] value         = securityPosture.getValue();
                        // Signum 1 reads the bytes as unsigned big-endian. For example, 00 64
                        // gives 100 and FF gives 255 rather than -1; intValue keeps only the low
                        // 32 bits of longer values.
                        BigInteger number    = new BigInteger(1, value);
                        return number.intValue();
                    }

                    // Null or empty from getNext ends the current level. The outer loop then moves
                    // to the next top-level TLV.
                    byte[] nested = securityPosture.getNext();
                    if (null == nested  ||  nested.length < 1) {
                        break;
                    }
                    securityPosture = new DynamicAuthData(nested);
                }
            }

            byte[] nested = dyn.getNext();
            // All top-level TLVs were used up without a count, including content with no 7B
            // template at all.
            if (null == nested  ||  nested.length < 1) {
                // could be that there isn't a tag at all
                return 1;
            }
            dyn = new DynamicAuthData(nested);
        }
    }



    /**
     * Resets the selection and reads EF.Version2 (file 2F11) from the root. A read failure returns
     * false, which the constructor turns into an exception, while a first tag other than EF throws
     * directly. Only a matching C0 makes the result true; C1 sets isGeneration2 as a side effect,
     * and other tags are only logged.
     */
    private final boolean supportsGeneration2() throws WorkflowException {
        byte[] efVersion2;
        try {
            // Going back to the root first is needed because the caller has just selected ESIGN,
            // and the file is read from the root.
            resetSelection();
            efVersion2 = extractResponseData(selectAndReadFile(0x2F11, (byte) 2, (byte) 4, true));
        }
        catch (Exception x) {
            Log.info("Could not determine the supported HPC specification version: "+x.getMessage());
            return false;
        }

        boolean generation2 = false;
        DynamicAuthData tlv = new DynamicAuthData(efVersion2);
        // The file must start with an EF wrapper; any other first tag throws instead of returning
        // false.
        if (tlv.getTag() != 0xEF) {
            throw new WorkflowException("Wrong tag "+tlv.getTag()+" at the start of EFVersion2.");
        }

        // The value of the EF wrapper holds the C0, C1, C2 and other entries walked below.
        tlv = new DynamicAuthData(tlv.getValue());  // now the interesting content
        do {
            int     tag = tlv.getTag();
            byte[] data = tlv.getValue();

            switch (tag) {
                case 0xC0:
                    // if this tag is present check that it contains the correct value
                    if (Arrays.equals(data, tagC0Value)) {
                        generation2 = true;
                    }
                    else {
                        Log.warn("EF.Version2 tag C0 has unexpected content: "+HexUtil.toHex(data));
                    }
                    break;

                // C1 holds the major byte, then the minor byte; anything from 4.4 upward sets
                // isGeneration2. For example, 04 04 and 05 00 give true, and 04 03 gives false.
                case 0xC1:
                    // the active object system version
                    Log.info("EF.Version2 active object system version: "+HexUtil.toHex(data));

                    // at least version 4.4
                    isGeneration2 =   (data[0] & 0xFF)  >  4
                                  || ((data[0] & 0xFF) == 4  &&  (data[1] & 0xFF)  >= 4);
                    break;

                // C2 is decoded as UTF-8 only for the log line.
                case 0xC2:
                    // a human readable string
                    String productIdentifier = new String(data, StandardCharsets.UTF_8);
                    Log.info("EF.Version2 product ID: "+HexUtil.toHex(data)+", "+productIdentifier);
                    break;

                default:
                    // only log values (debug)
                    Log.info("EF.Version2 tag="+Integer.toHexString(tag)+", value="+HexUtil.toHex(data));
            }

            // A null or empty remainder ends the walk; otherwise the next entry is parsed from it.
            data = tlv.getNext();
            if (data == null  ||  data.length < 1) {
                tlv = null;
            }
            else {
                tlv = new DynamicAuthData(data);
            }
        } while (tlv != null);

        // Depends only on C0; a card whose C1 is below 4.4 but has a matching C0 still passes.
        return generation2;
    }


    /**
     * Verifies the PIN synchronously first, then signs without a second PIN step. With QES that is
     * the signature PIN 0x81, otherwise the card PIN.
     */
    @Override
    public byte[] signData(byte[] plainData, byte[] pkcs1, Digest rsaOid, boolean pss, byte[] pin) throws CardStatusException, WorkflowException {
        checkSignatureInput(pin);

        return signInternal(plainData, pkcs1, rsaOid, pss, false, null);
    }


    /**
     * Signs with the key of QES when present, else ESIGN. An optional PIN-pad verify runs after
     * the select, so the PIN is checked in that same application.
     */
    public byte[] signInternal(byte[] plainData, byte[] pkcs1, Digest rsaOid, boolean pss, boolean verifyPinFirst, PinDialog pinGui) throws CardStatusException, WorkflowException {
        // Throws before touching the card when isGeneration2 is false and pss is false, so
        // generation-1 cards are only signed with PSS here.
        if (!(isGeneration2  ||  pss)) {
            throw new WorkflowException("HBA generation 2 only allows the algorithms signPSS and sign9796_2_DS2 for qualified signature. PKCS#1 v1.5 is not allowed.");
        }

        // The signature key lives in QES when the card has it; otherwise the ESIGN key is used.
        if (hasQes) {
            selectQesApplication();
        }
        else {
            selectEsignApplication();
        }

        // verifyPinWithCallback selects QES again when present, which the cache turns into a no-op
        // after the select above.
        if (verifyPinFirst) {
            verifyPinWithCallback(pinGui);
        }

        // Algorithm code: 0x84 on generation 1; on generation 2, 0x86 with QES and 0x87 without.
        int apduAlgorithm = 0x84;
        if (isGeneration2) {
            apduAlgorithm = hasQes ? 0x86 : 0x87;
        }
        return computeSignature(plainData, pkcs1, apduAlgorithm, pss, true);
    }


    /**
     * Same as signData, except that the PIN is entered through the dialog after the application
     * select rather than passed in.
     */
    @Override
    public byte[] signWithCallback(byte[] plainData, byte[] pkcs1, Digest rsaOid, boolean pss, PinDialog pinGui) throws CardStatusException, WorkflowException {
        return signInternal(plainData, pkcs1, rsaOid, pss, true, pinGui);
    }


    /**
     * Always works in ESIGN. Generation 2 takes the signing path with algorithm 0x86, no encoded
     * form and pss false. Generation 1 uses INTERNAL AUTHENTICATE with algorithm 0x82, limited to
     * 120 bytes.
     */
    @Override
    public byte[] decipherData(byte[] data) throws CardStatusException, WorkflowException {
        selectEsignApplication();
        if (isGeneration2) {
            return computeSignature(data, null, 0x86, false, false);   // does no PIN verification
        }
        return sendSignatureCommand(data, 0x82);
    }


    /**
     * With QES, the length is checked against 6 to 8 before anything is sent, so a wrong length
     * costs no retry; then reference 0x81 is verified in QES. Without QES, verifyPin checks the
     * card PIN in whatever application is currently selected.
     */
    @Override
    public void checkSignatureInput(final byte[] pin) throws CardStatusException, WorkflowException {
        // An 8-byte format-2 block takes at most 14 digits; the 6 to 8 limits come from
        // getSignPinMinLength and getSignPinMaxLength.
        if (hasQes) {
            // sign-PIN length
            if (pin.length < getSignPinMinLength()) {
                throw new WorkflowException(1034, Messages.get(13000015)+": "+getSignPinMinLength());
            }
            if (pin.length > getSignPinMaxLength()) {
                throw new WorkflowException(1035, Messages.get(13000016)+": "+getSignPinMaxLength());
            }

            // verify PIN
            selectQesApplication();
            // The signature PIN is verified inside QES, so it must come after the select.
            verifyPinValue(pin, (byte) 0x81);
        }
        else {
            // verifyPin selects nothing; signInternal selects ESIGN only after this returns.
            verifyPin(pin);
        }
    }


    /**
     * Pin-pad counterpart of checkSignatureInput. The digits are entered on the reader and put
     * into the APDU by verifyWithPinPad, so no length check is possible here.
     */
    protected void verifyPinWithCallback(final PinDialog callback) throws CardStatusException, WorkflowException {
        if (hasQes) {
            selectQesApplication();
            verifyPinViaCallback((byte) 0x81, callback);
        }
        else {
            verifyPinCallback(callback);
        }
    }


    /**
     * Only clears the application selection through resetSelection.
     */
    public void resetCard() throws CardStatusException, WorkflowException {
        resetSelection();
    }

    /**
     * Reads by short file identifier: 16 on generation 1; on generation 2, 6 in QES or 7 in ESIGN.
     * Any failure, including an unselectable application or non-DER content, is logged and returns
     * null instead of throwing.
     */
    @Override
    public byte[] readSignatureCertificate() {
        try {
            if (hasQes) {
                selectQesApplication();
            }
            else {
                selectEsignApplication();
            }
            // Generation-1 cards keep the certificate in file 16 whichever application was
            // selected.
            int efNumber = 16;
            if (isGeneration2) {
                efNumber = hasQes ? 6 : 7;
            }

            return readCertificateFile(efNumber);
        }
        catch (Exception x) {
            Log.warn("There is no signature certificate on this HBA, eGK or SMC.");
        }
        return null;
    }


    /**
     * Returns null when QES cannot be selected, so cards without QES report no attribute
     * certificates.
     */
    @Override
    public byte[][] readAttributeCertificates() {

        try {
            selectQesApplication();
        }
        catch (Exception x) {
            Log.warn("There is no signature certificate and hence no attribute certificate on this HBA or eGK.");
            return null;
        }
        
        LinkedList<byte[]> certs = new LinkedList<byte[]>();

        // Files 1 to 3 are read in order, and the loop stops at the first failure. For example, a
        // failure on file 2 returns only file 1.
        for (int i = 1; i < 4; i++) {
            try {
                byte[] attrCert = readCertificateFile(i);
                certs.add(attrCert);
            }
            catch (Exception x) {
                Log.error("Cannot read attribute cert "+i+": "+x.getMessage());
                // Later files are not tried after a failure.
                break;
            }
        }

        // Null rather than an empty array when file 1 already fails.
        return certs.isEmpty() ? null : certs.toArray(new byte[0][]);
    }

    /**
     * Reads a byte array from a EF containing certificates.
     */
    private final byte[] readCertificateFile(int efNumber) throws WorkflowException, CardStatusException {
        // Each READ BINARY asks for at most 250 bytes, using extended APDUs.
        int readSize = 250;
        boolean extendedApdu = true;

        // read first part
        byte[] certFileContent = readBinaryBySfi(efNumber, readSize, extendedApdu);
        // Only a DER SEQUENCE with a two-byte long-form length (30 82 hi lo) is accepted.
        // Short-form or three-byte lengths throw.
        if (certFileContent.length < 4  ||  certFileContent[0] != 0x30  ||  certFileContent[1] != (byte) 0x82) {
            // the cert EF does not contain DER
            throw new WorkflowException("The cert EF does not contain DER: "+HexUtil.toHex(certFileContent));
        }

        // further calculate the required length from DER TLV
        int  certSize = 4 + ((certFileContent[2] & 0xFF) << 8) + (certFileContent[3] & 0xFF);

        // certSize is the 4 header bytes plus the length in bytes 2 and 3. For example, 30 82 04
        // B0 gives 4 + 1200 = 1204. position counts the bytes held so far.
        int position = certFileContent.length;

        // read the missing parts
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(certFileContent);
            while (position < certSize) {
                // baos.size() equals position, so each request asks for the smaller of the
                // remaining bytes and 250. For 1204 bytes after a 250-byte first read, the offsets
                // are 250, 500, 750 and 1000, and the last read asks for 204. The position
                // advances by what the card actually returned.
                byte[] part = readBinaryAtOffset(position, Math.min(certSize-baos.size(), readSize), extendedApdu);
                baos.write(part);
                position += part.length;
            }
        }
        catch(java.io.IOException eio) {
            throw new WorkflowException("IOEx in baos: "+eio.getMessage());
        }

        // If the first read already returned certSize bytes or more, the loop is skipped and that
        // content is returned unchanged.
        certFileContent = baos.toByteArray();

        return certFileContent;
    }


    /**
     * Authentication certificate from ESIGN: file 1 on generation 1, 6 on generation 2. Unlike
     * readSignatureCertificate, failures propagate to the caller.
     */
    @Override
    public byte[] readAuthCertificate() throws CardStatusException, WorkflowException {
        selectEsignApplication();
        int efNumber = 1;
        if (isGeneration2) {
            efNumber = 6;
        }

        return readCertificateFile(efNumber);
    }


    /**
     * Reads a further DER file from ESIGN through the same length logic: file 2 on generation 1, 5
     * on generation 2.
     */
    @Override
    public byte[] readBytes() throws CardStatusException, WorkflowException {
        selectEsignApplication();
        int efNumber = 2;
        if (isGeneration2) {
            efNumber = 5;
        }
        return readCertificateFile(efNumber);
    }


    /**
     * DECIPHER in ESIGN with algorithm 0x85 on generation 2 or 0x83 on generation 1. No PIN is
     * verified in this method.
     */
    @Override
    public byte[] decryptData(byte[] data) throws CardStatusException, WorkflowException {
        selectEsignApplication();
        if (isGeneration2) {
            return sendDecipherCommand(data, 0x85);
        }
        else {
            return sendDecipherCommand(data, 0x83);
        }
    }


    /**
     * Changes the signature PIN 0x81 with CHANGE REFERENCE DATA after selecting QES. A new PIN
     * outside 6 to 8 bytes is rejected before sending. The old PIN is not length-checked; a wrong
     * one comes back from the card as 63Cx.
     */
    @Override
    public void writeSignatureCertificate(byte[] oldPin, byte[] newPin) throws CardStatusException, WorkflowException {
        // qualified signature PIN is in the QES application
        selectQesApplication();

        // sign-PIN length check
        if (newPin.length < getSignPinMinLength()) {
            throw new WorkflowException(1034, Messages.get(13000015)+": "+getSignPinMinLength());
        }
        if (newPin.length > getSignPinMaxLength()) {
            throw new WorkflowException(1035, Messages.get(13000016)+": "+getSignPinMaxLength());
        }

        // change PIN
        changeReferencePin(oldPin, newPin, 0x81);
    }


    /**
     * Changes the card PIN at pinReference in whatever application is selected, after checking the
     * new PIN against 6 to 8 bytes. changeUtilityPin resets the selection before calling this.
     */
    @Override
    public void writePin(byte[] oldPin, byte[] newPin) throws CardStatusException, WorkflowException {
        if (newPin.length < getPinMinLength()) {
            throw new WorkflowException(1034, Messages.get(13000015)+": "+getPinMinLength());
        }
        if (newPin.length > getPinMaxLength()) {
            throw new WorkflowException(1035, Messages.get(13000016)+": "+getPinMaxLength());
        }
        // The old PIN is not length-checked; a wrong one costs a try, and the 63Cx answer reports
        // the tries left.
        changeReferencePin(oldPin, newPin, pinReference);
    }


    /**
     * The whole change is entered on the PIN pad through sendPinReset, so no PIN bytes pass
     * through this code.
     */
    @Override
    public void resetPin() throws CardStatusException, WorkflowException {
        sendPinReset(pinReference);

    }


    /**
     * @param referenceNumber 0x81 for the sign PIN, otherwise the card PIN reference
     */
    private final void verifyPinValue(byte[] pin, byte referenceNumber) throws CardStatusException, WorkflowException {
        // Lc is fixed at 08 and exactly eight bytes are copied, so formatPinBlock must return at
        // least eight bytes.
        byte[] paddedPinBlock = formatPinBlock(pin);
        byte[]      verifyApdu = new byte[5+paddedPinBlock.length];
        verifyApdu[0] = 0x00;
        verifyApdu[1] = 0x20;  // verify PIN
        verifyApdu[2] = 0x00;
        verifyApdu[3] = referenceNumber;
        verifyApdu[4] = 0x08;
        // The array is 5 + block length, but only the first eight block bytes are copied, so extra
        // bytes would stay zero at the end.
        System.arraycopy(paddedPinBlock, 0, verifyApdu, 5, 8);

        byte[] pinResp = transmit(verifyApdu);
        // Masked to 0..255 so they compare with unsigned literals such as 0x90.
        int pinSw1 = pinResp[pinResp.length-2]&0xFF;
        int pinSw2 = pinResp[pinResp.length-1]&0xFF;

        if (pinSw1 == 0x90  &&  pinSw2 == 0x00) {
            return;
        }

        // 63 Cx means a wrong PIN with x tries left. The low nibble is taken, so 63 C2 gives a
        // counter of 2, which is passed in the exception.
        if (0x63 == pinSw1) {
            int counter = pinSw2&0x0F;
            throw new WorkflowException(603, Messages.format(13000017, ""+counter), counter);
        }
        else if (pinSw1 == 0x69  &&  pinSw2 == 0x83) {
            // PIN is blocked, no tries left
            throw new WorkflowException(603, Messages.get(12000006));
        }
        else {
            throw new CardStatusException(pinResp[pinResp.length-2], pinResp[pinResp.length-1], Messages.get(13000012));
        }
    }


    /**
     * Verifies the PIN entered via the PIN dialog.
     */
    private final void verifyPinViaCallback(byte qessign_elgkverify, PinDialog pinGui) throws CardStatusException, WorkflowException {
        // VERIFY template for the PIN pad: an 8-byte format-2 block starting at offset 5 with
        // control byte 0x20 and FF filler. The reader writes the digits into it through
        // verifyWithPinPad.
        byte[]   verifyApdu = new byte[13];
        verifyApdu[0] = 0x00;
        verifyApdu[1] = 0x20;  // verify PIN
        verifyApdu[2] = 0x00;
        verifyApdu[3] = qessign_elgkverify;
        verifyApdu[4] = 0x08;
        // Control byte 0x20 marks a format-2 block whose PIN length is still zero until the reader
        // fills it in.
        verifyApdu[5] = 0x20;
        for (int i = 6; i < verifyApdu.length; i++) {
            verifyApdu[i] = (byte) 0xFF;
        }

        // The status word comes back the same way as from transmit, so the handling below matches
        // verifyPinValue.
        byte[] pinResp = verifyWithPinPad(verifyApdu, 6, (byte) 0x02, 0, 8, pinGui);

        int pinSw1 = pinResp[pinResp.length-2]&0xFF;
        int pinSw2 = pinResp[pinResp.length-1]&0xFF;

        if (pinSw1 == 0x90  &&  pinSw2 == 0x00) {
            return;
        }

        if (0x63 == pinSw1) {
            int counter = pinSw2&0x0F;
            throw new WorkflowException(603, Messages.format(13000017, ""+counter), counter);
        }
        else if (pinSw1 == 0x69  &&  pinSw2 == 0x83) {
            // PIN is blocked, no tries left
            throw new WorkflowException(603, Messages.get(12000006));
        }
        else {
            throw new CardStatusException(pinResp[pinResp.length-2], pinResp[pinResp.length-1], Messages.get(13000012));
        }
    }


    /**
     * Selects QES, then changes the PIN at the given reference. initEncryption has already
     * selected QES, so the cache makes this select a no-op there.
     */
    private final void setPinWithReference(byte[] oldPin, byte[] newPin, byte qessign_elgkverify) throws CardStatusException, WorkflowException {
        // select the QES application, then set PIN
        selectQesApplication();
        changeReferencePin(oldPin, newPin, qessign_elgkverify);
    }


    /**
     * Sends CHANGE REFERENCE DATA with the old and new 8-byte blocks back to back. 63 Cx throws
     * with x tries left, and any other non-9000 answer throws CardStatusException. No application
     * is selected here; each caller chooses it first.
     */
    private final void changeReferencePin(byte[] oldPin, byte[] newPin, int reference) throws CardStatusException, WorkflowException {

            byte[]     oldPinBlock = formatPinBlock(oldPin);
            byte[]     newPinBlock = formatPinBlock(newPin);
            // 5 header bytes + 8 old + 8 new = 21; Lc 0x10 is the 16 data bytes.
            byte[] changePinApdu = new byte[21];
            changePinApdu[0] = 0x00;
            changePinApdu[1] = 0x24;  // change reference data
            changePinApdu[2] = 0x00;
            changePinApdu[3] = (byte) reference;
            changePinApdu[4] = 0x10;
            System.arraycopy(oldPinBlock, 0, changePinApdu, 5,  8);
            System.arraycopy(newPinBlock, 0, changePinApdu, 13, 8);

            byte[] pinResp = transmit(changePinApdu);
            if (pinResp[pinResp.length-2] != (byte) 0x90  ||  pinResp[pinResp.length-1] != 0x00) {
                // The response bytes are signed, but 0x63 is positive, so this comparison works
                // without masking.
                if (0x63 == pinResp[pinResp.length-2]) {
                    int counter = pinResp[pinResp.length - 1] & 0x0F;
                    throw new WorkflowException(603, Messages.format(13000017, "" + counter), counter);
                }
                else {
                    throw new CardStatusException(pinResp[pinResp.length - 2], pinResp[pinResp.length - 1], Messages.get(13000018));
                }
            }
    }



    /**
     * Generates a signature using the specified algorithm code.
     *
     * @param plainData     the data to sign
     * @param encodedData   the data that has been encoded e.g. according to PKCS#1
     * @param algorithmCode the security environment algorithm code
     * @param pss           true if it is a PSS signature
     */
    protected byte[] computeSignature(final byte[] plainData, final byte[] encodedData, final int algorithmCode, final boolean pss, boolean pinVerify) throws CardStatusException, WorkflowException {
        // Generation-2 cards and PSS get plainData; only generation-1 non-PSS signing sends the
        // pre-encoded block. Both inputs go to checkDataToSign before MANAGE SECURITY ENVIRONMENT
        // for signing (P2 B6), then PSO COMPUTE DIGITAL SIGNATURE (2A 9E 9A) is sent.
        byte[] payload = encodedData;
        if (isGeneration2  ||  pss) {
            payload = plainData;
        }

        // The security environment must be set before the PSO command; the card uses its algorithm
        // and hash references for the signature.
        checkDataToSign(plainData, encodedData);
        setSecurityEnvironment(0xB6, algorithmCode, pss);

        // compute digital signature
        byte[] computeDsApdu = new byte[6+payload.length];
        computeDsApdu[0] = 0;
        computeDsApdu[1] = 0x2A;  // PERFORM SECURITY OPERATION
        computeDsApdu[2] = (byte) 0x9E;
        computeDsApdu[3] = (byte) 0x9A;
        // Short APDU: Lc holds the payload length in one byte, and the trailing 00 is Le, asking
        // for the whole signature.
        computeDsApdu[4] = (byte) payload.length;
        System.arraycopy(payload, 0, computeDsApdu, 5, payload.length);
        computeDsApdu[computeDsApdu.length-1] = 0;

        byte[] computeResp = transmit(computeDsApdu);
        // Only 9000 returns a signature; a 61xx answer is thrown as an error here, unlike in the
        // authenticate and decipher paths.
        if (computeResp[computeResp.length-2] == (byte) 0x90  &&  computeResp[computeResp.length-1] == 0x00) {
            byte[] signature = new byte[computeResp.length-2];
            System.arraycopy(computeResp, 0, signature, 0, signature.length);
            return signature;
        }
        throw new CardStatusException(computeResp[computeResp.length-2], computeResp[computeResp.length-1], Messages.get(13000022));
    }


    /**
     * Does not check that the pin has been successful.
     */
    private final byte[] sendSignatureCommand(byte[] data, int algorithm) throws CardStatusException, WorkflowException {
        // Accepts at most 240/2 = 120 bytes. Longer input throws before any APDU is sent, so no
        // security environment is changed.
        int dataSize = data.length;
        // For example, 120 bytes pass and 121 bytes throw.
        if (dataSize > 240/2) {
            throw new WorkflowException(Messages.format(13000019, ""+data.length));
        }

        // P2 A4 selects the authentication template; its hash reference is 00 on generation 2 and
        // 02 on generation 1.
        setSecurityEnvironment(0xA4, algorithm, false);

        // internal authentication key
        byte[] computeDsApdu = new byte[6+dataSize];
        computeDsApdu[0] = 0;
        computeDsApdu[1] = (byte) 0x88;  // INTERNAL AUTHENTICATE
        computeDsApdu[2] = 0;
        computeDsApdu[3] = 0;
        computeDsApdu[4] = (byte) dataSize;
        System.arraycopy(data, 0, computeDsApdu, 5, data.length);
        computeDsApdu[computeDsApdu.length-1] = 0;

        byte[] computeResp = transmit(computeDsApdu);
        if (computeResp[computeResp.length-2] == (byte) 0x90  &&  computeResp[computeResp.length-1] == 0x00) {
            byte[] signature = new byte[computeResp.length-2];
            System.arraycopy(computeResp, 0, signature, 0, signature.length);
            return signature;
        }
        else if (computeResp[computeResp.length-2] == 0x61) {
            // more data to come, fetch it with GET RESPONSE
            int lenFromCard = computeResp[computeResp.length-1] & 0xFF;
            return getResponse(lenFromCard);
        }
        throw new CardStatusException(computeResp[computeResp.length-2], computeResp[computeResp.length-1], Messages.format(13000021, ""+data.length));
    }


    /**
     * @param algorithm the algorithm reference for the security environment
     */
    private final byte[] sendDecipherCommand(byte[] data, int algorithm) throws CardStatusException, WorkflowException {
        // Sets the decipher environment (P2 B8) first. Generation 1 prefixes the cryptogram with a
        // 00 padding-indicator byte, which is why dataSize is one larger there.
        setSecurityEnvironment(0xB8, algorithm, false);

        // Extended length is used from 256 data bytes upward. A 256-byte cryptogram on generation
        // 1 gives dataSize 257, sent as Lc 00 01 01, then 00, the data, and Le 00 00. A 128-byte
        // one gives Lc 0x81 in short form.
        int    dataSize = isGeneration2 ? data.length : data.length+1;
        // decrypt command requires either extended APDU or chaining
        boolean extendedAPdu = dataSize >= 0x100;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x00);    // class
        baos.write(0x2A);    // INS for PERFORM SECURITY OPERATION
        baos.write(0x80);    // P1 for DECIPHER
        baos.write(0x86);    // P2 for DECIPHER

        // Extended Lc is 00 followed by the length in two big-endian bytes; write(int) keeps only
        // the low eight bits of each value.
        if (extendedAPdu) {
            baos.write(0);
            baos.write(dataSize  >> 8);
            baos.write(dataSize & 0xFF);
        }
        else {
            baos.write(dataSize);
        }

        // The padding-indicator byte counts in dataSize, so it must be written right after Lc and
        // before the data.
        if (!isGeneration2) {
            baos.write(0);
        }

        try {
            baos.write(data);
        } catch (IOException ex) {
            throw new WorkflowException("Could not write the bytes to decrypt into the APDU ByteArrayOutputStream: "+ex.getMessage());
        }
        // Le is 00 in short form and 00 00 in extended form, both asking for the whole plaintext.
        baos.write(0);
        if (extendedAPdu) {
            baos.write(0);
        }

        byte[]     decryptDsApdu = baos.toByteArray();
        byte[] decryptResp       = transmit(decryptDsApdu);

        if (decryptResp[decryptResp.length-2] == (byte) 0x90  &&  decryptResp[decryptResp.length-1] == 0x00) {
            byte[] signature = new byte[decryptResp.length-2];
            System.arraycopy(decryptResp, 0, signature, 0, signature.length);
            return signature;
        }
        // 61 xx: the plaintext is fetched with GET RESPONSE, and getResponse's result is returned
        // as it comes.
        if (decryptResp[decryptResp.length-2] == 0x61) {
            // more data to come, fetch it with GET RESPONSE
            int lenFromCard = decryptResp[decryptResp.length-1] & 0xFF;
            return getResponse(lenFromCard);
        }
        throw new CardStatusException(decryptResp[decryptResp.length-2], decryptResp[decryptResp.length-1], Messages.get(13000024));
    }


    /**
     * MANAGE SECURITY ENVIRONMENT SET (P1 41). P2 names the template: B6 for signing, A4 for
     * authentication, B8 or any other value for deciphering. The data is two TLVs, 84 01 algorithm
     * and 80 01 hash reference, so Lc is always 6.
     */
    private final void setSecurityEnvironment(final int referenceNumber, final int algorithmCode, boolean pss)  throws CardStatusException, WorkflowException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x00);                    // CLA
        baos.write(0x22);                    // INS
        baos.write(0x41);                    // P1 (set/store/auth)
        baos.write(referenceNumber);         // P2

        // write TLVs in memory because it is not possible to determine
        // its length before they have been written
        ByteArrayOutputStream tlvBaos = new ByteArrayOutputStream();
        // The algorithm code is written as one byte, so only its low eight bits reach the card.
        tlvBaos.write(0x84);  // algorithm reference
        tlvBaos.write(1);
        tlvBaos.write(algorithmCode);
        
        tlvBaos.write(0x80);  // hash function reference
        tlvBaos.write(1);

        // write hash function reference
        byte hashId;
        // Generation 2 sends 00 for signing and authentication and 0B for deciphering. Generation
        // 1 sends 05 for PSS signing, 02 for other signing and for authentication, and 81 for
        // deciphering.
        if (referenceNumber == 0xB6) {
            // sign
            hashId = (byte) (isGeneration2 ? 0x00 : (pss ? 0x05 : 0x02));
        }
        else if (referenceNumber == 0xA4) {
            // authentication
            hashId = (byte) (isGeneration2 ? 0x00 : 0x02);
        }
        else {
            // decipher
            hashId = isGeneration2 ? 0x0B : (byte) 0x81;
        }
        tlvBaos.write(hashId);

        byte[] tlvData = tlvBaos.toByteArray();
        // Lc is known only once both TLVs are buffered, which is why they were written to a
        // separate stream.
        baos.write(tlvData.length);
        try {
            baos.write(tlvData);
        }
        catch(java.io.IOException ex) {
            Log.error(ex);
            throw new WorkflowException("Could not write the manage security environment parameters into the APDU stream: "+ex.getMessage());
        }

        byte[] setSeApdu = baos.toByteArray();
        byte[] resp      = transmit(setSeApdu);
        if (resp[resp.length-2] != (byte) 0x90  ||  resp[resp.length-1] != 0x00) {
            throw new CardStatusException(resp[resp.length-2], resp[resp.length-1], Messages.format(13000025, ""+algorithmCode));
        }
    }


    /**
     * A found health application wins over the AID type, and card-number type 11 wins over the
     * rest. The G2.1 suffix follows isGeneration2 (tag C1), not the C0 check, and is not added to
     * the default name.
     */
    @Override
    public String getCardName() {
        if (isEgk) {
            return "elektronische Gesundheitskarte";
        }
        // Checked before the switch, so such a card never gets the AID-based name.
        if      (cardNumberType  == 11) {
            // signaling DGN
            return "dgnserviceCard 4.0";
        }

        String cardTypeName;
        switch (cardType) {
            case 100:
                cardTypeName =  "Heilberufsausweis HBA";
                break;
            case 101:
                cardTypeName = "Security Module Card SMC-B";
                break;
            case 102:
                cardTypeName =  "gSMC-K";
                break;
            case 103:
                cardTypeName = "elektronische Gesundheitskarte";
                break;
            default:
                return "dngservice/gematik/unknown";
        }

        // Only names from the switch reach this suffix; the default case has already returned.
        if (isGeneration2) {
            cardTypeName += " G2.1";
        }
        return cardTypeName;
    }


    @Override
    public int getSignPinMinLength() {
        return 6;
    }

    @Override
    public int getSignPinMaxLength() {
        return 8;
    }

    /**
     * The value does not depend on the type of card.
     */
    @Override
    public  int getPinMinLength() {
        return 6;
    }

    @Override
    public int getPinMaxLength() {
        return 8;
    }

    /**
     * These four sizes also serve as transport-PIN bounds in initEncryption and initDecryption:
     * the old PIN must be 4 to 12 bytes long.
     */
    @Override
    public int getIvSize() {
        return 4;
    }

    @Override
    public int getKeySize() {
        return 12;
    }

    @Override
    public int getBlockSize() {
        return 4;
    }

    @Override
    public int getTagSize() {
        return 12;
    }

    /**
     * Replaces the transport PIN of the signature PIN 0x81 in QES. The old PIN (authenticationPin)
     * must be 4 to 12 bytes; the new one is not length-checked here. replaceTransportPin routes
     * here.
     */
    @Override
    public void initEncryption(byte[] authenticationPin, byte[] encryptionPin) throws CardStatusException, WorkflowException {
        if (authenticationPin.length < getIvSize()) {
            throw new WorkflowException(1034, "Minimal Transport PIN length: "+getIvSize());
        }
        if (authenticationPin.length > getKeySize()) {
            throw new WorkflowException(1034, "Maximal transport PIN length: "+getKeySize());
        }

        // 2nd card application for setting PIN
        selectQesApplication();
        // QES is already cached here, so the select inside setPinWithReference sends nothing.
        setPinWithReference(authenticationPin, encryptionPin, (byte) 0x81);
    }


    /**
     * Same 4 to 12 bounds, but changes the card PIN at pinReference after resetting the selection,
     * so the command goes to the root.
     */
    @Override
    public void initDecryption(byte[] authenticationPin, byte[] encryptionPin) throws CardStatusException, WorkflowException {
       if (authenticationPin.length < getBlockSize()) {
           throw new WorkflowException(1034, "Minimal Transport PIN length: "+getIvSize());
       }
       if (authenticationPin.length > getTagSize()) {
           throw new WorkflowException(1034, "Maximal transport PIN length: "+getKeySize());
       }
       // Must come first, so that the change is not sent inside whichever application was last
       // selected.
       resetSelection();
       changeReferencePin(authenticationPin, encryptionPin, pinReference);
    }


    /**
     * Selects QES and lets the PIN pad change the signature PIN; the second select inside
     * changeSignaturePin is a no-op through the cache.
     */
    @Override
    public void start() throws CardStatusException, WorkflowException {
        selectQesApplication();
        changeSignaturePin();
    }


    /**
     * Changes the card PIN via the PIN dialog.
     */
    @Override
    public void finish() throws CardStatusException, WorkflowException {
        // No application is selected first, so the pin-pad change goes to pinReference in the
        // current selection.
        resetPin();
    }


    @Override
    public boolean isFinished() {
        return true;
    }


    /**
     * Changes the signature PIN via the PIN dialog.
     */
    @Override
    public void changeSignaturePin() throws CardStatusException, WorkflowException {
        // qualified signature PIN is in the QES application
        selectQesApplication();
        sendPinReset(0x81);
    }


    /**
     * CHANGE REFERENCE DATA template with two empty 8-byte format-2 blocks, old at offset 5 and
     * new at offset 13, each starting with 0x20 and padded with FF. changeWithPinPad has the
     * reader fill both. 63 Cx throws with x tries left.
     */
    private final void sendPinReset(final int reference_ElgKpin_SignPin) throws CardStatusException, WorkflowException {
        byte[]  resetPinApdu = new byte[21];
        resetPinApdu[0] = 0x00;
        resetPinApdu[1] = 0x24;  // change reference data
        resetPinApdu[2] = 0x00;
        resetPinApdu[3] = (byte) reference_ElgKpin_SignPin;
        resetPinApdu[4] = 0x10;
        resetPinApdu[5]  = 0x20;
        for (int i = 6; i < 21; i++) {
            resetPinApdu[i] = (byte) 0xFF;
        }
        // Restores the control byte of the second block, which the fill loop had overwritten with
        // FF.
        resetPinApdu[13] = 0x20;

        // The arguments after the APDU are passed through to changeWithPinPad as they stand.
        byte[] pinResp = changeWithPinPad(resetPinApdu, 6, 14, null, (byte) 0x02, 0, 8);

        if (pinResp[pinResp.length-2] != (byte) 0x90  ||  pinResp[pinResp.length-1] != 0x00) {
            if (0x63 == pinResp[pinResp.length-2]) {
                int counter = pinResp[pinResp.length - 1] & 0x0F;
                throw new WorkflowException(603, Messages.format(13000017, "" + counter), counter);
            }
            else {
                throw new CardStatusException(pinResp[pinResp.length - 2], pinResp[pinResp.length - 1], Messages.get(13000018));
            }
        }
    }



    /**
     * Checks the length against the card-PIN bounds (6 to 8) and verifies at pinReference without
     * selecting an application.
     */
    @Override
    public void verifyPin(byte[] Pin) throws WorkflowException, CardStatusException {
        if (Pin.length < getPinMinLength()) {
            throw new WorkflowException(1034, Messages.get(13000015) + ": " + getSignPinMinLength());
        }
        if (Pin.length > getPinMaxLength()) {
            throw new WorkflowException(1035, Messages.get(13000016) + ": " + getSignPinMaxLength());
        }
        verifyPinValue(Pin, pinReference);
        // Reached only when verifyPinValue returned without throwing.
        pinVerified = true;
    }


    /**
     * Always returns true; a failed entry surfaces as an exception from verifyPinViaCallback
     * instead.
     */
    @Override
    public boolean verifyPinCallback(PinDialog gui) throws WorkflowException, CardStatusException {
        verifyPinViaCallback(pinReference, gui);
        pinVerified = true;
        return true;
    }


    @Override
    public boolean isPinVerified() {
        return pinVerified;
    }


    /**
     * RESET RETRY COUNTER (2C, P1 00) at the root for the card PIN. The PUK block is at offset 5
     * and the new PIN block at offset 13, so one command resets the counter and replaces the PIN.
     * Null or empty inputs throw before anything is sent.
     */
    @Override
    public void changePin(byte[] puk, byte[] newPin) throws CardStatusException, WorkflowException {
        if (null == newPin  ||  newPin.length == 0) {
            throw new WorkflowException("no CARD PIN given");
        }
        if (null == puk  ||  puk.length == 0) {
            throw new WorkflowException("no CARD PUK given");
        }

        byte newPinBlock[] = formatPinBlock(newPin);
        byte pukBlock[] = formatPinBlock(puk);
        // The selection is reset after the blocks are built, so a formatting exception leaves the
        // card's selection untouched.
        resetSelection();
        byte resetPin[] = new byte[21];
        resetPin[0] = 0x00;
        resetPin[1] = 0x2C; // reset retry counter
        resetPin[2] = 0x00;
        resetPin[3] = pinReference;
        resetPin[4] = 0x10; // lc
        System.arraycopy(pukBlock, 0, resetPin, 5, 8);
        System.arraycopy(newPinBlock, 0, resetPin, 13, 8);
        byte resp[] = transmit(resetPin);
        // the command contains PUK and PIN, so only the response is logged
        Log.info("RESET RETRY COUNTER -> "+HexUtil.toHex(resp));
        byte sw1 = resp[resp.length-2];
        byte sw2 = resp[resp.length-1];
        if (sw1 == (byte) 0x90  &&  sw2 == 0x00) {
            // OK, Karte blockierte nicht
        } else if (sw1 == (byte) 0x69  &&  sw2 != (byte) 0x85) {
            // Any 69xx other than 6985 maps to error 614.
            throw new WorkflowException(614, Messages.get(13000101));
        } else if (sw1 == (byte) 0x63)  {
            // 6385 is reported as blocked. For any other 63xx, the third exception argument is sw2
            // + 0x40; for example, 63 C2 gives -62 + 64 = 2 tries.
            if (sw2 == (byte) 0x85) {
                // falsche PIN, Karte ist geblockt
                throw new WorkflowException(603, Messages.format(13000100, getPinLabel()));
            }
            // Format 63Cx: x Versuche nach falscher PIN
            throw new WorkflowException(603, Messages.format(13000098, getPinLabel()), sw2 + 0x40);
        } else {
            // unbekannter Fehler
            throw new CardStatusException(resp[resp.length-2], resp[resp.length-1], Messages.format(13000099, getPinLabel()));
        }
    }


    @Override
    public void throwUnsupported() throws WorkflowException {
        throw new WorkflowException(Messages.get(13000063));
    }


    @Override
    public boolean supportsPinChange() {
        return true;
    }

    @Override
    public boolean supportsPinUnblock() {
        return true;
    }


    @Override
    public boolean isPinBlockable() {
        return false;
    }


    /**
     * Sends only the 8-byte PUK block (P1 01, Lc 08) to reset the counter of PIN 0x81 in QES. The
     * status words map the same way as in changePin.
     */
    @Override
    public void unblockPinWithPuk(byte[] puk, byte[] newUnblockPin) throws CardStatusException, WorkflowException {
        if (null == puk  ||  puk.length == 0) {
            throw new WorkflowException("no CARD PUK given");
        }

        byte[] blockPin = formatPinBlock(puk);
        selectQesApplication();
        byte   unblock[] = new byte[13];
        unblock[0] = 0x00;
        unblock[1] = 0x2C; // unblock pin
        // P1 01 means only reference data, the PUK, follows, with no new PIN.
        unblock[2] = 0x01; // unblock pin with PUK
        unblock[3] = (byte) 0x81;
        unblock[4] = 0x08;  // with PUK
        System.arraycopy(blockPin, 0, unblock, 5, 8);
        byte resp[] = transmit(unblock);
        byte sw1 = resp[resp.length-2];
        byte sw2 = resp[resp.length-1];
        if (sw1 == (byte) 0x90  &&  sw2 == 0x00 ) {
            // OK, Karte wurde nicht blockiert
        }
        else if (sw1 == (byte) 0x69  &&  sw2 != (byte) 0x85) {
            throw new WorkflowException(614, Messages.get(13000101));
        }
        else if (sw1 == (byte) 0x63)  {
            if (sw2 == (byte) 0x85) {
                // falsche PIN, Karte ist geblockt
                throw new WorkflowException(603, Messages.format(13000100, getPinLabel()));
            }
            // Format 63Cx: x Versuche nach falscher PIN
            throw new WorkflowException(603, Messages.format(13000098, getPinLabel()), sw2 + 0x40);
        }
        else {
            // unbekannter Fehler
            throw new CardStatusException(resp[resp.length-2], resp[resp.length-1], Messages.format(13000099, getPinLabel()));
        }
    }


    @Override
    public boolean isPinEnabled() {
        return true;
    }


    @Override
     public boolean isSharedPin() {
        return false;
    }


    @Override
    public String getPinName() {
        return "Verschlüsselungs-PIN";
    }


    /**
     * Without QES, false is returned without asking the card. With QES, the answer comes from the
     * status query for 0x81.
     */
    @Override
    public boolean isVerified() throws CardStatusException, WorkflowException {
        if (hasQes) {
            selectQesApplication();
            return queryPinStatus((byte) 0x81);
        }
        else {
            return false;
        }
    }


    /**
     * Same status query for the card PIN, sent inside ESIGN.
     */
    @Override
    public boolean isComplete() throws CardStatusException, WorkflowException {
        selectEsignApplication();
        return queryPinStatus(pinReference);
    }


    /**
     * Returns true if the card answers the PIN status query with SW1 0x62.
     */
    private final boolean queryPinStatus(final byte signELGKpin) throws WorkflowException {
        // A case-1 APDU with no data: CLA 80 with VERIFY only asks for the PIN status.
        byte[]     pinStatusApdu = new byte[4];
        pinStatusApdu[0] = (byte) 0x80;
        pinStatusApdu[1] = 0x20;         // verify PIN
        pinStatusApdu[2] = 0x00;
        pinStatusApdu[3] = signELGKpin;

        byte[] resp = transmit(pinStatusApdu);
        // Any other status word gives false, including card errors, since nothing here throws on
        // them.
        return resp[resp.length-2] == 0x62;
    }



    @Override
    public boolean isSignaturePinActive() throws CardStatusException, WorkflowException {
        selectQesApplication();
        return isPinActive((byte) 0x81);
    }


    /**
     * Identifies whether a Pin is activated.
     */
    private final boolean isPinActive(final byte referencePin) throws CardStatusException,
            WorkflowException {
        // Here "active" means the status query reported tries left with a 63 Cx answer. The
        // answers 62 xx, 69 84 and 9000 all map to 0 and return false.
        return getPinRetryCount(referencePin) != 0;
    }



    /**
     * Reads the number of retries for a Pin of the card.
     * @param referencePin the PIN reference, 0x81 for qualified signature
     * @return the number of retries, 0 if the PIN is deactivated
     * @throws CardStatusException if an error occurs while communication with the card
     */
    private final int getPinRetryCount(final byte referencePin) throws CardStatusException,
            WorkflowException {
        byte[] response;

        // send command for pin status
        byte[] apdu = new byte[4];
        apdu[0] = (byte) 0x80;
        apdu[1] = 0x20; // verify pin
        apdu[2] = 0x00;
        apdu[3] = referencePin;
        response = transmit(apdu);
        byte sw1 = response[response.length - 2];
        byte sw2 = response[response.length - 1];

        // 62xx and 6984 both mean a deactivated PIN and give 0, the same value as a successful
        // 9000.
        if (sw1 == 0x62 || (sw1 == 0x69 && sw2 == (byte) 0x84)) {
            // pin is deactivated
            return 0;
        } else if (sw1 == 0x63) {
            // sw2 is 0xCx with the left PIN tries in the lower half byte
            int pinTries = sw2 + 0x40;
            // For example, for 63 C3, sw2 is -61 as a signed byte, so -61 + 64 = 3. The result is
            // correct only when the high nibble is C.
            return pinTries;
        } else if (sw1 == (byte) 0x90 && sw2 == 0x00) {
            // return value in case command was successful (shouldn't happen)
            return 0;
        } else {
            // exception for other error codes
            throw new CardStatusException(sw1, sw2, getText(92000429, getText(92001604)));
        }
    }


    @Override
    public boolean isRetryCounterSupported() {
        return true;
    }


    /**
     * Reads the key-file counter at the root after resetting the selection.
     * readSignaturePinRetries reads the same file id inside QES.
     */
    @Override
    public int readRetryCounter() throws CardStatusException, WorkflowException {
        // select main file
        resetSelection();
        return readPinCounterFromCard();
    }


    @Override
    public int getMaxPinRetries() {
        return 3;
    }


    @Override
    public boolean isEncryptionPinActive() throws CardStatusException, WorkflowException {
        selectEsignApplication();
        return isPinActive(pinReference);
    }


    @Override
    public int getEncryptionPinRetryCount() throws CardStatusException,
            WorkflowException {
        selectEsignApplication();
        return getPinRetryCount(pinReference);
    }


    @Override
    public int getEncryptionPinMaxRetries() {
        return 3;
    }


    @Override
    public boolean isPinRetrySupported() {
        return true;
    }


    @Override
    public int readSignaturePinRetries() throws CardStatusException, WorkflowException {
        // select QES pin files
        selectQesApplication();
        return readPinCounterFromCard();
    }


    /**
     * Reads the PIN counter from the key file of the selected application.
     */
    private final int readPinCounterFromCard() throws CardStatusException, WorkflowException {
        // select the Key file
        byte[] command = new byte[7];
        // The file id is selected relative to the current application, so the caller's selection
        // decides which key file is read.
        command[0] = 0x00;
        command[1] = (byte)0xA4;      // SELECT EF
        command[2] = 0x02;            // selection by file id
        command[3] = 0x0C;            // no response, first or only
        command[4] = 0x02;
        command[5] = 0x00;
        // 00 36 is the two-byte file id, matching Lc 02.
        command[6] = 0x36;            // key file id
        byte[] respApdu = transmit(command);

        if (respApdu[respApdu.length-2] != (byte) 0x90  ||  respApdu[respApdu.length-1] != 0) {
            throw new CardStatusException(respApdu[respApdu.length - 2], respApdu[respApdu.length - 1], getText(92000429, getPinLabel()));
        }

        // now read record 1 of the key file
        byte[] readBytes = new byte[5];
        readBytes[0] = 0x00;
        readBytes[1] = (byte) 0xB2;    // READ RECORD
        readBytes[2] = 0x01;           // record number
        readBytes[3] = 0x04;
        readBytes[4] = 0x00;
        respApdu     = transmit(readBytes);

        // Accepted only when record 1 has exactly four data bytes followed by 9000.
        if (respApdu.length == 6  &&  respApdu[respApdu.length-2] == (byte) 0x90  && respApdu[respApdu.length-1] == 0) {
            // The second record byte is the count; for example, record 01 03 xx xx gives 3.
            int freeTries = respApdu[1];
            return freeTries;
        }

        throw new CardStatusException(respApdu[respApdu.length-2], respApdu[respApdu.length-1], getText(92000429, getPinLabel()));
    }


    @Override
    public int getSignatureMaxRetries() {
        return 3;
    }


    @Override
    public int getSignaturePinRetryCount() throws CardStatusException, WorkflowException {
        selectQesApplication();
        return getPinRetryCount((byte) 0x81);
    }


    @Override
    public int getUnblockMaxRetries() {
        return 3;
    }


    @Override
    public boolean isGeneration1() {
       return !isGeneration2;
    }



    // The PINs as the signer's dialogs see them (SecSignerSession): the signature PIN (PIN.QES) with
    // its transport PIN and, as the utility PIN, the card PIN that guards the authentication key.

    @Override
    public boolean isPinChangeable() {
        return supportsPinChange();
    }

    /**
     * Returns -1 instead of throwing when QES cannot be selected or the status query fails.
     */
    @Override
    public int getSignaturePinCounter() {
        try {
            return getSignaturePinRetryCount();
        } catch (CardStatusException | WorkflowException e) {
            Log.info("Cannot read the retry counter of the signature PIN: " + e.getMessage());
            return -1;
        }
    }

    @Override
    public int getSignaturePinLimit() {
        return getSignatureMaxRetries();
    }

    /**
     * Routes to the length-checked change of PIN 0x81 in QES.
     */
    @Override
    public void changeSignaturePin(byte[] oldPin, byte[] newPin) throws CardStatusException, WorkflowException {
        writeSignatureCertificate(oldPin, newPin);
    }

    /**
     * Resets the retry counter of the signature PIN with the PUK; the card keeps the PIN it had, so
     * newPin is not used.
     */
    @Override
    public void changeSignaturePinAlternate(byte[] puk, byte[] newPin) throws CardStatusException, WorkflowException {
        unblockPinWithPuk(puk, newPin);
    }

    /** The QES PIN holds its transport PIN while its status query answers 62 xx (see isVerified). */
    @Override
    public boolean isTransportLocked() throws WorkflowException {
        // A CardStatusException from the QES select or query is wrapped in WorkflowException. A
        // card without QES reports false.
        try {
            return isVerified();
        } catch (CardStatusException e) {
            throw new WorkflowException(e.getMessage(), e);
        }
    }

    @Override
    public void replaceTransportPin(byte[] transportPin, byte[] newPin) throws CardStatusException, WorkflowException {
        initEncryption(transportPin, newPin);
    }

    @Override
    public void resetTransportPin() throws CardStatusException, WorkflowException {
        // The card answers the status query for 0x81 this way while the transport PIN is still
        // set.
        selectQesApplication();
        // RESET RETRY COUNTER of PIN.QES with the PUK as a format-2 block (offset 5, its digits from 6)
        byte[] apdu = {0x00, 0x2C, 0x01, (byte) 0x81, 0x08, 0x20, -1, -1, -1, -1, -1, -1, -1};
        // Same command shape as unblockPinWithPuk, but the PUK is typed on the PIN pad.
        extractResponseData(verifyWithPinPad(apdu, 6, (byte) 2, 8, 8, null));
    }

    @Override
    public String getUtilityPinName() {
        return getPinName();
    }

    /**
     * Blocked means the key-file counter at the root reads 0.
     */
    @Override
    public boolean isUtilityBlocked() throws WorkflowException {
        try {
            return 0 == readRetryCounter();
        } catch (CardStatusException e) {
            throw new WorkflowException(e.getMessage(), e);
        }
    }

    @Override
    public boolean hasUtilityFlag() {
        return isPinEnabled();
    }

    /**
     * Returns false both when the card PIN is inactive and when the query fails.
     */
    @Override
    public boolean isUtilityActive() {
        try {
            return isEncryptionPinActive();
        } catch (CardStatusException | WorkflowException e) {
            Log.info("Cannot read the state of the card PIN: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void activateUtilityPin() throws WorkflowException {
        throwUnsupported();
    }

    @Override
    public void deactivateUtilityPin() throws WorkflowException {
        throwUnsupported();
    }

    /**
     * Resets the selection so that writePin changes the card PIN from the root.
     */
    @Override
    public void changeUtilityPin(byte[] oldPin, byte[] newPin) throws CardStatusException, WorkflowException {
        resetSelection();
        writePin(oldPin, newPin);
    }

    @Override
    public void changeUtilityPinAlternate(byte[] puk, byte[] newPin) throws CardStatusException, WorkflowException {
        changePin(puk, newPin);
    }

    /**
     * Returns -1 instead of throwing when ESIGN cannot be selected or the status query fails.
     */
    @Override
    public int getUtilityPinCounter() {
        try {
            return getEncryptionPinRetryCount();
        } catch (CardStatusException | WorkflowException e) {
            Log.info("Cannot read the retry counter of the card PIN: " + e.getMessage());
            return -1;
        }
    }

    @Override
    public int getUtilityPinLimit() {
        return getEncryptionPinMaxRetries();
    }
}
