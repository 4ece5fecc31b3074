/*
 * Identifies which D-Trust card generation is behind a card session and drives the V4.1/V4.4 card.
 * openCard builds a probe instance and reads the token info string and the card number. It returns
 * a V5.x object when the token info prefix matches, and otherwise picks a V4 class from bits of
 * the card number. The V4 class sets the security environment with MANAGE SECURITY ENVIRONMENT and
 * sends a plain VERIFY for PINs, and the rest of the signing flow comes from SignatureCard.
 */
package welroren.secsignerext;

/**
 * This class implements access to the D-Trust V 4.x cards.
 */
public class DTrustV41Card extends SignatureCard {
	public static CardChannel openCard(CardSession session, StorageOptions sessionStore) throws CardStatusException, WorkflowException {
		// We start with a V4.x card, and then look at the information.
		DTrustV41Card tempCard = new DTrustV41Card(session);

		// The probe reads both values over the session; any object returned below wraps that same
		// session.
		String cardType = tempCard.getTokenInfo();
		Log.debug("TokenInfo " + cardType);

		byte[] cardNumber = tempCard.readCardNumber();
		Log.debug("Card number " + HexUtil.toHex(cardNumber));

		// Token info prefixes are tested first. The 5.4 strings map to the same classes as 5.1,
		// with the seal flag set to true.
		if (cardType.startsWith("D-TRUST Card 5.1 Std. RSA 2")) {
			return new DTrustV51Card(session, sessionStore, false);
		}

		if (cardType.startsWith("D-TRUST Card 5.1 Multi ECC 2")) {
			return new DTrustV51MultiCard(session, sessionStore, false);
		}

		if (cardType.startsWith("D-TRUST Card 5.1 M100 ECC 2")) {
			return new DTrustV51M100Card(session, sessionStore, false);
		}

		if (cardType.startsWith("D-TRUST Card 5.4 Std. RSA 2")) {
			return new DTrustV51Card(session, sessionStore, true);
		}

		if (cardType.startsWith("D-TRUST Card 5.4 Multi ECC 2")) {
			return new DTrustV51MultiCard(session, sessionStore, true);
		}

		// Only V4 cards reach here. The switch reads bytes 4 and 5, so at least six bytes are
		// required.
		if (null == cardNumber || 5 >= cardNumber.length) {
			throw new WorkflowException("D-Trust card V4.1 or V4.4 with illegal card number " + HexUtil.toHex(cardNumber));
		}

		// Joins byte 4 with the high nibble of byte 5: bytes 0x11 0x6F give 0x1160, so the low
		// nibble of byte 5 never affects the choice.
		switch (((0xff & cardNumber[4])<<8) | (0xf0 & cardNumber[5])) {
		case 0x1160: // 4448
		case 0x1190: // 4496
			// V4.1/V4.4
			return tempCard;
		case 0x1170: // 4464
		case 0x1200: // 4608
			// V4.1/V4.4 Multi
			return new DTrustV41MultiCard(session);
		case 0x1180: // 4480
			return new DTrustV4VariantCard(session);
		default:
			throw new WorkflowException("D-Trust card V4.1 or V4.4 type "+ cardType+" not supported.");
		}
	}

	protected DTrustV41Card(CardSession session) throws CardStatusException, WorkflowException {
		super(session);
	}

	@Override
	protected void initSession() throws CardStatusException, WorkflowException {
		resetSelection();
	}

	@Override
	public byte[] authenticate(byte[] message) throws CardStatusException, WorkflowException {
		// authKeyId is null on cards without an authentication key. The eSign application is
		// selected before the key is used, and consumeUse gets data length 0, no PSS and false for
		// its last flag.
		if (null == authKeyId) {
			throw new WorkflowException("D-Trust V4.4 (seal) does not have an authentication certificate");
		}

		selectESign();

		return consumeUse(message, 0, false, keyMode, authKeyId, false);
	}

	@Override
	public String getCardName() {
		return "D-Trust card V4.1/V4.4";
	}

	@Override
	protected void setSecurityEnvironment(int keyOid, int _hashOid, boolean _pss, AbstractCard.ApduMode mode, int keyId) throws CardStatusException, WorkflowException {
		// MANAGE SECURITY ENVIRONMENT (INS 0x22) with P1 0xF3 and no data. P2 picks a stored
		// environment: for keyOid 0xb6 it depends on the hash id, and only 0, 3, 4 and 5 are
		// accepted. Any other keyOid uses 0x31 and ignores the hash id.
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
		// Any status word other than 0x9000 fails, and the message reports the key id.
		if ((byte) 0x90 != mseResp[mseResp.length -2] || 0 != mseResp[mseResp.length-1]) {
			throw new CardStatusException(mseResp[mseResp.length -2], mseResp[mseResp.length-1], Messages.get(13000025, "" + keyId));
		}
	}

	@Override
	protected int sendPinCommand(AbstractCard.PinReference pinRef) throws WorkflowException {
		// VERIFY (INS 0x20) with no data field and pinRef's reference as P2. The raw status word
		// is returned for the caller to interpret, so 0x63C3 comes back as 0x63C3.
		byte[] pinCmd = new byte[4];
		pinCmd[0] = 0;
		pinCmd[1] = 0x20;
		pinCmd[2] = 0;
		pinCmd[3] = pinRef.getReference();
		
		byte[] pinResp = transmit(pinCmd);
		int respSw =  ((pinResp[pinResp.length - 2] & 0xff) & 0xff) << 8 |				      // Mask Java's sign extension problem.
		(pinResp[pinResp.length - 1] & 0xff)& 0xff;					     // Mask Java's sign extension problem.
		return respSw;
	}
}
