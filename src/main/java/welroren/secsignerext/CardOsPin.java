package welroren.secsignerext;

/**
 * Drives PIN and PUK handling on the card through raw command APDUs. Every card query selects the
 * DF first and reads the status word from the last two bytes of the response.
 */
public class CardOsPin extends BasePin implements PinSecret,BlockableSecret,ByteSupplier,KeyStoringSecret
{
    // Constants
    private final static int PIN_MIN_LENGTH = 6;
    private final static int PIN_MAX_LENGTH = 10;
    private final static int KEY_LENGTH = 4;
    private final static int MIN_PUK_LENGTH = 8;
    private final static int MAX_PUK_LENGTH = 10;
    
    /**
     * Constructor.
     * 
     * @param cpCardSession     CardSession object in PIN context
     * 
     * @exception CardStatusException   Indicates a problem with card
     * @exception WorkflowException     Indicates an error in PIN object.
     */
    public CardOsPin( CardSession cpCardSession )
            throws CardStatusException,WorkflowException
    {
        super( cpCardSession,
               true,
               false );
        
        // authenticate checks the key reference against this length.
        keyLength = KEY_LENGTH;
        state = 0;
    }
    
    /**
     * Resets the object. Does nothing for this card.
     */
    @Override
    public void reset()
    {
    }
    
