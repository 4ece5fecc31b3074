/*
 * Drives D-Trust V5.1/V5.4 cards, whose PIN handling runs through a PACE secure channel. Each time
 * startPace runs it reads the PACE PIN from the session store under pinCacheKey, and a failed
 * attempt clears that cached PIN. PIN verification and the start-and-sign and start-and-verify
 * entry points establish PACE before sending their commands. The QES and AUT PIN changes establish
 * PACE with a transport PIN, then send CHANGE REFERENCE DATA with the new value. The seal flag is
 * fixed at construction and is only reported through isSeal.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

/** D-Trust card V5.1/V5.4, accessed through a PACE secure channel. */
public class DTrustV51Card extends SignatureCard {
	/**
	 * True for the 5.4 token types, as chosen in DTrustV41Card.openCard.
	 */
	private boolean seal;
	/**
	 * Created once per card object and reused for every PACE establishment, whether with the
	 * cached PIN or a transport PIN.
	 */
	private PaceChannel secureChannel;
	/**
	 * Holds the cached PACE PIN under pinCacheKey. startPace reads it and clears it on failure.
	 */
	private StorageOptions sessionStore;

	protected DTrustV51Card(CardSession session, StorageOptions sessionStore, boolean seal) throws CardStatusException, WorkflowException {
		super(session);
		this.sessionStore = sessionStore;
		this.seal = seal;
		secureChannel = new PaceChannel(this);
		// The active applet is asked to prepare only when it implements ReaderCapabilities; other
		// applets are left untouched.
		ActiveApplet fs = getActiveApplet();
		if (fs instanceof ReaderCapabilities) {
			((ReaderCapabilities)fs).prepare();
		}
	}

	public boolean isSeal() {
		return seal;
	}

	@Override
	protected void initSession() throws CardStatusException, WorkflowException {
		resetSelection();
	}

	@Override
	public byte[] authenticate(byte[] message) throws CardStatusException, WorkflowException {
		// Unlike the V4 class, no application is selected first. consumeUse gets data length 0, no
		// PSS and false for its last flag, so the M100 subclass does not count this call.
		if (null == authKeyId) {
			throw new WorkflowException("D-Trust V5.1 (Multi or M100) and V5.4 (seal) cards do not have an authentication certificate.");
		}
		return consumeUse(message, 0, false, keyMode, authKeyId, false);
	}

	@Override
	public byte[] signWithSealKey(byte[] digest) throws CardStatusException, WorkflowException {
		// Signs the digest with the key in authKeyId under the current keyMode by calling
		// signDigest directly, without going through consumeUse.
		return signDigest(digest, keyMode, authKeyId);
	}

	@Override
	public String getCardName() {
		return "D-Trust card V5.1/V5.4";
	}

	@Override
	protected void setSecurityEnvironment(int keyOid, int _hashOid, boolean _pss, AbstractCard.ApduMode mode, int keyId) throws CardStatusException, WorkflowException {
		// Same P2 choice as the V4.1 class: for keyOid 0xb6, hash ids 0, 3, 4 and 5 map to their
		// environment numbers and any other id throws. Other key OIDs use 0x31.
		int mseIns = 0xf3;
		byte[] mseCmd = new byte[] {0, 0x22, (byte) mseIns, 0};

		if (0xb6 == keyOid) {
			switch (_hashOid) {
			case  0: mseCmd[3] = (byte)0x25;break;
			case  3: mseCmd[3] = (byte)0x19;break;
			case  4: mseCmd[3] = (byte)0x1a;break;
			case  5: mseCmd[3] = (byte)0x1b;break;
			default:
				throw new WorkflowException("Invalid hash alg ID for PSS with D-Trust V4.1 or V4.4 " + _hashOid);
			}
		} else {
			mseCmd[3] = (byte) 0x31;
		}

		byte[] mseResp = transmit(mseCmd);
		if ((byte) 0x90 != mseResp[mseResp.length -2] || 0 != mseResp[mseResp.length-1]) {
			throw new CardStatusException(mseResp[mseResp.length -2], mseResp[mseResp.length-1], Messages.get(13000025, "" + keyId));
		}
	}

	@Override
	protected int sendPinCommand(AbstractCard.PinReference pinRef) throws WorkflowException {
		// Try to establish a PACE secure channel, for better user
		// interaction and security.
		startPace();
		
		// A null mode skips path selection. A selection failure is only logged: VERIFY is still
		// sent, and its status word reports the outcome.
		AbstractCard.ApduMode mode = pinRef.getMode();
		if (null != mode) {
			try {
				selectPath(mode);
			} catch (CardStatusException csEx) {
				Log.error(csEx);
				Log.error("Cannot select the path of the PIN: " + csEx.getMessage());
			}
		}

		// VERIFY with no data field. The raw status word is returned, for example 0x9000 on
		// success or 0x63Cx.
		byte[] pinCmd = new byte[4];
		pinCmd[0] = 0;
		pinCmd[1] = 0x20;
		pinCmd[2] = 0;
		pinCmd[3] = pinRef.getReference();

		byte[] pinResp = transmit(pinCmd);
		int respSw =  
			((pinResp[pinResp.length - 2] & 0xff) & 0xff) << 8 |	// Mask Java's sign extension problem.
			(pinResp[pinResp.length - 1] & 0xff)& 0xff;				// Mask Java's sign extension problem.
		return respSw;
	}

