/*
 * Drives the V4.1/V4.4 Multi card, whose ECC key rules out PSS: both signRaw and
 * setSecurityEnvironment reject it. To sign a digest, it first restores a security environment
 * with MANAGE SECURITY ENVIRONMENT. It then sends the tagged digest in one PERFORM SECURITY
 * OPERATION command and returns the response data.
 */
package welroren.secsignerext;

/**
 * Implementation of a D-Trust V4.x card on-card algorithms.
 */
public class DTrustV41MultiCard extends DTrustV41Card implements PinVerifiableCard {
	/** A card to access a D-Trust V4.x QES card. */
	protected DTrustV41MultiCard(CardSession session) throws CardStatusException, WorkflowException {
		super(session);
	}

	@Override
	public int getSignatureLimit() {
		// No per-card signature cap is reported.
		return Integer.MAX_VALUE;
	}

	@Override
	public String getCardName() {
		return "D-Trust card V4.1/V4.4 Multi";
	}

	@Override
	public byte[] signRaw(byte[] message, byte[] prehashedMessage, Digest digestAlgorithm, boolean doPssPadding, boolean strippedHash, PinDialog pinDialog)
	throws CardStatusException, WorkflowException {
		if (doPssPadding) {
			throw new WorkflowException("Cannot use RSA-PSS padding to sign on a D-Trust V4.1 or 4.4 card with an ECC key.");
		}
		return super.signRaw(message, prehashedMessage, digestAlgorithm, doPssPadding, strippedHash, pinDialog);
	}

	@Override
	protected void setSecurityEnvironment(int keyOid, int _hashOid, boolean _pss, AbstractCard.ApduMode mode, int keyId) throws CardStatusException, WorkflowException {
		if (_pss)  {
			throw new WorkflowException("Cannot use RSA-PSS padding on a D-Trust V4.1 or 4.4 card with an ECC key.");
		}

		int useKeyId;
		byte[] mseCmd = new byte[] {0, 0x22, (byte)0xf3, 0};

		// keyOid 0xb6 restores environment 0x21 and any other value restores 0x39. signDigest
		// passes 0xb8, so it always gets 0x39.
		if (0xb6 == keyOid) {
			useKeyId = 0x21;
		} else {
			useKeyId = 0x39;
		}

		mseCmd[3] = (byte) useKeyId;

		byte[] mseResp = transmit(mseCmd);
		if ((byte) 0x90 != mseResp[mseResp.length -2] || 0 != mseResp[mseResp.length-1]) {
			throw new CardStatusException(mseResp[mseResp.length -2], mseResp[mseResp.length-1], "Cannot restore the security environment " + useKeyId);
		}
	}

	
	@Override
	protected byte[] signData(byte[] message, byte[] prehashedMessage, boolean doPssPadding, AbstractCard.ApduMode mode, int keyId, boolean countAsSignature)
	throws CardStatusException, WorkflowException {
		// Passes the computeDataLength result as consumeUse's second argument, where authenticate
		// passes 0, and forwards countAsSignature as the last flag.
		return consumeUse(message, computeDataLength(message, prehashedMessage), doPssPadding, mode, keyId, countAsSignature);
	}
	
	@Override
	protected byte[] signDigest(byte[] digest, AbstractCard.ApduMode mode, int keyId)  throws CardStatusException, WorkflowException {
		setSecurityEnvironment(0xb8, -1, false, mode, keyId);

		int length = digest.length;
		// The data field holds the 0x9c tag followed by the digest.
		int dataLength = length + 1;
		// The buffer is headerLength plus the digest: 4 header bytes, 1 or 3 Lc bytes, the tag
		// byte and, in extended-length mode, 1 or 2 trailing zero Le bytes. A 32-byte digest gives
		// dataLength 33 and a 38-byte APDU, or 39 bytes with extended length.
		int headerLength;

		if (usesExtendedLength()) {
			// Leave room for the trailing Le bytes.
			if (dataLength < 256) {
				headerLength = 7;
			} else {
				headerLength = 10;
			}
		} else if (dataLength < 256) {
			headerLength = 6;
		} else {
			headerLength = 8;
		}

		byte[] apduHeader = new byte[headerLength + length];
		apduHeader[0] = 0;
		apduHeader[1] = (byte) 0x2a;
		apduHeader[2] = (byte) 0x80;
		apduHeader[3] = (byte) 0xa6;

		int offset;

		// Below 256 the length is a single Lc byte. Otherwise it is a zero byte followed by a
		// big-endian two-byte length: 300 becomes 00 01 2C, which moves the tag from index 5 to
		// index 7.
		if (dataLength < 256) {
			apduHeader[4] = (byte) dataLength;
			offset = 5;
		} else {
			apduHeader[4] = (byte) 0;
			apduHeader[5] = (byte) (dataLength >> 8);
			apduHeader[6] = (byte) (dataLength & 0xff);
			offset = 7;
		}

		apduHeader[offset] = (byte) 0x9c;
		System.arraycopy(digest, 0, apduHeader, offset + 1, length);

		if (usesExtendedLength()) {
			// This is an extended length APDU. Append the final 0 bytes.
			apduHeader[offset + 1 + length] = 0;

			if (dataLength >= 256) {
				// Another 0 byte.
				apduHeader[offset + 2 + length] = 0;
			}
		}

		byte[] sigResp = transmit(apduHeader);
		// On 0x9000 the status word is stripped and the data returned. On 0x61xx, xx is handed to
		// getResponse to fetch the remaining data. Any other status throws.
		if ((byte) 0x90 == sigResp[sigResp.length -2] && 0 == sigResp[sigResp.length-1]) {
			byte[] result = new byte[sigResp.length - 2];
			System.arraycopy(sigResp, 0, result, 0, sigResp.length - 2);
			return result;
		} else if ((sigResp[sigResp.length -2] & 0xff) == 0x61) {
			return getResponse(sigResp[sigResp.length -1] &0xff);
		} else {
			throw new CardStatusException(sigResp[sigResp.length -2], sigResp[sigResp.length-1], getText(13000024));
		}
	}
	
	@Override
	public boolean supportsPssPadding() {
		return false;
	}
}