    /**
     * This function installs PIN and PUK on the smart card.
     * 
     * CardOS 5.0 needs 4 commands to install PIN and PUK:
     *      1st cmd:    set PIN (primary)
     *      2nd cmd:    select primary PIN
     *      3rd cmd:    set PUK (secondary)
     *      4th cmd:    select secondary PIN
     * 
     * @param   cpKeyRef    4 byte long key reference
     *   
     * @param   cpPin       6-10 byte long PIN
     * 
     * @param   cpUnblockPin    8-10 byte long PUK/user secret
     *
     * @exception CardStatusException   Indicates a problem with the smart card
     *   
     * @exception WorkflowException     Indicates an error in this object
     */
    @Override
    public void authenticate( byte[] cpKeyRef, byte[] cpPin,
                              byte[] cpUnblockPin )
            throws CardStatusException,WorkflowException
    {
        // Check key reference
        int iKeyRefSize = (null == cpKeyRef ? 0 : cpKeyRef.length);
        
        // A null key reference counts as length 0, so it fails this check instead of throwing a
        // NullPointerException. keyLength is 4 from the constructor, so exactly 4 bytes pass.
        if(iKeyRefSize != keyLength)
            throw new WorkflowException(
                1034,
                formatText(13000042, "" + keyLength) );
        
        // Check pin length. Must be 6-10 bytes long.
        int iPinSize = (null == cpPin ? 0 : cpPin.length);
        // A null PIN is treated as length 0 and is reported as too short.
        if( iPinSize < PIN_MIN_LENGTH )
            throw new WorkflowException( 1034,
                                         getText(13000015) + ": " + PIN_MIN_LENGTH );
        
        if( iPinSize > PIN_MAX_LENGTH )
            throw new WorkflowException(1035,
                                        getText(13000016) + ": " + PIN_MAX_LENGTH );
        
        // Check unblock PIN length. Must be 8-10 bytes long.
        int iUnblockPinSize = (null == cpUnblockPin ? 0 :
                               cpUnblockPin.length);
        
        // A null PUK is treated as length 0 and rejected with code 603 before any command is sent.
        if(iUnblockPinSize < MIN_PUK_LENGTH)
            throw new WorkflowException(603,
                                        formatText(92000423, getText(92001605)) +
                                        ": " + MIN_PUK_LENGTH);
        else if(iUnblockPinSize > MAX_PUK_LENGTH)
            throw new WorkflowException(603,
                                        formatText(92000424, getText(92001605)) +
                                        ": " + MAX_PUK_LENGTH);
        
        // Select the correct DF
        selectDf();
        
		// Modify primary PIN
        byte[] bKeyRef = preparePin( cpKeyRef );
        int iKeyRefLen = bKeyRef.length;
        byte[] bPin = preparePin( cpPin );
        int iPinLen = bPin.length;
        
        // The buffer is a 5-byte header plus the data. With a 4-byte prepared key reference and a
        // 6-byte prepared PIN it is 15 bytes with Lc = 10.
        byte[] bApdu = new byte[5 + iKeyRefLen + iPinLen];
        
        int iApduIndex = 0;
        bApdu[iApduIndex++] = 0x00;  // first command byte for CardOS PIN cmd
        bApdu[iApduIndex++] = 0x24;  // second command byte for CardOS PIN cmd
        bApdu[iApduIndex++] = 0x00;  // first parameter byte for CardOS PIN cmd
        bApdu[iApduIndex++] = 0x01;  // second parameter byte ...
        
        // Lc is a single byte, so the prepared key reference and PIN together must stay below 256
        // bytes or the length wraps.
        bApdu[iApduIndex++] = (byte)(iKeyRefLen + iPinLen);
        
        System.arraycopy( bKeyRef, 0, 
                          bApdu, iApduIndex, iKeyRefLen );
        iApduIndex += iKeyRefLen;
        
        System.arraycopy( bPin, 0,
                          bApdu, iApduIndex, iPinLen );
        
        byte[] bStatus = sendApdu( bApdu );        
        
        // The status word is always the last two bytes of the response. The PUK is only set after
        // the PIN has been set and selected; if a later step fails, the PIN change stays on the
        // card.
        if(bStatus[bStatus.length - 2] == (byte)0x90 && 
           bStatus[bStatus.length - 1] == (byte)0x00) {
            // select primary PIN
            byte[] abSelect = new byte[] { (byte) 0x80, 0x32, 0x00, (byte) 0xA8, 0x01, 0x01 };
            byte[] abStatus = sendApdu(abSelect);
            if(abStatus[abStatus.length - 2] != (byte)0x90 ||
                    abStatus[abStatus.length - 1] != (byte)0x00) {
                throw new CardStatusException(abStatus[abStatus.length - 2],
                        abStatus[abStatus.length - 1],
                        formatText(92000426, getText(92001604)));
            }
        } else {
            throw new CardStatusException(bStatus[bStatus.length - 2],
                    bStatus[bStatus.length - 1],
                    formatText(92000425, getText(92001604)));
        }

        // set PUK
        bPin = preparePin( cpUnblockPin );
        iPinLen = bPin.length;

        bApdu = new byte[5 + iKeyRefLen + iPinLen];

        iApduIndex = 0;
        bApdu[iApduIndex++] = 0x00;  // first command byte for CardOS PIN cmd
        bApdu[iApduIndex++] = 0x24;  // second command byte for CardOS PIN cmd
        bApdu[iApduIndex++] = 0x00;  // first parameter byte for CardOS PIN cmd
        bApdu[iApduIndex++] = 0x02;  // second parameter byte ...

        bApdu[iApduIndex++] = (byte)(iKeyRefLen + iPinLen);

        System.arraycopy( bKeyRef, 0,
                bApdu, iApduIndex, iKeyRefLen );
        iApduIndex += iKeyRefLen;

        System.arraycopy( bPin, 0,
                bApdu, iApduIndex, iPinLen );

        bStatus = sendApdu( bApdu );

        if(bStatus[bStatus.length - 2] == (byte)0x90 &&
                bStatus[bStatus.length - 1] == (byte)0x00) {
            // select secondary PIN
            byte[] abSelect = new byte[] { (byte) 0x80, 0x32, 0x00, (byte) 0xA8, 0x01, 0x02 };
            byte[] abStatus = sendApdu(abSelect);
            if(abStatus[abStatus.length - 2] != (byte)0x90 ||
                    abStatus[abStatus.length - 1] != (byte)0x00) {
                throw new CardStatusException(abStatus[abStatus.length - 2],
                        abStatus[abStatus.length - 1],
                        formatText(92000426, getText(92001605)));
            }
        } else {
            throw new CardStatusException(bStatus[bStatus.length - 2],
                    bStatus[bStatus.length - 1],
                    formatText(92000425, getText(92001605)));
        }
    }
    