	@Override
	public void rejectSecurePinEntry() throws WorkflowException {
		throw new WorkflowException("This card does not support secure PIN entry.");
	}

	private final void setNewPin(SecretInput newPin) throws CardStatusException, WorkflowException {
		// We assume that we already are in the card's application.
		Log.debug("Setting a new " + newPin.getName());

		// CHANGE REFERENCE DATA with P1 01, so only the new value is sent, and P2 taken from the
		// low byte of the password id. Lc is in extended form: a zero byte and two length bytes. A
		// 6-byte PIN gives a 13-byte command with 00 00 06 before the PIN bytes and no trailing
		// Le.
		byte[] pin = newPin.getSecret();
		byte[] cmd = new byte[7 + pin.length];
		cmd[0] = 0x00;
		cmd[1] = 0x24;
		cmd[2] = 0x01;
		cmd[3] = (byte) (newPin.getPasswordId() & 0xff);
		cmd[4] = 0x00;
		cmd[5] = (byte)((pin.length >> 8) & 0xff);
		cmd[6] = (byte)(pin.length & 0xff);

		System.arraycopy(pin, 0, cmd, 7, pin.length);
		
		byte[] resp = transmit(cmd);

		// Only 0x9000 counts as success; no remaining-tries count is read from the status word
		// here.
		if ((byte) 0x90 != resp[resp.length - 2] || 0x00 != resp[resp.length - 1]) {
			throw new CardStatusException(resp[resp.length -2], resp[resp.length-1], "Setting a new PIN failed");
		}
	}

	@Override
	public void changeQesPin(byte[] transportPin, byte[] newPin) throws WorkflowException {
		// Lengths are checked before the card is touched. The transport PIN then establishes PACE
		// inside DF.QES, after which DF.QES is selected again and the new PIN is set. Both byte
		// arrays become strings through ISO-8859-1, one character per byte.
		checkPinLengths(transportPin, newPin);

		try {
			selectQes();
		} catch (Exception e) {
			Log.error(e);
			throw new WorkflowException("Could not select DF.QES to set a new PIN.QES: " + e.getMessage());
		}

		// Exceptions from establish are not caught by this method and pass to the caller
		// unwrapped.
		secureChannel.establish(new QesTransportPin(new String(transportPin, StandardCharsets.ISO_8859_1)));
		SecretInput qesPin = new QesPin(new String(newPin, StandardCharsets.ISO_8859_1));

		try {
			selectQes();
			setNewPin(qesPin);
		} catch (Exception e) {
			Log.error(e);
			throw new WorkflowException("Setting a new PIN.QES failed: " + e.getMessage());
		}
	}

	@Override
	public void changeAutPin(byte[] transportPin, byte[] newPin) throws WorkflowException {
		// Follows the same sequence as changeQesPin, but in DF.eSign with the AUT transport PIN
		// and the new AUT PIN.
		checkPinLengths(transportPin, newPin);

		try {
			selectESign();
		} catch (Exception e) {
			Log.error(e);
			throw new WorkflowException("Could not select DF.eSign to set a new PIN.AUT: " + e.getMessage());
		}

		secureChannel.establish(new AutTransportPin(new String(transportPin, StandardCharsets.ISO_8859_1)));
		SecretInput autPin = new AutPin(new String(newPin, StandardCharsets.ISO_8859_1));

		try {
			selectESign();
			setNewPin(autPin);
		} catch (Exception e) {
			Log.error(e);
			throw new WorkflowException("Setting a new PIN.AUT failed: " + e.getMessage());
		}
	}

	private final void checkPinLengths(byte[] transportPin, byte[] newPin) throws WorkflowException {
		// Transport PIN bounds come from minTransportLength and maxTransportLength, and new PIN
		// bounds from the general PIN limits. Only the maximum new-PIN check uses code 1035.
		if (transportPin.length < minTransportLength()) {
			throw new WorkflowException(1034, "Minimal Transport PIN length: " + minTransportLength());
		}
		if (transportPin.length > maxTransportLength()) {
			throw new WorkflowException(1034, "Maximal transport PIN length: " + maxTransportLength());
		}
		if (newPin.length < getPinMinLength()) {
			throw new WorkflowException(1034, "minimal PIN length: " + getPinMinLength());
		}
		if (newPin.length > getPinMaxLength()) {
			throw new WorkflowException(1035, "maximal PIN length: " + getPinMaxLength());
		}
	}

	@Override
	public void startPaceAndSign(byte[] pin) throws CardStatusException, WorkflowException {
		// Establishes PACE with the cached PIN before the inherited flow runs.
		startPace();
		super.startPaceAndSign(pin);
	}

	@Override
	public void startPaceAndVerify(byte[] pin) throws CardStatusException, WorkflowException {
		startPace();
		super.startPaceAndVerify(pin);
	}

