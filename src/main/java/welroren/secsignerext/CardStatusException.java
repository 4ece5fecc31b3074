package welroren.secsignerext;

/**
 * An exception thrown when the smart card returns any ERROR status word.
 */
public class CardStatusException extends Exception {
	
	/** The card status word. Tell the error description. */
	private int statusWord;
	
	/** A message for the status word.*/
	private String fullMessage;
	
	/** A short error.*/
	private String description;

	/**
	 * Creates a new {@code CardStatusException} from the specified status word and
	 * error message.
	 *
	 * @param sw1 First status word. When combined with second status word it tells the error status.
	 * @param sw2 Second status word. When combined with first status word it tells the error status.
	 * @param message a short message placed before the status description.
	 */
	public CardStatusException(int sw1, int sw2, String message) {
		// Masking with 0xFF undoes the sign extension of bytes read from a byte[]. Example: sw1 =
		// (byte) 0x90, which is -112, and sw2 = 0 give 0x9000.
		this(((sw1 & 0xFF) << 8) | (sw2 & 0xFF), message);
	}

	/**
	 * Creates a new {@code CardStatusException} from the specified status word and
	 * error message.
	 *
	 * @param statusWord an int containing first and second status word in order of <code>(word1 << 8) | word2</code>.
	 * @param message a short message placed before the status description.
	 */
	public CardStatusException(int statusWord, String message) {
		this.statusWord = statusWord;
		fullMessage = null;
		
		// The status word is matched exactly. Only codes not listed fall through to the pattern
		// checks.
		switch (statusWord) {
		
		case 0x6282: fullMessage = Messages.get(94000001); break;
		case 0x6283: fullMessage = Messages.get(94000002); break;
		case 0x6284: fullMessage = Messages.get(94000003); break;
		case 0x6300: fullMessage = Messages.get(94000004); break;
		case 0x6400: fullMessage = Messages.get(94000005); break;
		case 0x6401: fullMessage = Messages.get(94000006); break;
		case 0x6402: fullMessage = Messages.get(94000007); break;
		case 0x64A1: fullMessage = Messages.get(94000008); break;
		case 0x64A2: fullMessage = Messages.get(94000009); break;
		case 0x64A3: fullMessage = Messages.get(94000010); break;
		case 0x64A8: fullMessage = Messages.get(94000011); break;
		case 0x6581: fullMessage = Messages.get(94000012); break;
		case 0x6700: fullMessage = Messages.get(94000013); break;
		case 0x6882: fullMessage = Messages.get(94000014); break;
		case 0x6981: fullMessage = Messages.get(94000015); break;
		case 0x6982: fullMessage = Messages.get(94000016); break;
		case 0x6983: fullMessage = Messages.get(94000017); break;
		case 0x6984: fullMessage = Messages.get(94000018); break;
		case 0x6985: fullMessage = Messages.get(94000019); break;
		case 0x6986: fullMessage = Messages.get(94000020); break;
		case 0x6987: fullMessage = Messages.get(94000021); break;
		case 0x6988: fullMessage = Messages.get(94000022); break;
		case 0x6A00: fullMessage = Messages.get(94000023); break;
		case 0x6A80: fullMessage = Messages.get(94000024); break;
		case 0x6A81: fullMessage = Messages.get(94000025); break;
		case 0x6A82: fullMessage = Messages.get(94000026); break;
		case 0x6A83: fullMessage = Messages.get(94000027); break;
		case 0x6A84: fullMessage = Messages.get(94000028); break;
		case 0x6A88: fullMessage = Messages.get(94000029); break;
		case 0x6B00: fullMessage = Messages.get(94000030); break;
		case 0x6D00: fullMessage = Messages.get(94000031); break;
		case 0x6E00: fullMessage = Messages.get(94000032); break;
		case 0x6F00: fullMessage = Messages.get(94000033); break;
		case 0x6F01: fullMessage = Messages.get(94000034); break;
		case 0x6F02: fullMessage = Messages.get(94000035); break;
		case 0x6F03: fullMessage = Messages.get(94000036); break;
		case 0x6F05: fullMessage = Messages.get(94000037); break;
		case 0x6F07: fullMessage = Messages.get(94000038); break;
		case 0x6F08: fullMessage = Messages.get(94000039); break;
		case 0x6F0A: fullMessage = Messages.get(94000040); break;
		case 0x6F0B: fullMessage = Messages.get(94000041); break;
		case 0x6F81: fullMessage = Messages.get(94000042); break;
		case 0x9000: fullMessage = Messages.get(94000000); break;
		// 63 Cx for nPA wrong secret, x retries left
		default:
			
			// Example: 0x63C3 yields the text followed by " = 3".
			if ((statusWord & 0xFFF0) == 0x63C0 ) {
				fullMessage = Messages.get(94000043) + " = " + (statusWord & 0x000F);
				break;
			}

			// The low byte is shown in decimal. Example: 0x6C10 gives " = 16".
			if ((statusWord & 0xFF00) == 0x6C00 ) {
				fullMessage = Messages.get(94000044) + " = " + (statusWord & 0x00FF);
				break;
			}
				
			// Unknown codes are shown in hex without leading zeros.
			fullMessage = Messages.get(94000045) + ": " + Integer.toHexString(statusWord);
		
		}



		// The description keeps only the status text. fullMessage adds the caller's message in
		// front of it.
		description = fullMessage;
		
		fullMessage = message + " " + Messages.get(94000046) + ": " + fullMessage;
			
	}

	/**
	 * Gets the status word that is contained in this {@code CardStatusException}.
	 *
	 * @return the status word.
	 */
	public int getStatusWord() {
		return statusWord;
	}

	/**
	 * Gets the full message containing the error details and an additional short error message.
	 *
	 * @return the message.
	 */
	@Override
	public String getMessage() {
		// The hex status word comes before the message, with no leading zeros. Example: 0x6982
		// prints as "6982".
		return Integer.toHexString(statusWord) + " " + fullMessage;
	}

	/**
	 * Gets the description that is contained in this {@code CardStatusException}.
	 *
	 * @return the description of the exception.
	 */
	public String getDescription() {
		return description;
	}

}