    /**
     * Function performs security check according to operation to be
     * executes and object type.
     * 
     * @param   cpPkcObject     Object for which key is used for operation
     * 
     * @param   cpOperation     Operation that is executed with object
     * 								(e.g. encryption)
     * 
     * @param   cpIsEnablePin         Enable PIN flag
     */
    @Override
    protected boolean checkAccess( PkcObject cpPkcObject, String cpOperation,
                                      boolean cpIsEnablePin )
    {
        return verifyAccess( cpPkcObject, cpOperation,
                     cpIsEnablePin );
    }
    
    /**
     * Returns session key.
     * 
     * @return  Session key of PIN (always null)
     */
    @Override
    public byte[] getSessionKey()
    {
        return null;
    }
    
    /**
     * This function returns the secret type (PIN).
     * 
     * @return  Secret type or abbreviation (PIN)
     */
    @Override
    public String getSecretType()
    {
        return "PIN";
    }
    
    /**
     * This function returns a label for the secret (PIN).
     * 
     * @return  Label for the secret (PIN)
     */
    @Override
    public String getSecretLabel()
    {
        return "PIN";
    }
    
    /**
     * Function returns true if smart card has verified the secret.
     * 
     * @return  <0> - Secret (PIN) not verified<br>
     *          <1> - Secret (PIN) verified
     */
    @Override
    public boolean isVerified()
      throws CardStatusException,WorkflowException
    {
        selectDf();
        byte[] iStatus = new byte[] {(byte)0x00,
                                     (byte)0xB2,
                                     (byte)0x00,
                                     (byte)0xA8,
                                     (byte)0x00};
        
        iStatus = sendApdu(iStatus);
        // The response must be exactly 6 bytes: 4 data bytes followed by the status word. A null
        // or differently sized response is a WorkflowException, not a card error.
        if(null != iStatus && iStatus.length == 6) {
            if(iStatus[iStatus.length - 2] == (byte)0x90 &&
               iStatus[iStatus.length - 1] == (byte)0x00) 
            {
                // Any nonzero data byte means not verified, without further card queries.
                for(int i=0; i<4; ++i) {
                    if(iStatus[i] != (byte)0x00)
                        return false;
                }
                return !isAuthBlocked() && !isSecondaryBlocked();
            } else {
                throw new CardStatusException(iStatus[iStatus.length - 2],
                                              iStatus[iStatus.length - 1],
                                              formatText(92000427, getText(92000419)));
            }
        } else {
            throw new WorkflowException(formatText(92000427, getText(92000419)));
        }
    }
    
    /**
     * Function returns true when secret is not needed any longer.
     * 
     * @return  <0> - Key object still needs secret(PIN)<br>
     *          <1> - Key object does not needs secret(PIN) any longer
     * 
     * @exception CardStatusException   Indicates a problem with card
     * @exception WorkflowException     Indicates an error in PIN object
     */
    @Override
    public boolean isComplete()
        throws CardStatusException,WorkflowException
    {
        // Each call goes to the card: a DF selection, a read and two blocked-state queries.
        return isVerified();
    }  
    
    /**
     * This public method is not supported by this class.
     * 
     * @param   bMode       Mode to be used
     * @param   bIV         Initialization vector
     * 
     * @exception   WorkflowException
     */
    @Override
    public void initDecryption( byte[] bMode, byte[] bIV )
      throws WorkflowException
    {
        throw new WorkflowException( 603, 
                getText( 92000428 ) );
    }
    
