/*
 * Limits QES signatures per PIN entry to 100 by counting them in usageCount. startPaceAndSign and
 * resetUsageFor open a fresh budget by zeroing the count, and resetUsageCount sets it back to 100,
 * leaving none. consumeUse counts only the calls whose QES flag is set.
 */
package welroren.secsignerext;

/** D-Trust card V5.1 M100, which allows at most 100 signatures after each PIN verification. */
public class DTrustV51M100Card extends DTrustV51MultiCard {
	/**
	 * Starts at 100, so no QES signature is allowed until a sign start or resetUsageFor sets it to
	 * 0.
	 */
	private int usageCount = 100;

	protected DTrustV51M100Card(CardSession session, StorageOptions sessionStore, boolean seal) throws CardStatusException, WorkflowException {
		super(session, sessionStore, seal);
	}

	@Override
	public void startPaceAndSign(byte[] pin) throws CardStatusException, WorkflowException {
		usageCount = 0;
		super.startPaceAndSign(pin);
	}

	@Override
	public void resetUsageFor(PinDialog pinDialog) throws CardStatusException, WorkflowException {
		usageCount = 0;
		super.resetUsageFor(pinDialog);
	}

	@Override
	public void resetUsageCount() throws CardStatusException, WorkflowException {
		usageCount = 100;
		super.resetUsageCount();
	}

	@Override
	protected byte[] consumeUse(byte[] data, int secLen, boolean doPssPadding, AbstractCard.ApduMode mode, int keyId, boolean useQES)
	throws CardStatusException, WorkflowException {
		// The count rises before the card is used, so a failed card operation still uses one up.
		// At 100 the call throws without contacting the card.
		if (useQES) {
			if (usageCount >= 100) {
				throw new WorkflowException(Messages.get(12000014, "100"));
			}
			usageCount++;
		}
		return super.consumeUse(data, secLen, doPssPadding, mode, keyId, useQES);
	}

	@Override
	public int getSignatureLimit() {
		// After 3 counted signatures this reports 97.
		return 100 - usageCount;
	}

	@Override
	public String getCardName() {
		return "D-Trust card V5.1 M100";
	}
}