	@Override
	protected void setPinWithPayload(AbstractCard.PinReference pinRef, byte[] oldPin, byte[] newPin) throws CardStatusException, WorkflowException {
		// Encoded PINs are first turned into PIN blocks. For padded references, both buffer
		// lengths become the padded length whatever the PIN length.
		if (pinRef.isEncoded()) {
			oldPin = formatPinBlock(oldPin);
			newPin = formatPinBlock(newPin);
		}
		int pinLen = oldPin.length;
		int newLen = newPin.length;
		if (pinRef.isPadded()) {
			int bufLen = pinRef.getPaddedLength();
			pinLen = bufLen;
			newLen = bufLen;
		}

		// The old PIN is checked with VERIFY first, and CHANGE REFERENCE DATA is sent only if that
		// returns 0x9000.
		byte[] verifyCmd = new byte[5 + pinLen];

		// Fill first the fields common for all commands.
		verifyCmd[0] = 0;
		verifyCmd[1] = 0x20;
		verifyCmd[2] = 0;
		verifyCmd[3] = pinRef.getReference();

		// Then the fields which are different.
		verifyCmd[4] = (byte)pinLen;
		int buffOffset = 5;

		// Padding fills the whole data field and the PIN then overwrites its start. With padded
		// length 8, pad byte 0xFF and a 4-byte PIN, the command carries Lc 08, the four PIN bytes,
		// then four 0xFF bytes.
		if (pinRef.isPadded()) {
			for (int i = buffOffset; i < pinLen + buffOffset; i++) {
				verifyCmd[i] = pinRef.getPadByte();
			}
		}

		for (int i = 0; i < oldPin.length; i++) {
			verifyCmd[buffOffset++] = oldPin[i];
		}

		byte[] verifyResp = transmit(verifyCmd);

		int respSw =  ((verifyResp[verifyResp.length - 2] & 0xff) & 0xff) << 8 |
		(verifyResp[verifyResp.length - 1] & 0xff)& 0xff;

		if (0x9000 == respSw) {
			byte[] changeCmd = new byte[5 + newLen];

			// Fill first the fields common for all commands.
			changeCmd[0] = 0;
			changeCmd[1] = 0x24;
			// P1 01 means only the new value is sent, as in setNewPin.
			changeCmd[2] = 0x01;
			changeCmd[3] = pinRef.getReference();

			// Then the fields which are different.
			changeCmd[4] = (byte)newLen;
			buffOffset = 5;

			if (pinRef.isPadded()) {
				for (int i = buffOffset; i < newLen + buffOffset; i++) {
					changeCmd[i] = pinRef.getPadByte();
				}
			}


			for (int i = 0; i < newPin.length; i++) {
				changeCmd[buffOffset++] = newPin[i];
			}

			// Execute it
			byte[] changeResp = transmit(changeCmd);

			// Check the status
			int changeSw =  ((changeResp[changeResp.length - 2] & 0xff) & 0xff) << 8 |           // Mask Java's sign extension problem.
			(changeResp[changeResp.length - 1] & 0xff)& 0xff;                     // Mask Java's sign extension problem.

			if (0x9000 != changeSw) {
				// 0x63Cx is a wrong PIN with x tries left: 0x63C2 raises error 603 carrying 2
				// remaining tries.
				if (0x63c0 == (0xfff0 & changeSw)) {
					int remainingTries = 0xf & changeSw;

					throw new WorkflowException(603,
												getText(13000017, "" + remainingTries), remainingTries);
				}
				throw new CardStatusException(
					changeResp[changeResp.length -2], changeResp[changeResp.length-1], getText(13000018));
			}
		} else if (0x63c0 == (0xfff0 & respSw)) {
			// The old-PIN VERIFY uses the same 0x63Cx decoding before any change is attempted.
			int remainingTries = 0xf & respSw;

			throw new WorkflowException(603,
										getText(13000017, "" + remainingTries), remainingTries);
		} else {
			throw new CardStatusException(
				verifyResp[verifyResp.length -2], verifyResp[verifyResp.length-1], getText(13000018));
		}
	}

	@Override
	public boolean usesPacePin() {
		// True only if the active applet implements ReaderCapabilities and reports a PACE PIN.
		ActiveApplet fs = getActiveApplet();
		return fs instanceof ReaderCapabilities && ((ReaderCapabilities) fs).hasPacePin();
	}

	@Override
	public int getMinTransportPinLength() {
		return minTransportLength();
	}

	@Override
	public int getMaxTransportPinLength() {
		return maxTransportLength();
	}

	private final void startPace() throws WorkflowException {
		// The PIN comes from the session store, not from the caller. Any failure clears the cached
		// PIN so it is not offered again, and is rethrown as WorkflowException with the cause's
		// message.
		String oldPin = sessionStore.loadPin(pinCacheKey);
		try {
			secureChannel.establish(new PacePin(oldPin));
		} catch (Exception e) {
			Log.error(e);
			sessionStore.clearPin(pinCacheKey);
			throw new WorkflowException("Could not start PACE: " + e.getMessage());
		}
	}
}