    /**
     * This public method is not supported by this class.
     * 
     * @exception   WorkflowException
     */
    @Override
    public void finish()
      throws WorkflowException
    {
        throw new WorkflowException( 603, 
                getText( 92000428 ) );
    }
    
    /**
     * This function returns true if PIN controlled smart card can be used in
     * this system without restrictions.
     * 
     * @return  Value is always <1>
     */
    @Override
    public boolean isEnabled()
    {
        return true;
    }
    
    /**
     * This function returns the retry counter for PIN or PUK.
     * 
     * @param   cpPinCounter    true for the PIN counter, false for the PUK counter
     * 
     * @return  Current retry counter of PIN or PUK
     * 
     * @exception CardStatusException   Indicates a problem with card
     * @exception WorkflowException     Indicates an error in PIN object
     */
    private final int readRetryCounter( boolean cpPinCounter )
            throws CardStatusException,WorkflowException
    {
        selectDf();
        // VERIFY with no data field only queries the state of reference 01 (PIN) or 02 (PUK) and
        // submits no secret.
        byte[] iStatus = new byte[] {(byte)0x00,
                                     (byte)0x20,
                                     (byte)0x00,
                                     (byte)(cpPinCounter ? 0x01 : 0x02)};
        
        iStatus = sendApdu(iStatus);

        // 69 83 is reported as zero remaining tries rather than as an error.
        if(iStatus[iStatus.length - 2] == (byte)0x69 &&
                iStatus[iStatus.length - 1] == (byte)0x83)
        {
            return (byte)0x00;
        }
        else if (iStatus[iStatus.length - 2] == (byte)0x63)
        {
            // The status byte is signed, so for 63 C2 the result is (byte)0xC2 - (byte)0xC0 = -62
            // - (-64) = 2 remaining tries; the low nibble of the second byte is the count.
            return iStatus[iStatus.length - 1] - (byte)0xc0;
        }
        else if(iStatus[iStatus.length - 2] == (byte)0x90 &&
                iStatus[iStatus.length - 1] == (byte)0x00)
        {
            return (byte)0x00;
        }
        else
        {
            // Any status other than 69 83, 63 xx or 90 00 becomes a CardStatusException naming PIN
            // or PUK.
            throw new CardStatusException(iStatus[iStatus.length - 2],
                    iStatus[iStatus.length - 1],
                    formatText(92000429, getText(cpPinCounter ? 92001604 : 92001605)));
        }
    }
    
    /**
     * This function tests the state of the PIN retry counter.
     * 
     * @return  <0> - PIN is not blocked<br>
     *          <1> - PIN is blocked
     * 
     * @exception CardStatusException   Indicates a problem with card
     * @exception WorkflowException     Indicates an error in PIN object
     * 
     */
    @Override
    public boolean isAuthBlocked() throws CardStatusException,WorkflowException
    {
        selectDf();
        byte[] iStatus = new byte[] {(byte)0x00,
                                     (byte)0x20,
                                     (byte)0x00,
                                     (byte)0x01};
        
        iStatus = sendApdu(iStatus);
        // Only 69 83 counts as blocked. Any other status, including an error, returns false
        // without throwing.
        return (iStatus[iStatus.length - 2] == (byte)0x69 &&
                iStatus[iStatus.length - 1] == (byte)0x83);
    }

    /**
     * This function tests the state of the PUK retry counter.
     *
     * @return  <0> - PUK is not blocked<br>
     *          <1> - PUK is blocked
     *
     * @exception CardStatusException   Indicates a problem with card
     * @exception WorkflowException     Indicates an error in PIN object
     *
     */
    @Override
    public boolean isSecondaryBlocked() throws CardStatusException,WorkflowException
    {
        selectDf();
        byte[] iStatus = new byte[] {(byte)0x00,
                                     (byte)0x20,
                                     (byte)0x00,
                                     (byte)0x02};
        
        iStatus = sendApdu(iStatus);
        // Same rule as isAuthBlocked, but queried on reference 02.
        return (iStatus[iStatus.length - 2] == (byte)0x69 &&
                iStatus[iStatus.length - 1] == (byte)0x83);
    }

    /**
     * This function tests the remaining tries of the PIN retry counter.
     * 
     * @return  The authentication retry counter for PIN
     * 
     * @exception CardStatusException   Indicates a problem with card
     * @exception WorkflowException     Indicates an error in PIN object
     */
    @Override
    public int getRemainingRetries() throws CardStatusException,
                                               WorkflowException
    {
        // Reads reference 01 on the card.
        return readRetryCounter( true );
    }
    
    /**
     * This function returns the maximum possible setting of the PIN retry
     * counter.
     * 
     * @return  Max. number of retries
     */
    @Override
    public int getMaxRetries()
    {
        // This is a fixed value and is not read from the card, unlike getRemainingRetries.
        return 3;
    }
    
    /**
     * This function tests the remaining tries of the PUK retry counter.
     * 
     * @return  Remaining number of retries
     * 
     * @exception CardStatusException   Indicates a problem with card
     * @exception WorkflowException     Indicates an error in PIN object
     */
    @Override
    public int getRemainingUnblockTries() throws CardStatusException,
                                             WorkflowException 
    {
        // Reads reference 02 on the card.
        return readRetryCounter( false );
    }
    
    /**
     * This function tests if PIN is unblockable.
     *
     * @return  <1> - Unblock possible<br>
     *          <0> - Unblock not possible
     *
     * @exception CardStatusException   Indicates a problem with card
     * @exception WorkflowException     Indicates an error in PIN object
     */
    @Override
    public boolean isUnblockable() throws CardStatusException,
                                               WorkflowException {
        // Needs one card round trip. Unblocking counts as possible as long as the PUK counter is
        // not exhausted.
        return !isSecondaryBlocked();
    }

    /**
     * This function returns the maximum possible PIN length for this object.
     *
     * @return  Maximum PIN length
     */
    @Override
    public int getPinMaxLength()
    {
        return PIN_MAX_LENGTH;
    }
    
    
    /**
     * This function returns the name of the used card.
     * @return  cardname
     */
    @Override
    public String getCardName() {
        return "eA light CardOS 5.0";
    }

    @Override
    protected void setSecurityEnvironment(int cse, int algorithm, boolean pss, AbstractCard.ApduMode mode, int keyId ) throws CardStatusException, WorkflowException
    {
        byte[] apdu;
        int alg;
        // Only these three cse values are accepted. Each maps to its own algorithm byte, and cse
        // itself is sent unchanged as P2 (164 = 0xA4, 182 = 0xB6, 184 = 0xB8).
        switch(cse) {
            case 164:
                alg = 2;
                break;
            case 182:
                alg = 0x82;
                break;
            case 184:
                alg = 3;
                break;
            default:
                // An unsupported cse is rejected before any command reaches the card.
                throw new WorkflowException("Operation not supported for smartcard " + getCardName());
        }
        // Lc is 0x06 because the body is two 3-byte tag-length-value objects, 84 01 alg and 95 01
        // 40. Changing either object means changing this length byte too.
        apdu = new byte[] {(byte)0x00,
                           (byte)0x22,
                           (byte)0x41,
                           (byte)cse,
                           0x06,
                           (byte) 0x84,
                           0x01,
                           (byte) alg,
                           (byte)0x95,
                           0x01,
                           0x40};

        byte[] rsp = sendApdu( apdu );

        // Only 90 00 is accepted. The message includes cse so callers can tell which template
        // failed.
        if( rsp[rsp.length - 2] != (byte)0x90 || rsp[rsp.length - 1] != (byte)0x00)
        {
            throw new CardStatusException( rsp[rsp.length-2], rsp[rsp.length-1], "manageSecurityEnvironment failed for cse="+cse);
        }
    }

    @Override
    public byte[] encryptData(byte[] in) throws CardStatusException, WorkflowException
    {
        return encryptWith(in, secret, mode.byteValue() );
    }

    @Override
    public boolean isKeyStored() {
        return true;
    }

    @Override
    public boolean supportsVerify() {
        return true;
    }

    @Override
    public void storeKey(byte[] cpPuk, byte[] cpNewPin) throws CardStatusException, WorkflowException
    {
        // Steps run in a fixed order: reset retry counter, verify, change reference data. Each
        // runs only after the previous one returned 90 00, so a failure leaves the earlier steps
        // applied on the card.
        selectDf();

		// prepare key reference and key data
        byte[] bPin = preparePin( cpNewPin );
        int iPinLen = bPin.length;

        byte[] data = preparePin( cpPuk );
        int iKeyLen = data.length;

        // RESET RETRY COUNTER
        byte[] apdu = new byte[5 + iKeyLen];

        apdu[0] = 0x00;
        apdu[1] = 0x2C;
        apdu[2] = 0x01;
        apdu[3] = 0x01;
        apdu[4] = (byte)iKeyLen;
        System.arraycopy(data, 0, apdu, 5, iKeyLen);

        byte[] rsp = sendApdu( apdu );

        if( rsp[rsp.length - 2] != (byte)0x90 || rsp[rsp.length - 1] != (byte)0x00)
        {
            throw new CardStatusException(rsp[rsp.length-2],
                                            rsp[rsp.length-1],
                                            formatText(92000430, getText(92001604)));
        }

        // VERIFY
        apdu = new byte[5 + iKeyLen];

        apdu[0] = 0x00;
        apdu[1] = 0x20;
        apdu[2] = 0x00;
        apdu[3] = 0x02;
        apdu[4] = (byte)iKeyLen;
        System.arraycopy(data, 0, apdu, 5, iKeyLen);

        rsp = sendApdu( apdu );

        if( rsp[rsp.length - 2] != (byte)0x90 || rsp[rsp.length - 1] != (byte)0x00)
        {
            throw new CardStatusException(rsp[rsp.length-2],
                                            rsp[rsp.length-1],
                                            formatText(92000431, getText(92001605)));
        }

        // CHANGE REFERENCE DATA
        apdu = new byte[5 + iPinLen];

        apdu[0] = 0x00;
        apdu[1] = (byte)0x24;
        apdu[2] = (byte)0x01;
        apdu[3] = (byte)0x01;
        apdu[4] = (byte)iPinLen;
        System.arraycopy(bPin, 0, apdu, 5, iPinLen);

        rsp = sendApdu( apdu );

        if( rsp[rsp.length - 2] == (byte)0x90 && rsp[rsp.length - 1] == (byte)0x00)
            return;

        throw new CardStatusException(rsp[rsp.length-2],
                                            rsp[rsp.length-1],
                                            formatText(92000431, getText(92001604)));
    }

    @Override
    public boolean supportsUnblock() {
        return false;
    }

    @Override
    public int getPinMinLength() {
        return PIN_MIN_LENGTH;
    }

    @Override
    public int getMaxKeyLength() {
        return MAX_PUK_LENGTH;
    }

    // The signature PIN as the signer's dialogs see it (SecSignerSession).

    @Override
    public int getSignaturePinCounter() {
        try {
            return getRemainingRetries();
        } catch (CardStatusException | WorkflowException e) {
            Log.info("Cannot read the PIN's retry counter: " + e.getMessage());
            return -1;
        }
    }

    @Override
    public int getSignaturePinLimit() {
        return getMaxRetries();
    }

    @Override
    public void changeSignaturePinAlternate(byte[] puk, byte[] newPin) throws CardStatusException, WorkflowException {
        storeKey(puk, newPin);
    }
}
