package welroren.secsignerext;

import java.beans.PropertyVetoException;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Random;

import welroren.common.GeneralOptions;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignersigg.DefaultDigester;
import welroren.secsignersigg.SmartCardInsertionCertListener;
import welroren.secsignersigg.XmlTransforms;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * A signing device backed by a smart card or soft key. It reads the card's certificates, tracks
 * PIN state, clearance time and a signature count limit, and prepares, signs, verifies and inserts
 * CMS, PAdES, TIFF and XAdES signatures. When threaded, a SignThread works off queued sign request
 * queues.
 */
public abstract class SignUnit
	implements
		CertificateSource,
		CardEventListener,
		ProviderStatus,
		DocumentSigner,
		CertSelectionListener {



    /**
     * A thread that signs the documents of the queued sign request queues.
     */
	private class SignThread
		extends Thread {



		public SignThread (
			SignUnit unit) {
			// A daemon thread, so a waiting sign thread never keeps the JVM alive.
			this.setDaemon(true);
			this.signUnit = unit;
		}

		/**
		 * Processes the sign requests of the given queue.
		 * @return true if the queue is finished, false if the queue returned no request for now.
		 */
		private final boolean processRequest (
			QueuedRequest queuedRequest) {
			SignRequest signRequest;
			SignRequestQueue requestQueue = queuedRequest.getRequestQueue();
			// Returns true when the queue throws NoSuchElementException, when it is empty while
			// the unit is not ready, or when its wait time is negative. Returns false when
			// nextRequest yields null for now. run then puts the queue back at the end with one
			// more attempt.
			for ( ; ; ) {
				if (signUnit.isReadyToSign()) {
					try {
						final boolean retry = queuedRequest.isRetry();
						signRequest = requestQueue.nextRequest(signUnit, retry);
					} catch (NoSuchElementException nsee) {
						Log.notice("No more sign requests. Signature thread of " + this + " terminates this signature request queue.");
						return true;
					}
					if (null == signRequest) {
						return false;
					}
					// The use is counted once, by signData. Once the count runs out, onSignatureUsed
					// locks the card and clears pinVerified. On the next pass isReadyToSign is
					// false, so the loop waits or ends instead of signing.
					if (!signUnit.isWithinSignatureLimit()) {
						continue;
					}
					// completed means the request leaves the queue: after a signature, or after a
					// final failure. logged means a signature was actually made, and only then are
					// the archive and the database written. A requeued request sets neither flag.
					boolean completed = false;
					boolean logged = false;
					try {
						final String p = SignUnit.this.storedPin;
						if (null != p) {
							Log.info("The stored PIN will be given to the single signature smart card for verification.");
						}
						signUnit.signRequest(signRequest, p, true, null);
						completed = true;
						logged = true;
					} catch (SignException se) {
						Log.error(se);
						// A retryable failure is requeued so another sign unit can take it, unless
						// its code is 602. Code 602 and non-retryable failures fail the request
						// for good. In that case completed is set, but logged stays false, so
						// nothing is archived.
						if (se.isRetryable() && se.getErrorCode() != 602) {
							SignUnit.this.failureCount++;
							Log.error("Signature in " + signUnit + " failed for the " + SignUnit.this.failureCount + ". time. "
								+ "The current signature request is reassigned to another sign unit.");
							Log.error(se);
							requestQueue.requeueRequest(signRequest);
						} else {
							SignException se2 = new SignException(se.getErrorCode(), se.isRetryable(), "SignUnit " + this.getId() + ": "
								+ se.getMessage());
							requestQueue.failRequest(se2, false);
							completed = true;
						}
					}
					// failureCount only grows on requeued failures and is reset by the first
					// successful signature. The logged count is therefore the number of failures
					// in a row.
					if (logged) {
						SignUnit.this.failureCount = 0;
						long[] idArr;
						try {
							// An archive failure fails the queue request but does not stop the
							// database step. idArr is then null when it is handed to
							// storeDatabase.
							idArr = SignUnit.this.archiveSignRequest(signRequest);
						} catch (Exception wfe) {
							String message = "Signature from " + signUnit + " could not be stored in the hash tree archive: " + wfe.getMessage();
							Log.error(message);
							Log.error(wfe);
							requestQueue.failRequest(new SignException(false, message), false);
							idArr = null;
						}
						if (signRequest.isDatabaseStore()) {
							try {
								SignUnit.this.storeDatabase(signRequest.getRequestData(), signRequest.getDocumentBytes(), idArr,
									signRequest.getRequestInfo());
							} catch (Exception wfe) {
								String message = "Signature from " + signUnit + " could not be stored in the database: " + wfe.getMessage();
								Log.error(message);
								Log.error(wfe);
								requestQueue.failRequest(new SignException(false, message), false);
							}
						}
					}
					if (completed) {
						requestQueue.completeRequest(signRequest);
					}
				} else {
					if (requestQueue.isEmpty()) {
						Log.notice("Signature thread of " + this + " ends, because there are no more documents to be signed.");
						return true;
					}
					String info = "Signature thread of " + this;
					String suffix = ", because no card is inserted, the PIN was not entered yet, "
						+ "the mass signature start was not allowed yet or the revocation check did not finish yet.";
					if (requestQueue.getWaitTime() >= 0 && !terminated) {
						Log.info(info + " is waiting" + suffix);
						try {
							// Waits on the unit's own monitor with a 1 second timeout, so
							// readiness is polled even when nothing notifies. terminate() notifies
							// this monitor to end the wait early.
							synchronized (signUnit) {
								signUnit.wait(1000);
							}
						} catch (InterruptedException ie) {
							Log.error(ie);
						}
					} else {
						Log.warn(info + " terminates" + suffix);
						return true;
					}
				}
			}
		}

		@Override
		public void run () {
			// Blocks on the requestQueue monitor until enqueue() or terminate() calls notifyAll.
			// The list is checked again after waking, because terminate wakes the thread without
			// adding anything.
			while (!terminated) {
				QueuedRequest queuedRequest = null;
				synchronized (SignUnit.this.requestQueue) {
					if (SignUnit.this.requestQueue.isEmpty()) {
						try {
							SignUnit.this.requestQueue.wait();
						} catch (InterruptedException ie) {
							Log.info("Interrupted while waiting for a new SignRequestQueue.");
							Log.error(ie);
						}
					}
					if (!SignUnit.this.requestQueue.isEmpty()) {
						try {
							queuedRequest = SignUnit.this.requestQueue.removeFirst();
						} catch (NoSuchElementException nsee) {
							Log.warn("First sign request queue disappeared from the list: " + nsee.getMessage());
						}
					}
				}
				if (null != queuedRequest) {
					// A finished queue wakes every thread waiting on that QueuedRequest. An
					// unfinished one goes to the end of the list, so other queues get a turn
					// before it is tried again.
					final boolean done = this.processRequest(queuedRequest);
					if (done) {
						synchronized (queuedRequest) {
							queuedRequest.notifyAll();
						}
					} else {
						synchronized (SignUnit.this.requestQueue) {
							queuedRequest.incrementAttempts();
							SignUnit.this.requestQueue.add(queuedRequest);
						}
					}
				}
			}
			Log.debug("Signature thread of " + this + " ends");
		}

		/**
		 * Sets the flag first, then wakes both monitors the thread can be waiting on (the queue
		 * list in run and the unit in processRequest), so it sees the flag and leaves its loop.
		 */
		public void terminate () {
			terminated = true;
			Log.info("Terminating the signature thread of " + signUnit + " step 1/2");
			synchronized (SignUnit.this.requestQueue) {
				SignUnit.this.requestQueue.notifyAll();
			}
			Log.info("Terminating the signature thread of " + signUnit + " step 2/2");
			synchronized (signUnit) {
				signUnit.notifyAll();
			}
		}

		private SignUnit signUnit;

		private boolean terminated;
	};

	/**
	 * Creates a new SignUnit instance.
	 * @param id the ID of this sign unit.
	 * @param label the label of this sign unit.
	 */
	protected SignUnit (
		CardReaderFactory cardReaderFactory,
		String readerName,
		boolean secureSession,
		long id,
		long tokenId,
		String label,
		ReaderOptions readerOptions,
		boolean threaded,
		int clearanceMinutes,
		int maxSignatures,
		boolean keepClearance,
		boolean initRandom,
		boolean signaturesEnabled,
		boolean batchMode,
		boolean pinCached,
		boolean waitForClearance,
		boolean readCertificates,
		DialogFactory dialogFactory,
		StorageOptions storageOptions,
		MessageListener messageListener,
		final SignConfig config,
		final PinListener pinListener,
		final HashTreeArchive archive,
		final SignListener[] listeners,
		final SmartCardInsertionCertListener certListener,
		final ProviderStatusSource providerStatusSource,
		final PinCallback pinCallback) {
		this.id = id;
		this.tokenId = tokenId;
		this.label = label;
		this.config = config;
		this.failureCount = 0;
		this.signaturesEnabled = signaturesEnabled;
		this.batchMode = batchMode;
		this.pinCached = pinCached;
		this.readCertificates = readCertificates;
		this.dialogFactory = dialogFactory;
		this.storageOptions = storageOptions;
		this.messageListener = messageListener;
		this.providerStatusSource = providerStatusSource;
		this.readerFactory = cardReaderFactory;
		this.waitForClearance = waitForClearance;
		// getOptions() reads this.config, so config must be assigned above this line.
		final GeneralOptions options = this.getOptions();
		if (null == options) {
			this.pkcs7SmimeCap = false;
			this.pinpadUsable = false;
		} else {
			this.pkcs7SmimeCap = options.isPkcs7SmimeCap();
			this.pinpadUsable = options.isUsePinpad();
		}
		// Without options the built-in text is used; otherwise the options may replace it, with
		// the same text as fallback.
		this.falsePinWarning = null == options ? Messages.getText(12000011) : options.getFalsePinWarning(Messages.getText(12000011));

		// requestQueue is set by its field initializer before this body runs, so the thread may
		// wait on it at once. The thread is started before the fields below are assigned.
		if (threaded) {
			this.signThread = new SignThread(this);
			this.signThread.setName("Sign-" + ThreadNames.idOf(this.signThread) + ">" + ThreadNames.current());
			this.signThread.start();
		}
		this.readerName = readerName;
		this.secureSession = secureSession;
		this.readerOptions = readerOptions;
		this.threaded = threaded;
		this.clearanceMinutes = clearanceMinutes;
		this.maxSignatures = maxSignatures;
		this.keepClearance = keepClearance;
		this.initRandom = initRandom;
		this.pinListener = pinListener;
		this.hashTreeArchive = archive;
		this.listeners = listeners;
		this.certListener = certListener;
		this.pinCallback = pinCallback;
	}

	/**
	 * Creates a new threaded SignUnit instance without card reader.
	 * @param id the ID of this sign unit.
	 * @param label the label of this sign unit.
	 */
	protected SignUnit (
		long id,
		long tokenId,
		String label,
		boolean signaturesEnabled,
		boolean batchMode,
		boolean pinCached,
		boolean waitForClearance,
		SignConfig config) {
		// Card-less form: threaded, with 0 clearance minutes and 0 max signatures, so
		// onSignatureUsed and isWithinSignatureLimit apply no count limit.
		this(null, null, false, id, tokenId, label, null, true, 0, 0, false, false, signaturesEnabled, batchMode, pinCached,
			waitForClearance, false, (DialogFactory)null, (StorageOptions)null, null, config, null, null, null, null, null, null);
	}

	/**
	 * Creates the card session and connects it, if this sign unit is not threaded.
	 * @throws SignException 
	 */
	protected void initCardReader ()
		throws SignException {
		Log.info("Init card reader " + this);
		this.failureCount = 0;
		this.cardSession = new CardSession(this.readerFactory, this.readerName, this.secureSession, this, this.pinListener,
			this.readerOptions, null, this.getOptions(), this.readCertificates, this.storageOptions, this.messageListener);
		// Only a non-threaded unit connects here, so the argument passed is always true.
		if (!this.threaded) {
			try {
				this.cardSession.connect(!this.threaded);
			} catch (WorkflowException wfe) {
				Log.error(wfe);
				throw new SignException(wfe.getErrorCode(), true, wfe.getMessage());
			}
		}
	}

	/**
	 * Returns the name of the connected card reader.
	 * @return the name of the connected card reader or "&lt;no reader available&gt;", if no card is available.
	 */
	public String getReaderName () {
		return null == this.card ? "<no reader available>" : this.card.getReaderName();
	}

	/**
	 * Returns the name of the connected smart card.
	 * @return the name of the connected smart card or "&lt;no card available&gt;", if no card is available.
	 */
	public String getCardName () {
		return null == this.card ? "<no card available>" : this.card.getCardName();
	}

	/**
	 * Returns the serial number of the connected smart card, or for a soft cert the ID of this sign unit in hex.
	 * @return the serial number, or null if no card is available.
	 */
	public String getCardSerialNumber () {
		// A missing card gives null even for a soft cert. A soft cert gives the unit ID in hex,
		// e.g. ID 255 gives "ff".
		return null == this.card ? null : this.softCert ? Long.toHexString(this.getId()) : this.card.getSerialNumber();
	}

	/**
	 * Returns the signature certificate of the connected smart card.
	 * @return the signature certificate of the connected smart card.
	 */
	public CertificateHolder getSigningCertificate ()
		throws SignException {
		if (null == this.signingCert) {
			this.throwNoCard("");
		}
		return this.signingCert;
	}

	/**
	 * Returns the encoded signature certificate of the connected smart card.
	 * @return the encoded signature certificate, or null if there is none.
	 */
	public byte[] getSigningCertificateBytes () {
		return null == this.signingCert ? null : this.signingCert.getEncoded();
	}

	/**
	 * Returns the authentication certificate of the connected smart card.
	 * @return the authentication certificate of the connected smart card.
	 * @throws SignException if no card is connected.
	 */
	public CertificateHolder getAuthCertificate ()
		throws SignException {
		if (null == this.card) {
			this.throwNoCard("");
		}
		return this.authCert;
	}

	/**
	 * Returns the authentication certificate of the connected smart card.
	 * @return the authentication certificate of the connected smart card as array.
	 * @throws SignException if no card is connected.
	 */
	@Override
	public CertificateHolder[] getCertificates ()
		throws SignException {
		return new CertificateHolder[]{this.getAuthCertificate()};
	}

	/**
	 * Returns true, if the connected smart card contains an ECDSA authentication certificate.
	 * @return boolean true, if the connected card contains an ECDSA authentication certificate.
	 */
	@Override
	public boolean isEcdsaCertificate ()
		throws SignException {
		return null != this.getAuthCertificate().getEcParameters();
	}

	/**
	 * Returns the decryption certificate of the connected smart card.
	 * @return the decryption certificate of the connected smart card.
	 * @throws SignException if no card is connected.
	 */
	public CertificateHolder getDecryptCertificate ()
		throws SignException {
		if (null == this.card) {
			this.throwNoCard("");
		}
		return this.decryptCert;
	}

	/**
	 * @throws SignException if no card is connected.
	 */
	protected void requireCard ()
		throws SignException {
		if (null == this.card) {
			this.throwNoCard(Messages.getText(13000033));
		}
	}

	protected abstract boolean isAlreadySigned (Connection con)
		throws SignException;

	/**
	 * Returns the attribute certificate store of the organisational unit; null if there is none.
	 */
	protected abstract AttributeCertStore getAttributeCertStore (Long orgUnitId, Connection con);

	/**
	 * Returns further attribute certificates for the given certificate.
	 * @param cert the signature certificate.
	 */
	protected abstract CrlRevocationSource[] readAttributeCertificates (final CertificateHolder cert, Connection con);

	/**
	 * Returns the attribute certificates for the given certificate followed by those read from the card.
	 * @param cert the signature certificate.
	 */
	protected CrlRevocationSource[] getAttributeCertificates (final CertificateHolder cert, Connection con) {

		// attribute certs from the subclass
		CrlRevocationSource[] attrsFromCard = this.readAttributeCertificates(cert, con);
		int nAttrsFromCard = attrsFromCard == null ? 0 : attrsFromCard.length;

		// add attribute certs read from the card
		int nAttrsConfigured = this.attributeCerts == null ? 0 : this.attributeCerts.length;
		// Result length is the sum of both parts: 2 from the subclass and 1 from the card give 3,
		// with the subclass entries first. Both parts empty give an empty array, never null.
		CrlRevocationSource[] attrs = new CrlRevocationSource[nAttrsFromCard + nAttrsConfigured];
		if (0 < nAttrsFromCard) {
			System.arraycopy(attrsFromCard, 0, attrs, 0, nAttrsFromCard);
		}
		if (0 < nAttrsConfigured) {
			System.arraycopy(this.attributeCerts, 0, attrs, nAttrsFromCard, nAttrsConfigured);
		}
		return attrs;
	}

	/**
	 * Sets some bytes stored for this sign unit. Their SHA-256 hash is archived with each signature.
	 */
	protected void setStoredBytes (final byte[] certLabel) {
		this.storedBytes = certLabel;
	}

	/**
	 * Returns the bytes stored for this sign unit.
	 * @return the stored bytes; may be null.
	 */
	public byte[] getStoredBytes () {
		return this.storedBytes;
	}

	/**
	 * Returns whether the signature unit shall be allowed to sign: the signing key must not be restricted and
	 * the signature certificate must be qualified or its key flagged as allowed for signing.
	 * @return true, if the signature unit shall be allowed to sign.
	 * @throws SignException 
	 */
	protected boolean isSignatureAllowed ()
		throws SignException {
		final CertificateHolder cert = this.getSigningCertificate();
		final boolean sigUsageAllowed;
		boolean sigUsageRestricted = false;
		final CertKeyQuery certQuery = new CertKeyQuery(cert.getKeyId(), null);
		final AttributeCertStore store = this.getAttributeCertStore((Long)null, (Connection)null);
		if (null == store) {
			sigUsageAllowed = false;
		} else {
			final Integer flag = store.lookup(certQuery);
			if (null == flag) {
				sigUsageAllowed = false;
			} else {
				sigUsageAllowed = KeyUsageFlags.isSigningAllowed(flag.intValue());
				sigUsageRestricted = KeyUsageFlags.isSigningRestricted(flag.intValue());
			}
		}
		// A restricted flag always blocks signing. Otherwise a qualified certificate, or a flag
		// that allows signing, is enough. Without a store or a flag entry, only qualified
		// certificates pass.
		final boolean sigOk = !sigUsageRestricted && (cert.isQualifiedCert() || sigUsageAllowed);
		final String negation = sigOk ? "" : Messages.getText(10270006) + " ";
		// The negation word is inserted twice, so both halves of the logged sentence agree with
		// sigOk.
		Log.notice(Messages.getText(13000086) + negation + Messages.getText(13000087) + negation + Messages.getText(13000088));
		return sigOk;
	}

	/**
	 * Returns a random generator using the connected card as entropy source.
	 * @return the random generator, or null if none could be created.
	 */
	public Random getRandom () {
		// Created at most once. Without a card, or when creation fails, null is returned and the
		// next call tries again. Status 101 is reported to the archive only after a successful
		// creation.
		if (null == this.random) {
			if (null == this.card) {
				Log.info(Messages.getText(13000091) + Messages.getText(13000011, "" + this));
			} else {
				EntropySource entropySource = new EntropySource(null, this.card, this.hashTreeArchive);
				try {
					this.random = new RandomSource(entropySource);
					if (null != this.hashTreeArchive) {
						this.hashTreeArchive.reportStatus(101);
					}
				} catch (WorkflowException wfe) {
					Log.error(wfe);
					Log.warn("Random number generation failed in " + this + ": " + wfe);
				}
			}
		}
		return this.random;
	}

	/**
	 * Returns if the sign unit has been activated by the insertion of a SoftSignerUnit.
	 * @see #getCard()
	 * @return boolean if the sign unit has been activated by the insertion of a SoftSignerUnit.
	 */
	public boolean isSoftCert () {
		return this.card instanceof SoftSignerUnit;
	}

	/**
	 * Stores the inserted card, reads its certificates and informs the listeners.
	 * @param newCard the newly connected card.
	 * @throws PropertyVetoException 
	 * @see #onCardRemoved()
	 */
	@Override
	public void onCardInserted (final CardChannel newCard, final PinListener pinListen, Connection con)
		throws PropertyVetoException, WorkflowException {
		this.softCert = newCard instanceof SoftSignerUnit;
		Log.notice(this.softCert ? this + " activated" : "Smart card inserted in " + this);
		// Certificates of the previous card are cleared before anything is read, so a failed read
		// never leaves stale certificates behind.
		this.signingCert = null;
		this.authCert = null;
		this.decryptCert = null;
		this.attributeCerts = null;
		if (!(newCard instanceof PinVerifiableCard)) {
			this.card = null;
			Log.warn("The card inserted in  " + this + " is not able to sign several times after only one PIN check. "
				+ "You will have to enter the PIN again before each signature.");
		}
		// A null card leaves card and certificates cleared, and the listeners are not told.
		if (null == newCard) {
			Log.warn(Messages.getText(13000092) + this);
			return;
		}
		this.card = newCard;
		if (this.card instanceof BNotKCard) {
			((BNotKCard)this.card).setPinCallback(this.pinCallback);
		}
		// An NpaCard without readCertificates skips reading. No certificates are set and no
		// clearance thread is started.
		if (newCard instanceof NpaCard && !this.readCertificates) {
			Log.info("Identity card ePA in authentication mode: No certificates to read.");
		} else {
			this.readCertificatesFromCard(con);
		}
		try {
			if (this.initRandom) {
				this.getRandom();
			}
		} catch (Exception e) {
			Log.error(e);
			Log.info("Cannot get certificates from smart card. " + e.getMessage());
		}
		if (null != this.listeners) {
			for (SignListener l : this.listeners) {
				l.onCardInserted(this, newCard, pinListen);
			}
		}
	}

	/**
	 * Reads the certificates from the connected card and starts the signature clearance thread if threaded.
	 * @throws PropertyVetoException 
	 */
	private final void readCertificatesFromCard (Connection con)
		throws PropertyVetoException {
		// A failure on the signing or attribute certificates returns at once: no clearance thread
		// is started and certListener is not called. Failures on the authentication or decryption
		// certificate are only logged. earliestExpiry ends up as the earliest expiry among all
		// certificates read.
		byte[] signatureCert = null;
		// pin listener states: 0 reading, 1 OK, 2 error
		if (null != this.pinListener) {
			this.pinListener.logDebug(0, "Signatur");
		}
		try {
			signatureCert = this.card.getSignatureCertificateEncoded();
			if (null != signatureCert) {
				this.signingCert = new CertificateHolder(signatureCert);
				this.earliestExpiry = this.signingCert.getExpiryDate();
			}
			if (null != this.pinListener) {
				this.pinListener.logDebug(1, "OK");
			}
		} catch (Exception e) {
			Log.error(e);
			Log.warn("Cannot read signing certificate " + (this.softCert ? "for " : "from smart card in ") + this + ": " + e);
			if (null != this.pinListener) {
				this.pinListener.logDebug(2, null);
			}
			return;
		}

		// read attribute certificates from smart card
		try {
			final byte[][] encodedAttrCerts = this.card.getAttributeCertificates();
			if (null != encodedAttrCerts) {
				this.attributeCerts = new CrlRevocationSource[encodedAttrCerts.length];
				for (int i = 0; i < encodedAttrCerts.length; i++) {
					this.attributeCerts[i] = new CrlRevocationSource(encodedAttrCerts[i]);
				}
			}
		} catch (Exception e) {
			Log.error(e);
			Log.warn("Cannot read attribute certificate " + (this.softCert ? "associated to " : "from smart card in ") + this + ": " + e);
			if (null != this.pinListener) {
				this.pinListener.logDebug(2, null);
			}
			return;
		}
		byte[] cert2 = null;
		byte[] decryptCert2 = null;
		// Without options, the authentication and decryption certificates are read.
		if (null == this.getOptions() || this.getOptions().isCheckNonSignatureCertificatesForSigning()) {
			try {
				if (null != this.pinListener) {
					this.pinListener.logDebug(0, "Authentifizierung");
				}
				cert2 = this.card.getAuthCertificateEncoded();
				if (null != cert2) {
					this.authCert = new CertificateHolder(cert2);
					if (null == this.earliestExpiry || this.authCert.getExpiryDate().before(this.earliestExpiry)) {
						this.earliestExpiry = this.authCert.getExpiryDate();
					}
				}
				if (null != this.pinListener) {
					this.pinListener.logDebug(1, "OK");
				}
			} catch (Exception e) {
				Log.error(e);
				Log.warn("Cannot read authentication certificate " + (this.softCert ? "associated to " : "from smart card in ") + this
					+ ": " + e);
				if (null != this.pinListener) {
					this.pinListener.logDebug(2, null);
				}
			}

			try {
				if (null != this.pinListener) {
					this.pinListener.logDebug(0, "Entschluesselung/Decrypt");
				}
				// Only a DecryptCapableCard has its own decryption certificate. For other cards
				// the authentication certificate is read again and used as the decryption
				// certificate.
				if (this.card instanceof ByteSupplier) {
					decryptCert2 = ((ByteSupplier)this.card).readBytes();
				} else {
					decryptCert2 = this.card.getAuthCertificateEncoded(); // AutCert
				}
				if (null != decryptCert2) {
					this.decryptCert = new CertificateHolder(decryptCert2);
					if (null == this.earliestExpiry || this.decryptCert.getExpiryDate().before(this.earliestExpiry)) {
						this.earliestExpiry = this.decryptCert.getExpiryDate();
					}
				}
				if (null != this.pinListener) {
					this.pinListener.logDebug(1, "OK");
				}
			} catch (Exception e) {
				Log.error(e);
				Log.warn("Cannot read decryption certificate " + (this.softCert ? "associated to " : "from smart card in ") + this + ": " + e);
				if (null != this.pinListener) {
					this.pinListener.logDebug(2, null);
				}
			}
		} else {
			Log.warn("Will ignore authentication or decryption certificate as configured.");
		}

		if (null != this.signingCert) {
			final CrlRevocationSource[] attributes = this.getAttributeCertificates(this.signingCert, con);
			// Missing attribute certificates are a warning only when the signing certificate says
			// its liability is limited by one.
			if (attributes.length < 1) {
				String message = "No attribute certificate found for signing certificate "
					+ (this.softCert ? "associated to " : "on smart card in ") + this + ". The certificate SN="
					+ this.signingCert.getSerialNumber() + " belongs to " + this.signingCert.getCertInfo().getName();
				if (null != SignedDataAts.getLimitingAttributeCert(this.signingCert, null)) {
					message += ". The liability of the signature certificate is limited by an attribute certificate but this attribute certificate has "
						+ "not been configured.";
					Log.warn(message);
				} else {
					message += ". The liability of the signature certificate is not limited. "
						+ "Therefore there may be no attribute certificate at all.";
					Log.info(message);
				}
			} else {
				for (int i = 0; i < attributes.length; i++) {
					final CrlRevocationSource attrCert = attributes[i];
					Log.notice("Using attribute certificate for " + this + ": " + attrCert.toString());
					if (null == this.earliestExpiry || attrCert.getExpiryDate().before(this.earliestExpiry)) {
						this.earliestExpiry = attrCert.getExpiryDate();
					}
				}
			}
		}
		// At most one clearance thread runs per unit. Soft keys and cards that cannot keep a
		// verified PIN ask for Integer.MAX_VALUE minutes, which computeClearanceMinutes cuts down
		// to the minutes left until the earliest expiry.
		if (this.threaded && null == this.clearanceThread) {
			final int minuteLimitObtained;
			if (!(this.card instanceof PinVerifiableCard) || this.card instanceof SoftSignerUnit) {
				minuteLimitObtained = Integer.MAX_VALUE;
			} else {
				minuteLimitObtained = this.clearanceMinutes;
			}
			try {
				int clearanceTime = this.computeClearanceMinutes(minuteLimitObtained);
				this.clearanceThread = new ClearanceThread(this, clearanceTime, this.earliestExpiry, this.keepClearance, this.getOptions());
				this.clearanceThread.start();
				// With waitForClearance set, card insertion blocks until the clearance thread has
				// finished.
				if (this.waitForClearance) {
					ClearanceThread myThread = this.clearanceThread;
					if (null != myThread) {
						Log.info("Waiting for the signature clearence thread " + myThread + " of the sign unit " + this + " to finish.");
						myThread.join();
					}
				}
			} catch (Exception se) {
				Log.error(se);
				Log.error("Cannot get signature clearance for " + this + ": " + se);
				this.clearanceThread = null;
			}
		}
		if (null != this.certListener) {
			this.certListener.smartCardInsertedCert(signatureCert, cert2, decryptCert2);
		}
	}

	/**
	 * Forgets the removed card, its certificates and the signature clearance.
	 * @see #onCardInserted(CardChannel, PinListener, Connection)
	 */
	@Override
	public void onCardRemoved () {
		// The message is chosen before card is cleared, because the soft-cert check needs the
		// card.
		String logInfo = Messages.getText(13000011, this + " " + Messages.getText(13000027));
		if (null != this.card && this.card instanceof SoftSignerUnit) {
			logInfo = Messages.getText(13000097, this.toString());
		}
		this.card = null;
		this.pinVerified = null;
		this.clearedToSign = false;
		this.signingCert = null;
		this.authCert = null;
		this.decryptCert = null;
		this.attributeCerts = null;
		this.earliestExpiry = null;
		this.notifyUser(logInfo);
		Log.warn(logInfo);
		if (null != this.clearanceCallback) {
			this.clearanceCallback.release();
		}
		if (null != this.listeners) {
			for (SignListener l : this.listeners) {
				l.onCardRemoved();
			}
		}
	}

	/**
	 * Returns whether the sign unit is enabled for signing. Requirements are:
	 * <ul>
	 * <li>A signing certificate must have been read.</li>
	 * <li>The PIN must have been verified.</li>
	 * <li>The sign unit must have been cleared to sign.</li>
	 * <li>The signature count limit must not be exceeded.</li>
	 * </ul>
	 * @return boolean whether the sign unit is enabled for signing.
	 */
	public boolean isReadyToSign () {
		// pinVerified counts as verified when it is either TRUE or FALSE. Only null blocks
		// signing.
		final boolean ready = this.signingCert != null && this.pinVerified != null && this.clearedToSign && this.isWithinSignatureLimit();
		if (!ready) {
			Log.verbose(this + " is not enabled: signingCert set = " + (this.signingCert != null) + ", pinVerified = " + this.pinVerified
				+ ", clearedToSign=" + this.clearedToSign + ", sig count limit OK = " + this.isWithinSignatureLimit());
		}
		return ready;
	}

	/**
	 * Polls the card session and returns whether any certificate has been read from the card.
	 * @return boolean <code>true</code> if at least one certificate is available.
	 */
	public boolean hasAnyCertificate () {
		if (null != this.cardSession) {
			this.cardSession.poll();
		}
		return this.signingCert != null || this.authCert != null || this.decryptCert != null;
	}

	/**
	 * Returns the card providing the certificates or null, if no card is inserted.
	 * @return the card providing the certificates or null, if no card is inserted.
	 */
	public CardChannel getCard () {
		return this.card;
	}

	/**
	 * Returns whether the PIN has been verified.
	 * @return whether the PIN has been verified.
	 */
	public boolean isPinVerified () {
		return Boolean.TRUE.equals(this.pinVerified);
	}

	/**
	 * Computes the minutes that shall be cleared for signing.
	 * @param minutes the requested minutes; limited to the earliest certificate expiry.
	 * @return the minutes that shall be cleared for signing.
	 */
	private final int computeClearanceMinutes (int minutes)
		throws SignException {
		// Minutes left until the earliest expiry, truncated. With 90 minutes left, a request for
		// 30 gives 30, a request for 120 gives 90, and a request of 0 or less gives 90. Less than
		// one minute left throws a retryable SignException after notifying.
		int clearanceTime = (int)((this.earliestExpiry.getTime() - System.currentTimeMillis()) / 60000L);
		if (clearanceTime <= 0) {
			final String message = Messages.getText(13000028, "" + this);
			this.notifyUser(message);
			throw new SignException(true, message);
		}
		if (clearanceTime < minutes || minutes <= 0) {
			minutes = clearanceTime;
			Log.info("The requested signature clearance time was limited to the expiry date of the signature certificate or decrypt certificate "
				+ "or any attribute certificate " + this.earliestExpiry + " in " + this);
		}
		return minutes;
	}

	/**
	 * Counts a signature against the signature count limit and locks the card when the limit is exceeded.
	 */
	protected void onSignatureUsed () {
		// Counts only for a PinVerifiableCard with maxSignatures above 0. With maxSignatures 3 and
		// the count reset to 3, the fourth use drives it to -1, which locks the card and releases
		// the clearance callback.
		final int referenceLimit = this.card instanceof PinVerifiableCard ? this.maxSignatures : 0;
		if (0 < referenceLimit) {
			this.remainingSignatures--;
			if (this.remainingSignatures < 0) {
				try {
					this.lockCard();
					if (null != this.clearanceCallback) {
						this.clearanceCallback.release();
					}
				} catch (Exception e) {
					Log.error("Cannot lock smart card, but signature clearance count has ended." + e);
					Log.error(e);
				}
			}
		}
	}

	/**
	 * Returns whether another signature can be created with the current card without violating the signature count limit.
	 * @return whether another signature can be created without violating the signature count limit.
	 */
	protected boolean isWithinSignatureLimit () {
		// No limit applies to other cards or when maxSignatures is 0 or less.
		final int referenceLimit = this.card instanceof PinVerifiableCard ? this.maxSignatures : 0;
		if (0 < referenceLimit) {
			return this.remainingSignatures >= 0;
		}
		return true;
	}

	protected void setClearanceCallback (final ClearanceCallback clearanceCallback) {
		this.clearanceCallback = clearanceCallback;
	}

	protected ClearanceCallback getClearanceCallback () {
		return this.clearanceCallback;
	}

	protected void clearClearanceThread () {
		this.clearanceThread = null;
	}

	/**
	 * Returns information about the signing certificate and its attribute certificates to be displayed to the user.
	 * @return information about the certificates for signing.
	 * @throws SignException 
	 */
	public SignUnitInfo[] getSignUnitInfos (final boolean onlineCheck, Connection con)
		throws SignException {
		if (null == this.signingCert) {
			this.throwNoCard(Messages.getText(13000032));
		}
		final SignUnitInfo signerCert = this.buildSignUnitInfo(this.signingCert, onlineCheck, con);
		final CrlRevocationSource[] attrCerts = this.getAttributeCertificates(this.signingCert, con);
		// Entry 0 is the signing certificate and the attribute certificates follow in order, e.g.
		// 2 attribute certificates give 3 entries.
		final SignUnitInfo[] result = new SignUnitInfo[1 + attrCerts.length];
		result[0] = signerCert;
		for (int i = 0; i < attrCerts.length; i++) {
			final CrlRevocationSource cert = attrCerts[i];
			result[1 + i] = this.buildSignUnitInfo(cert, onlineCheck, con);
		}
		return result;
	}

	/**
	 * @throws SignException always.
	 */
	private final void throwNoCard (final String prefix)
		throws SignException {
		// Both cases use code 613. Only the soft-cert case is not retryable, and that case needs a
		// card still present, e.g. when a signing certificate is missing.
		if (null != this.card && this.card instanceof SoftSignerUnit) {
			throw new SignException(613, false, prefix + " " + Messages.getText(13000096, "" + this));
		}
		throw new SignException(613, true, prefix + " " + Messages.getText(13000011, "" + this));
	}

	protected abstract SignUnitInfo buildSignUnitInfo (final OcspResponseSource certificateSource, boolean onlineCheck, Connection con)
		throws SignException;

	protected abstract long[] storeHashTree (
		byte[] encodedRequest,
		byte[] documentHash,
		byte[][] documentHashes,
		byte[] requestInfo,
		boolean storeRequestToDatabase,
		boolean storeRequestOverDatabase)
		throws WorkflowException;

	protected abstract void storeDatabase (byte[] dataSign, byte[] documentBytes2, long[] hashTreeLeafIDs, String requestInfo)
		throws WorkflowException;

	/**
	 * Stores the hashes of the given request in the hash tree archive.
	 * @param request
	 * @throws WorkflowException
	 */
	public long[] archiveSignRequest (final SignRequest request)
		throws WorkflowException {
		byte[] sha256 = request.getSha256Digest();
		byte[] plainDocument = request.getDocumentBytes();
		final byte[] hashRequestRaw = request.getRawData();
		// The hash of the document, or else of the raw request data, replaces the SHA-256 given in
		// the request. The document is preferred when both are present.
		if (null != plainDocument || null != hashRequestRaw) {
			final Sha256Digest docHashFun = new Sha256Digest();
			docHashFun.update(plainDocument != null ? plainDocument : hashRequestRaw);
			sha256 = docHashFun.digest();
		}
		byte[][] documentHashes = null;
		final byte[] userData = this.getStoredBytes();
		// Stored bytes add exactly one SHA-256 entry. Without them, documentHashes stays null.
		if (null != userData) {
			documentHashes = new byte[1][];
			final Sha256Digest userHashFun = new Sha256Digest();
			userHashFun.update(userData);
			documentHashes[0] = userHashFun.digest();
		}
		final byte[] requestInfoBytes = null;
		return this.storeHashTree(request.getRequestData(), sha256, documentHashes, requestInfoBytes, request.isDatabaseStore(), request
			.isHashTreeStored());
	}

	/**
	 * Sends the notification for the given message about the signature unit.
	 * @param message message about the signature unit
	 */
	protected void notifyUser (final String message) {
		if (null == this.config) {
			Log.warn(message + " (no e-mail sent)");
		} else {
			this.config.sendNotification(message);
		}
	}

	/**
	 * Returns the general options.
	 * @return the general options, or null if there is no configuration.
	 */
	public GeneralOptions getOptions () {
		return null == this.config ? null : this.config.getGeneralOptions();
	}

	/**
	 * Adds the given SignRequestQueue to this SignThread's request queue.
	 */
	protected void enqueue (final SignRequestQueue requestQueue) {
		// notifyAll wakes the sign thread waiting in run().
		synchronized (this.requestQueue) {
			QueuedRequest queuedRequest = new QueuedRequest(requestQueue);
			this.requestQueue.add(queuedRequest);
			this.requestQueue.notifyAll();
		}
	}

	/**
	 * Computes a signature of the given hash with the card.
	 * @param hashValue the hash to be signed.
	 * @param data the hash with the hash algorithm's OID.
	 * @param digest the hash algorithm.
	 * @param usePss whether PSS padding is used.
	 * @param useAuthKey if true, the authentication key is used instead of the signature key.
	 * @param pin the PIN, or null to use a PIN dialog or the PIN pad.
	 * @param needPin <code>true</code> if the PIN has to be given with this signature.
	 * @return byte[] the computed signature.
	 */
	public byte[] signData (final byte[] hashValue, final byte[] data, final Digest digest, final boolean usePss, final boolean useAuthKey,
		String pin, boolean needPin)
		throws SignException {
		if (null == this.card) {
			this.throwNoCard(Messages.getText(13000033));
		}
		this.onSignatureUsed();
		// A PIN is forced for cards that cannot keep a verified PIN, and for a PinVerifiableCard
		// that reports fewer than 1 maximum PIN attempt.
		if (!needPin) {
			if (this.card instanceof PinVerifiableCard) {
				needPin = ((PinVerifiableCard)this.card).getSignatureLimit() < 1;
			} else {
				needPin = true;
			}
		}
		if (needPin) {
			boolean useSecurePinEntry = false;
			try {
				useSecurePinEntry = this.pinpadUsable && this.card.usesSecurePinEntry();
			} catch (WorkflowException we) {
				Log.error(we);
				Log.warn("Could not query the availability of secure PIN entry: " + we.getMessage());
			}
			// Only a usable PIN pad allows a null PIN when a PIN is needed.
			if (!useSecurePinEntry && null == pin) {
				throw new SignException(false, "PIN required");
			}
		}
		// The authentication key path returns before lastSignTime and the count are updated.
		if (useAuthKey) {
			return this.signAuth(hashValue, needPin);
		}
		byte[] signature = null;
		int errorCode = 614;
		try {
			if (null == pin) {
				if (needPin) {
					if (this.card.isPinDialogSupported()) {
						final PinDialog dialog = this.createPinDialog("Signatur-PIN", 1, true);
						if (null != dialog) {
							// The card signs in its own thread while dialog.show() runs here. The
							// thread disposes the dialog when done, and getResult() rethrows its
							// failure.
							final SigningThread threadedSigning = new SigningThread(this.getCard(), hashValue, data, digest, usePss, dialog);
							threadedSigning.start();
							dialog.show();
							signature = threadedSigning.getResult();
						} else {
							signature = this.card.signWithCallback(hashValue, data, digest, usePss, (PinDialog)null);
						}
					} else {
						signature = this.card.signWithCallback(hashValue, data, digest, usePss, (PinDialog)null);
					}
					// A signature with PIN restarts the clearance window and the count. This
					// signature already used one, so with maxSignatures 5 the count becomes 4.
					this.lastSignTime = System.currentTimeMillis();
					this.remainingSignatures = this.maxSignatures - 1;
				} else {
					// needPin is false only for a PinVerifiableCard, so the cast holds.
					final PinVerifiableCard pvCard = (PinVerifiableCard)this.card;
					signature = pvCard.signWithOptions(hashValue, data, digest, usePss, false, null);
				}
			} else {
				if (needPin) {
					signature = this.card.signData(hashValue, data, digest, usePss, pin.getBytes(StandardCharsets.ISO_8859_1));
					this.lastSignTime = System.currentTimeMillis();
					this.remainingSignatures = this.maxSignatures - 1;
				} else {
					final PinVerifiableCard pvCard = (PinVerifiableCard)this.card;
					signature = pvCard.signWithOptions(hashValue, data, digest, usePss, false, null);
				}
			}
		} catch (Exception e) {
			// Codes 602 and 603 are passed through from the card, so callers can tell them apart.
			// Every other failure becomes 614. Every code is reported as retryable, and SignThread
			// requeues retryable failures except 602.
			if (e instanceof WorkflowException) {
				int wfeErrorCode = ((WorkflowException)e).getErrorCode();
				switch (wfeErrorCode) {
				case 602:
				case 603:
					errorCode = wfeErrorCode;
					break;
				default:
					break;
				}
			}
			Log.error(e, "sign");
			String subMessage = null == e.getMessage() ? "" + e : e.getMessage();
			throw new SignException(errorCode, true, Messages.getText(13000034, "" + this) + subMessage);
		}
		return signature;
	}

	/**
	 * Returns the default hash algorithm of the connected card.
	 * @throws SignException if no card is connected.
	 * @return the default hash algorithm of the connected card.
	 */
	public String getCardHashAlgorithm ()
		throws SignException {
		if (null == this.card) {
			this.throwNoCard(Messages.getText(13000035));
		}
		return this.card.getDefaultHashAlgorithm();
	}

	/**
	 * Returns whether PSS padding is supported by the connected card.
	 * @throws SignException if no card is connected.
	 * @return true, if PSS padding is supported by the connected card.
	 */
	public boolean isPssSupported ()
		throws SignException {
		if (null == this.card) {
			this.throwNoCard(Messages.getText(13000035));
		}
		return this.card.isPssSupported();
	}

	/**
	 * Signs all given SignRequests. On failure the active applet of the card is deactivated.
	 * @param requests the sign requests to be signed.
	 * @param pin the PIN, or null to use the PIN pad.
	 * @param singleClearance if true, no PIN is requested for the single signatures.
	 * @throws SignException if signing fails.
	 */
	public void signRequests (
		final SignRequest[] requests,
		String pin,
		final CertificateHolder[] certificateChain,
		final SignProgressListener currentSignProgressListener,
		boolean singleClearance)
		throws SignException {
		try {
			// usePinpad is passed as pin == null, but doSignRequests recomputes it from the card.
			this.doSignRequests(requests, pin, pin == null, certificateChain, currentSignProgressListener, singleClearance);
		} catch (SignException se) {
			// Any SignException deactivates the card's active applet before it is rethrown.
			if (null != this.card) {
				final ActiveApplet activeApplet = this.card.getActiveApplet();
				if (null != activeApplet) {
					activeApplet.deactivate();
				}
			}
			throw se;
		}
	}

	/**
	 * @param requests
	 * @param pin
	 * @param usePinpad
	 * @param singleClearance 
	 * @throws SignException
	 */
	protected void doSignRequests (
		final SignRequest[] requests,
		String pin,
		boolean usePinpad,
		final CertificateHolder[] certificateChain,
		final SignProgressListener signProgressListener,
		boolean singleClearance)
		throws SignException {
		if (null == this.card) {
			this.throwNoCard(Messages.getText(13000033));
		}
		// A CardBatchSupport card signs all requests in one call. The preparation, the PIN checks
		// and completeSignature below are all skipped.
		if (this.card instanceof CardBatchSupport) {
			int errorCode = 614;
			try {
				((CardBatchSupport)this.card).signBatch(requests);
			} catch (Exception e) {
				if (e instanceof WorkflowException) {
					int wfeErrorCode = ((WorkflowException)e).getErrorCode();
					switch (wfeErrorCode) {
					case 602:
					case 603:
						errorCode = wfeErrorCode;
						break;
					default:
						break;
					}
				}
				Log.error(e, "sign");
				final String subMessage = null == e.getMessage() ? "" + e : e.getMessage();
				throw new SignException(errorCode, true, Messages.getText(13000034, "" + this) + subMessage);
			}
			return;
		}
		try {
			// If the query fails, usePinpad keeps the caller's value.
			usePinpad = this.pinpadUsable && this.card.usesSecurePinEntry();
		} catch (WorkflowException we) {
			Log.error(we);
			Log.warn("Could not determine the availability of secure PIN entry: " + we.getMessage());
		}
		if (!usePinpad && null == pin) {
			throw new SignException(false, "PIN-Eingabe erforderlich.");
		}
		// Both cancel flags are reset per batch. They are checked only between preparations, not
		// during signAll.
		this.cancelled = false;
		this.canceledByOther = false;
		if (null == requests) {
			throw new SignException(false, "no SignRequests given");
		}
		if (null != signProgressListener) {
			signProgressListener.onSigningStart(this);
		}
		if (this.card instanceof BNotKCard) {
			if (null != pin) {
				try {
					((AuthPinSupportCard)this.card).verifyPin(pin.getBytes(StandardCharsets.ISO_8859_1));
				} catch (Exception e) {
					Log.error(e);
					throw new SignException(false, "Could not verify the BNotK UA card's authentication PIN: " + e.getMessage());
				}
			}
			final CertSelection[] selections = ((BNotKCard)this.card).selectCertificates(this.getRandom());
			// With more than one certificate, the thread waits until onCertSelection sets
			// selectedCert. An interrupt is logged and the wait repeats.
			if (selections.length > 1) {
				if (null != signProgressListener) {
					signProgressListener.onCertificatesAvailable(selections);
				} else if (null == this.selectedCert) {
					// Nobody is told about the certificates, so nobody would ever choose one.
					throw new SignException(false, "Several BNotK remote signature certificates on " + this + ", but no listener to choose one.");
				}
				while (null == this.selectedCert) {
					Log.info("The signunit is waiting for the user to choose a BNotK remote signature certificate in the dialog.");
					synchronized (this) {
						try {
							if (null == this.selectedCert) {
								this.wait();
							}
						} catch (InterruptedException ie) {
							Log.error(ie);
							Log.error("Interrupted while waiting for the user to choose a BNotK remote signature certificate in the dialog.");
						}
					}
				}
			} else {
				this.selectedCert = selections[0];
			}
			this.signingCert = this.selectedCert.getCertificate();
			Log.info("Will use the BNotK remote signature certificate of " + this.signingCert.getSubjectName() + " valid until "
				+ this.signingCert.getExpiryDate() + " to sign.");
		}
		// All requests are prepared first, then signed together, then completed. A cancel by
		// another unit returns without signing anything.
		for (final SignRequest signRequest : requests) {
			if (this.cancelled) {
				throw new SignException(false, Messages.getText(10280030));
			}
			if (this.canceledByOther) {
				Log.error(this + " canceled by another sign unit");
				return;
			}
			this.signSingle(signRequest, pin, certificateChain);
		}

		this.signAll(requests, signProgressListener, pin, singleClearance, this.selectedCert);
		// Cleared so that the next BNotK batch asks for a certificate again.
		this.selectedCert = null;
		for (final SignRequest signRequest : requests) {
			this.completeSignature(signRequest);
		}
		// Without a time or count clearance, the PIN session ends after each batch, so the next
		// batch needs the PIN again.
		if (0 >= this.clearanceMinutes && 0 >= this.maxSignatures && this.card instanceof PinVerifiableCard) {
			try {
				((PinVerifiableCard)this.card).resetSession();
			} catch (Exception e) {
				Log.warn("PIN unverify failed: " + e);
				Log.error(e);
			}
		}
	}

	/** 
	 * The user has cancelled the signature process.
	 */
	@Override
	public void onCancel () {
		this.cancelled = true;
	}

	/**
	 * Cancels the signature process of this sign unit on behalf of another sign unit.
	 */
	public void cancelByOther () {
		this.canceledByOther = true;
	}

	@Override
	public void onCertSelection (CertSelection selectedCert) {
		// Wakes the loop in doSignRequests that waits for selectedCert.
		synchronized (this) {
			this.selectedCert = selectedCert;
			this.notifyAll();
		}
	}

	/**
	 * Prepares, signs and completes a single sign request.
	 * @param signRequest
	 * @param pin
	 * @param singleClearance 
	 * @param certificateChain 
	 * @throws SignException
	 */
	public void signRequest (final SignRequest signRequest, String pin, final boolean singleClearance, final CertificateHolder[] certificateChain)
		throws SignException {
		// Prepare, sign, then verify and insert. Any step may throw SignException, which stops the
		// later steps.
		this.signSingle(signRequest, pin, certificateChain);
		this.signAll(new SignRequest[]{signRequest}, null, pin, singleClearance, null);
		this.completeSignature(signRequest);
	}

	/**
	 * Prepares the hashes to be signed for the given sign request.
	 * @param signRequest
	 * @param pin
	 * @param certificateChain 
	 * @throws SignException
	 */
	public void signSingle (final SignRequest signRequest, final String pin, final CertificateHolder[] certificateChain)
		throws SignException {
		this.requireCard();
		// An existing signature gives code 1014, not retryable.
		if (this.isAlreadySigned(signRequest.getConnection())) {
			throw new SignException(1014, false, Messages.getText(13000033)
				+ Messages.getText(13000095, "" + this));
		}
		byte[] documentToSign = signRequest.getDocumentBytes();
		final DataStream dataStream = signRequest.getDataStream();
		final InputStream documentStream = dataStream;
		final String requestedHashAlgName = signRequest.getRequestedHashAlg();
		// "autoselect" stands for no requested algorithm and is replaced by the card's default.
		final String hashAlgName = null == requestedHashAlgName ? "autoselect" : requestedHashAlgName;
		final byte[] contentBytes = signRequest.getContentBytes();
		// formats: 3 PAdES, 4 XAdES, 6 TIFF
		final int format = signRequest.getFormat();
		// Formats come from the request or from the content bytes. A TIFF signature also needs a
		// TIFF license.
		final boolean xadesRequested = format == 4;
		final boolean pdfRequested = format == 3 || PadesDocument.isPdf(contentBytes);
		final boolean tiffRequested = format == 6 || StringUtil.isTiff(contentBytes);
		if (tiffRequested && !SignConfig.isTiffLicensed()) {
			throw new SignException(false, "Embedded TIFF signature creation is not enbled by the license.");
		}
		// XAdES never puts the document into a CMS SignedData.
		if (xadesRequested) {
			signRequest.setIncludeDocument(false);
		}
		// Format 3 always embeds the signature in the document.
		signRequest.setEmbedded(signRequest.isEmbeddedInDocument() || format == 3);
		// Document bytes exclude both a document stream and any precomputed hash. Including the
		// document requires document bytes.
		if (null != documentToSign && null != documentStream) {
			throw new SignException(false, "sign: data-stream and data set");
		}
		if (null != documentToSign
			&& (null != signRequest.getSha256Digest() || null != signRequest.getSha384Digest() || null != signRequest.getSha512Digest()
				|| null != signRequest.getSha224Hash() || null != signRequest.getRipeMd160Hash())) {
			throw new SignException(false, "document and document's hash must not be set both");
		} else if (null == documentToSign && signRequest.isIncludeDocument()) {
			throw new SignException(false, "document must not be null if it shall be included");
		}
		Log.notice("Wanted hash alg: " + hashAlgName);
		String cardHashAlgName = hashAlgName;
		if ("autoselect".equals(hashAlgName)) {
			cardHashAlgName = this.getCardHashAlgorithm();
			Log.notice("Hash alg chosen for this card: " + cardHashAlgName);
		}
		signRequest.setHashAlgName(cardHashAlgName);
		final Digest digest;
		try {
			digest = HashAlgorithmFactory.create(cardHashAlgName);
		} catch (HashAlgorithmException e) {
			Log.error(e.getMessage());
			Log.error(e);
			throw new SignException(2006, false, Messages.getText(13000084, cardHashAlgName));
		}
		signRequest.setDigestAlgorithm(digest);
		// PSS is used only when requested and supported by the card.
		final boolean usePss = signRequest.isPssRequested() && this.isPssSupported();
		signRequest.setPssPadding(usePss);
		Log.info("Will use RSA-PSS padding = " + usePss);
		final CertificateHolder certificate = this.getSigningCertificate();
		final CrlRevocationSource[] attributes = this.getAttributeCertificates(certificate, null);
		final Date now = new Date();
		this.isSignatureAllowed();
		if (xadesRequested) {
			if (documentToSign == null) {
				Log.info("No data was set for XML signature, using stream data.");
				final ByteArrayOutputStream fileOut = new ByteArrayOutputStream();
				try {
					// The stream must be a FileInputStream so it can be rewound to position 0
					// before it is copied.
					if (!(documentStream instanceof FileInputStream)) {
						throw new SignException(false, "document stream for SignaturRecord must be a FileInputStream");
					}
					final FileInputStream fileInput = (FileInputStream)documentStream;
					final FileChannel fileChannel = fileInput.getChannel();
					if (fileChannel != null) {
						fileChannel.position(0);
					}
					StreamUtil.copy(documentStream, fileOut);
					documentToSign = fileOut.toByteArray();
				} catch (IOException ioe) {
					Log.info("cannot get stream data for xml signature :" + ioe.getMessage());
				}
			}
			this.signXml(signRequest, documentToSign, digest, usePss, certificate, now, attributes);
		} else {
			final boolean pdfaRequired = signRequest.isPdfaRequired();
			if (pdfRequested) {
				try {
					final PdfDocument pdf = new PdfDocument(documentToSign);
					pdf.setFileName(signRequest.getFileName());
					final List errors = new ArrayList();
					final boolean validPdf = pdf.validate(errors);
					String errorMessage = "";
					// PDF errors are joined into the request's error message. They stop signing
					// only when PDF/A is required.
					if (!validPdf) {
						for (final PdfError pdfError : (List<PdfError>)errors) {
							errorMessage += pdfError.getDescription();
						}
						signRequest.setErrorMessage(errorMessage);
					}
					errors.clear();
					pdf.close();
					if (!validPdf && pdfaRequired) {
						throw new SignException(false, errorMessage);
					}
				} catch (Exception e) {
					signRequest.setErrorMessage("Could not parse PDF document: " + e);
					if (pdfaRequired) {
						throw new SignException(false, "Compliance with PDF/A specification cannot be checked: " + e);
					}
				}
			}
			if (signRequest.isEmbeddedInDocument()) {
				if (signRequest.isIncludeDocument()) {
					throw new SignException(false, "The document cannot be put into the signature, "
						+ "when the signature is put into the document (PDF).");
				}
				try {
					final PdfDocument pdf = new PdfDocument(documentToSign);
					final PDFAnnotationDataItem[] annotationDataItems = signRequest.getAnnotationItems();
					if (null != annotationDataItems) {
						for (PDFAnnotationDataItem item : annotationDataItems) {
							if (null == item.getPdfSignatureSignerIcon()) {
								item.setPdfSignatureSignerIcon(this.config.getSignerIcon());
							}
							if (StringUtil.hasText(item.getPdfSigContactInfo()) && certificate != null) {
								final SignerCertInfo certInfo = certificate.getCertInfo();
								PdfAnnotationUtil.applyContactInfo(item, item.getPdfSigAnnotContactInfoTypeId(), certInfo.getName(), certInfo
									.getOrganization(), certInfo.getPhone(), certInfo.getStreet(), certInfo.getCity(), null, certInfo.getPostalCode(),
									certInfo.getCountry());
							}
						}
					}
					pdf.setFileName(signRequest.getFileName());
					// Space is reserved in the PDF before signing, from the certificate sizes and
					// the requested size.
					final int expectedSignatureSize = this.estimateSize(certificate, certificateChain, attributes, signRequest.getSignatureSize());
					try {
						documentToSign = pdf.insertSignature(expectedSignatureSize, now, annotationDataItems, signRequest.getSignatureAppearance(),
							signRequest.isPdfLocked().booleanValue());
					} catch (OutOfMemoryError ooe) {
						final String errorMessage = "Cannot prepare PDF document for signature insertion due to insufficent memory: "
							+ ooe.getMessage();
						Log.error(ooe, errorMessage);
						throw new SignException(false, errorMessage);
					}
					signRequest.setPdfDocument(pdf);
				} catch (Exception e) {
					Log.error(e);
					throw new SignException(false, "The data to be signed are no PDF document or it is not understood: " + e.getMessage());
				}
			}
			// The list is attached before it is filled. TIFF adds one hash per page, e.g. 3 pages
			// give 3 entries, and every other format adds exactly one.
			final ArrayList hashes = new ArrayList();
			signRequest.setHashes(hashes);
			if (tiffRequested) {
				if (signRequest.isIncludeDocument()) {
					throw new SignException(false, "The document cannot be put into the signature, "
						+ "when the signature is put into the document (TIFF).");
				}
				try {
					final TiffReader tiffReader = new TiffReader();
					tiffReader.read(documentToSign);
					final TiffDocument tiff = tiffReader.getDocument();
					signRequest.setTiffDocument(tiff);
					for (int i = 0; i < tiff.getPageCount(); i++) {
						final byte[] hashTobeSigned;
						try {
							hashTobeSigned = TiffHashUtil.hash(tiff.getPage(i), tiff.getOptions());
						} catch (OutOfMemoryError ooe) {
							final String errorMessage = "Cannot prepare TIFF document for signature insertion due to insufficent memory: "
								+ ooe.getMessage();
							Log.error(ooe, errorMessage);
							throw new SignException(false, errorMessage);
						}
						final SignRequestHash sigHash = new SignRequestHash();
						hashes.add(sigHash);
						this.createSignature(signRequest, sigHash, contentBytes, hashTobeSigned, documentStream, digest, certificate, attributes,
							certificateChain, now, pdfRequested, usePss, pin);
					}
				} catch (Exception e) {
					Log.error(e);
					throw new SignException(false, "The data to be signed are no TIFF document or it is not understood: " + e.getMessage());
				}
			} else {
				final SignRequestHash sigHash = new SignRequestHash();
				hashes.add(sigHash);
				this.createSignature(signRequest, sigHash, contentBytes, documentToSign, documentStream, digest, certificate, attributes,
					certificateChain, now, pdfRequested, usePss, pin);
			}
		}
	}

	/**
	 * Verifies the created signatures and puts them into the signed document.
	 * @param signRequest 
	 */
	protected void completeSignature (final SignRequest signRequest)
		throws SignException {
		final int format = signRequest.getFormat();
		// XAdES has no CMS part to verify here. insertXades verifies the signed XML itself.
		if (format == 4) { // XAdES
			this.insertXades(signRequest);
		} else {
			this.verifySignatures(signRequest);
			if (signRequest.isEmbeddedInDocument()) {
				insertPades(signRequest);
			} else if (format == 6) { // TIFF
				insertCades(signRequest);
			} else {
				// A detached CMS signature uses the signed bytes of the single hash entry as the
				// result.
				final SignRequestHash sigHash = (SignRequestHash)signRequest.getHashes().get(0);
				signRequest.setSignedDocument(sigHash.getSignedBytes());
			}
		}
	}

	/**
	 * @param signRequest
	 */
	protected void verifySignatures (final SignRequest signRequest)
		throws SignException {
		for (Object o : signRequest.getHashes()) {
			final SignRequestHash sigHash = (SignRequestHash)o;
			this.verifyHash(signRequest, sigHash);
		}
	}

	/**
	 * Puts the card's signature into the SignedData and verifies it.
	 * @param signRequest
	 * @param sigHash
	 * @throws SignException
	 */
	private final void verifyHash (final SignRequest signRequest, final SignRequestHash sigHash)
		throws SignException {
		final byte[] hash = sigHash.getDocumentHash();
		final SignedDataAts existingSignedData = sigHash.getSignedDataBlock();
		final SignerInfoBlock newSigner = sigHash.getSignerInfo();
		byte[] signedSignedData; /* encoded SignedData with the new signature */
		try {
			// The signed SignedData is encoded and parsed again, so verification covers the exact
			// bytes that are returned.
			existingSignedData.setSignatureValue(newSigner, hash);
			signedSignedData = existingSignedData.encode();
			final SignedDataAts verificationSignedData = new SignedDataAts(signedSignedData);
			// The signing certificate is added only to the verification copy. signedSignedData was
			// encoded before this and does not change.
			if (!signRequest.isIncludeSignerCertificate()) {
				verificationSignedData.addSignerInfo(this.getSigningCertificate());
			}
			int signerIndex = -1;
			for (int i = 0; i < verificationSignedData.getSignerCount(); i++) {
				final SignerInfoBlock verSigner = verificationSignedData.getEntry(i);
				if (Arrays.equals(verSigner.getSignature(), SignedDataAts.encodeEcdsaSignature(verSigner, hash))) {
					signerIndex = i;
					break;
				}
			}
			if (0 > signerIndex) {
				throw new SignException(false, "SignerInfo disappeared");
			}
			boolean revOk;
			final boolean skipRevocation = !signRequest.isRevocationSkipped() && this.isSignatureAllowed();
			final byte[] raw = sigHash.getContentHash();
			final ArrayList chains = new ArrayList();
			try {
				// With the content included, verification runs against the attribute certificate
				// store. Without it, verification runs against the stored content hash.
				if (signRequest.isIncludeDocument()) {
					revOk = verificationSignedData.verifyAtTime(signerIndex, null, this.getAttributeCertStore((Long)null, (Connection)null),
						skipRevocation, false, chains);
				} else {
					revOk = verificationSignedData.verifySignature(signerIndex, raw, null, skipRevocation, chains);
				}
			} catch (HashExpiredException he) {
				throw new SignException(false, "Signature uses an expired hash algorithm: " + he.getMessage());
			}
			if (!revOk) {
				throw new SignException(false, "Signature verification in " + this + " failed. Aborting the signature request.");
			}
			signRequest.setCertificateChains((List)chains);
		} catch (IOException ioe) {
			Log.error(ioe);
			throw new SignException(false, "Cannot sign with " + (this.softCert ? "key from soft cert sign unit \"" : "smart card in card reader \"")
				+ this.label + "\", because of an IO error: " + ioe.getMessage());
		} catch (ParseException pe) {
			Log.error(pe);
			throw new SignException(false, "Cannot sign with " + (this.softCert ? "key from soft cert sign unit \"" : "smart card in card reader \"")
				+ this.label + "\", because of a parsing error: " + pe.getMessage());
		}
		// Stored only after verification succeeded. Every failure above throws first.
		sigHash.setEncodedSignerInfo(signedSignedData);
	}

	/**
	 * Puts the signature into the PDF document.
	 * @param signRequest
	 * @throws SignException
	 */
	protected static void insertPades (final SignRequest signRequest)
		throws SignException {
		final List hashes = signRequest.getHashes();
		// PAdES needs exactly one hash, so 2 entries throw.
		if (hashes.size() != 1) {
			throw new SignException(false, "There are " + hashes.size() + " hashes to be signed for this PAdES signature.");
		}
		final SignRequestHash sigHash = (SignRequestHash)hashes.get(0);
		final PdfDocument pdf = signRequest.getPdfDocument();
		Objects.requireNonNull(pdf, "The PDF is missing in the signature request");
		final byte[] signedSignedData = sigHash.getSignedBytes();
		try {
			pdf.insertSignature(signedSignedData);
		} catch (PdfException e) {
			Log.error(e);
			throw new SignException(false, "Could not put the PAdES signature into the signRequest: " + e);
		}
		// The bytes are taken before the PDF is closed.
		signRequest.setSignedDocument(pdf.getBytes());
		pdf.close();
	}

	/**
	 * Puts the signatures into the TIFF document, one per page.
	 * @param signRequest
	 * @throws SignException
	 */
	protected static void insertCades (final SignRequest signRequest)
		throws SignException {
		final TiffDocument tiff = signRequest.getTiffDocument();
		Objects.requireNonNull(tiff, "The TIFF is missing in the signature request");
		final List hashes = signRequest.getHashes();
		int pageNum = 0;
		// Hash order is page order: entry 0 goes to page 0, and pageNum counts only the signatures
		// added.
		for (Object o : hashes) {
			final SignRequestHash sigHash = (SignRequestHash)o;
			final byte[] signedSignedData = sigHash.getSignedBytes();
			try {
				tiff.addSignature(signedSignedData, pageNum);
				pageNum++;
			} catch (Exception e) {
				Log.error(e);
				throw new SignException(false, "Could not put a CAdES signature into the TIFF: " + e);
			}
		}
		try {
			signRequest.setSignedDocument(tiff.toBytes());
		} catch (Exception e) {
			Log.error(e);
			throw new SignException(false, "Could not encode the TIFF document after inserting the CAdES signatures: " + e);
		}
		Log.info("Inserted " + pageNum + " signatures into the TIFF document.");
	}

	/**
	 * Puts the signature into the XML document and verifies it.
	 * @param signRequest
	 * @throws SignException
	 */
	protected void insertXades (final SignRequest signRequest)
		throws SignException {
		final List hashes = signRequest.getHashes();
		if (hashes.size() != 1) {
			throw new SignException(false, "There are " + hashes.size() + " hashes to be signed for this XAdES signature.");
		}
		final SignRequestHash sigHash = (SignRequestHash)hashes.get(0);
		final byte[] hash = sigHash.getDocumentHash();
		final XmlElement document = signRequest.getXmlDocument();
		final byte[] bytes;
		try {
			signRequest.getXmlSigner().prepare(hash, this.getSigningCertificate(), null);
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(baos, StandardCharsets.UTF_8));
			// The declaration is written by hand and states UTF-8, matching the writer's encoding.
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
			document.writeTo(writer);
			writer.close();
			bytes = baos.toByteArray();
			document.dispose();
		} catch (ParseException|IOException e) {
			Log.error(e);
			throw new SignException(false, "Could not sign XML document: " + e.getMessage());
		}
		boolean verificationOk;
		final boolean skipRevocation = !signRequest.isRevocationSkipped() && this.isSignatureAllowed();
		try {
			// The written bytes are parsed again and verified, so the XML returned is the XML that
			// was checked.
			final XmlElement newDocument = XmlParser.parse(bytes);
			String xmlPrefix = signRequest.getXmlPrefix();
			// The default prefix "dsig" must match the one signXml uses, so that e.g. parent
			// "/doc" finds "/doc/dsig:Signature".
			if (xmlPrefix == null) {
				xmlPrefix = "dsig";
			}
			final String xmlParentPath = signRequest.getXmlParentPath();
			final XmlSignature newSignature;
			if (null == xmlParentPath) {
				newSignature = new XmlSignature(newDocument);
			} else {
				newSignature = new XmlSignature(newDocument, xmlParentPath + "/" + xmlPrefix + ":Signature");
			}
			verificationOk = newSignature.verify(null, skipRevocation, new ArrayList());
			newDocument.dispose();
			newSignature.release();
		} catch (Exception e) {
			Log.error(e);
			throw new SignException(false, "Signed XML document could not be parsed: " + e.getMessage());
		}
		if (!verificationOk) {
			throw new SignException(false, "Signed XML document could not be verified.");
		}
		signRequest.setSignedDocument(bytes);
	}

	/**
	 * Prepares (a part of) a signature for a document: creates the SignerInfo and the hashes to be signed by the card.
	 * @param signRequest
	 * @param signRequestHash
	 * @param existingSignature
	 * @param document plain document (hash not yet applied)
	 * @param documentStream
	 * @param digest
	 * @param embedded
	 * @param usePss
	 * @param pin signature PIN
	 * @throws SignException
	 */
	protected void createSignature (
		final SignRequest signRequest,
		final SignRequestHash signRequestHash,
		byte[] existingSignature,
		byte[] document,
		InputStream documentStream,
		Digest digest,
		CertificateHolder signer,
		CrlRevocationSource[] attrs,
		CertificateHolder[] chains,
		final Date signingTime,
		final boolean embedded,
		final boolean usePss,
		final String pin)
		throws SignException {
		SignedDataAts existingSignedData = null;
		SignerInfoBlock newSigner;
		// An embedded (PDF) signature or a missing previous signature always starts a new
		// SignedData.
		if (null == existingSignature || embedded) {
			existingSignedData = null;
		} else {
			try {
				existingSignedData = new SignedDataAts(existingSignature);
			} catch (OutOfMemoryError ome) {
				Log.error(ome);
				// Both memory and parse failures use code -6 and are not retryable.
				throw new SignException(-6, false, "Not enough memory to parse the signature to be extended.");
			} catch (Exception e) {
				Log.error(e);
				throw new SignException(-6, false, "Signature to be extended is not in SignedData format.");
			}
		}
		String signerDn = null;
		if (null != existingSignedData) {
			try {
				// The signer DN of the first existing signer is used when available. Any failure
				// falls back to the file name.
				signerDn = existingSignedData.getSignerDn(0);
			} catch (Exception e) {
			}
		}
		if (null == signerDn) {
			signerDn = signRequest.getFileName();
		}
		byte[] sig2hash = null;
		// Picks the precomputed hash whose type matches the digest. An unknown digest type throws
		// code 2006.
		if (digest instanceof Sha256Digest) {
			sig2hash = signRequest.getSha256Digest();
		} else if (digest instanceof Sha384Digest) {
			sig2hash = signRequest.getSha384Digest();
		} else if (digest instanceof Sha512Digest) {
			sig2hash = signRequest.getSha512Digest();
		} else if (digest instanceof Sha224Hash) {
			sig2hash = signRequest.getSha224Hash();
		} else if (digest instanceof Sha384Hash) {
			sig2hash = signRequest.getSha384Hash();
		} else if (digest instanceof Sha3_256Hash) {
			sig2hash = signRequest.getSha3_256Hash();
		} else if (digest instanceof Sha3_384Hash) {
			sig2hash = signRequest.getSha3_384Hash();
		} else if (digest instanceof Sha3_512Hash) {
			sig2hash = signRequest.getSha3_512Hash();
		} else if (digest instanceof RipeMd160Hash) {
			sig2hash = signRequest.getRipeMd160Hash();
		} else if (digest instanceof HashFunction) {
			sig2hash = signRequest.getHashFunctionDigest();
		} else {
			throw new SignException(2006, false, "Unknown hash algorithm found late: " + digest.getAlgorithmId());
		}
		try {
			// An existing SignedData decides inclusion: with certificates the document is
			// included, without them it is not.
			if (null != existingSignedData) {
				if (existingSignedData.hasCertificates()) {
					if (!signRequest.isIncludeDocument()) {
						Log.info("Will include document (like in existing SignedData)");
						signRequest.setIncludeDocument(true);
					}
				} else if (signRequest.isIncludeDocument()) {
					Log.info("Will NOT include document (like in existing SignedData)");
					signRequest.setIncludeDocument(false);
				}
			}
			if (signRequest.isIncludeDocument()) {
				if (null == document && null == existingSignedData) {
					throw new SignException(false, "sign: data null");
				}
			} else if (sig2hash == null) {
				if (null == document && null == documentStream) {
					// without document data the hash given in the request is used
					if (digest instanceof HashFunction) {
						sig2hash = signRequest.getHashFunctionDigest();
					} else if (digest instanceof Sha224Hash) {
						sig2hash = signRequest.getSha224Hash();
					} else if (digest instanceof Sha256Digest) {
						sig2hash = signRequest.getSha256Digest();
					} else if (digest instanceof Sha384Digest) {
						sig2hash = signRequest.getSha384Digest();
					} else if (digest instanceof Sha512Digest) {
						sig2hash = signRequest.getSha512Digest();
					} else if (digest instanceof RipeMd160Hash) {
						sig2hash = signRequest.getRipeMd160Hash();
					}
					if (null == sig2hash) {
						throw new SignException(320, false,
							"no signed content in old sig and no tbsData or hash");
					}
				} else {
					digest.reset();
					if (null != document) {
						digest.update(document);
					} else {
						if (!(documentStream instanceof FileInputStream)) {
							throw new SignException(false, "document stream for SignaturRecord must be a FileInputStream");
						}
						final FileInputStream fileInput = (FileInputStream)documentStream;
						final FileChannel fileChannel = fileInput.getChannel();
						if (fileChannel != null) {
							fileChannel.position(0);
						}
						digest.update(StreamUtil.readFully(documentStream));
					}
					sig2hash = digest.digest();
				}
			}
			if (null == existingSignedData) {
				if (signRequest.isIncludeDocument()) {
					existingSignedData = new SignedDataAts(document, null);
				} else {
					existingSignedData = new SignedDataAts((byte[])null, null);
				}
			} else if (existingSignedData.hasCertificates()) {
				if (null != document) {
					if (!Arrays.equals(existingSignedData.getSignedDataBytes(), document)) {
						throw new SignException(false, "Existing SignedData contains different data.");
					}
				} else {
					signRequest.setDocumentBytes(existingSignedData.getSignedDataBytes());
				}
			} else {
				// A detached SignedData holds a hash. It must equal sig2hash, or else the
				// document's hash under the old signer's algorithm.
				final byte[] origHash = existingSignedData.getEncapsulatedContent(0);
				if (!Arrays.equals(origHash, sig2hash)) {
					final SignerInfoBlock oldSigner = existingSignedData.getEntry(0);
					final Digest oldSignerDigest = null == oldSigner ? null : oldSigner.getDigest();
					final byte[] oldDocumentHash = null == oldSignerDigest ? null : DigestUtil
						.computeDigest(oldSignerDigest, document, new DataStream(documentStream));
					if (null == oldDocumentHash || !Arrays.equals(origHash, oldDocumentHash)) {
						throw new SignException(false, "Existing SignedData contains different digest.");
					}
				}
			}
			CertificateHolder decryptCert = null;
			// The decryption certificate is optional. A failure to get it is only logged.
			if (this.pkcs7SmimeCap) {
				try {
					decryptCert = this.getDecryptCertificate();
				} catch (Exception e) {
					Log.info("Cannot get decrypt cert: " + e);
				}
			}
			newSigner = existingSignedData.createSignerInfoFull(true, sig2hash, digest, usePss, signer, signRequest.isIncludeSignerCertificate(),
				embedded ? null : signingTime, attrs, signerDn, this.pkcs7SmimeCap, decryptCert, signRequest.getPolicyId(), signRequest.getPolicyUri());
			byte[] sig1Signed = newSigner.getSignatureValue();
			if (signRequest.isIncludeSignerCertificate() && null != chains) {
				for (CertificateHolder chain : chains) {
					existingSignedData.addCertificate(chain, 0);
				}
			}
			// Both forms are kept: the plain hash, and the hash with the algorithm OID added.
			final byte[] sig1SignedOid = RsaPkcs1Verifier.addOid(sig1Signed, digest);
			signRequestHash.setContentHash(sig2hash);
			signRequestHash.setHash(sig1Signed);
			signRequestHash.setOidHash(sig1SignedOid);
			signRequestHash.setSignedDataBlock(existingSignedData);
			signRequestHash.setSignerInfo(newSigner);
		} catch (IOException ioe) {
			Log.error(ioe);
			throw new SignException(false, "Cannot sign with " + (this.softCert ? "key from soft cert sign unit \"" : "smart card in card reader \"")
				+ this.label + "\", because of an IO error: " + ioe.getMessage());
		} catch (ParseException pe) {
			Log.error(pe);
			throw new SignException(false, "Cannot sign with " + (this.softCert ? "key from soft cert sign unit \"" : "smart card in card reader \"")
				+ this.label + "\", because of a parsing error: " + pe.getMessage());
		}
	}

	/**
	 * Signs the prepared hashes of all sign requests with the card.
	 * @param signRequests
	 * @param pin 
	 * @param singleClearance if true, no PIN is requested for the signatures.
	 * @param certSelection the chosen BNotK remote signature certificate
	 */
	protected void signAll (SignRequest[] signRequests, final SignProgressListener signProgressListener, final String pin, boolean singleClearance,
		final CertSelection certSelection)
		throws SignException {
		// BNotK signs the whole batch remotely in one call, so all requests must use the same hash
		// algorithm.
		if (this.card instanceof BNotKCard) {
			Digest prevSigDigest = null;
			for (final SignRequest signRequest : signRequests) {
				final Digest sigDigest = signRequest.getDigestAlgorithm();
				if (null != prevSigDigest) {
					if (!prevSigDigest.getAlgorithmId().equals(sigDigest.getAlgorithmId())) {
						throw new SignException(false, "Cannot sign with the batch of given documents at the "
							+ "BNotK remote signature service since the hash values are not equal for all "
							+ "documents (" + sigDigest.getAlgorithmId() + "!=" + prevSigDigest.getAlgorithmId() + ".");
					}
				}
				prevSigDigest = sigDigest;
			}
			((BNotKCard)this.card).signBatch(signRequests, certSelection, prevSigDigest, this.getRandom());
			return;
		}
		for (int i = 0; i < signRequests.length; i++) {
			final SignRequest signRequest = signRequests[i];
			final boolean pinVerifiable = this.card instanceof PinVerifiableCard;
			boolean needPinNow;
			// singleClearance never asks for a PIN. Cards that cannot keep a verified PIN ask for
			// every request. Without a time or count limit, only the first request asks.
			if (singleClearance) {
				needPinNow = false;
			} else {
				if (!pinVerifiable) {
					needPinNow = true;
				} else if (0 < this.clearanceMinutes || 0 < this.maxSignatures) {
					boolean clearanceExpired = false;
					if (0 < this.clearanceMinutes) {
						final long minutesNeeded = this.clearanceMinutes;
						final long millisNeeded = minutesNeeded * 60 * 1000;
						// Positive once more than clearanceMinutes have passed since the last PIN
						// signature: 15 minutes is 900000 ms. lastSignTime is 0 before the first
						// PIN signature, so the first request needs a PIN.
						final long elapsedMillis = System.currentTimeMillis() - (this.lastSignTime + millisNeeded);
						clearanceExpired |= elapsedMillis > 0;
					}
					needPinNow = clearanceExpired | !this.isWithinSignatureLimit();
				} else {
					needPinNow = 0 == i;
				}
				if (null != signProgressListener) {
					if (needPinNow) {
						signProgressListener.onPinRequired(true);
					}
					signProgressListener.onProgress(i + 1);
				}
			}
			final List hashes = signRequest.getHashes();
			Objects.requireNonNull(hashes, "hash list to sign is null");
			int nBundles = 1;
			for (Object o : hashes) {
				final SignRequestHash sigHash = (SignRequestHash)o;
				Log.debug("Creating signature " + nBundles++ + " for this document.");
				this.signHash(signRequest, sigHash, pin, needPinNow);
				// A PinVerifiableCard keeps the PIN for the remaining hashes, e.g. TIFF pages.
				// Other cards ask for each hash.
				if (needPinNow && pinVerifiable) {
					needPinNow = false;
				}
			}
		}
	}

	/**
	 * @param request
	 * @param sigHash 
	 * @param pin 
	 * @param signNow 
	 * @throws SignException
	 */
	protected void signHash (final SignRequest request, final SignRequestHash sigHash, final String pin, final boolean signNow)
		throws SignException {
		try {
			final byte[] signature = this.signData(sigHash.getHash(), sigHash.getOidHash(), request.getDigestAlgorithm(), request.isPssUsed(), false, pin,
				signNow);
			sigHash.setSignedBytes(signature);
		} catch (SignException se) {
			Log.error(se);
			// Past the signature count this call has locked the card itself: that request fails for good.
			throw new SignException(se.getErrorCode(), se.isRetryable() && this.isWithinSignatureLimit(), "Cannot sign with "
				+ (this.softCert ? "key from soft cert sign unit \"" : "smart card in card reader \"") + this.label + "\": " + se.getMessage());
		} catch (Exception e) {
			Log.error(e);
			throw new SignException(false, "Cannot sign with " + (this.softCert ? "key from soft cert sign unit \"" : "smart card in card reader \"")
				+ this.label + "\": " + e.getMessage());
		}
	}

	/**
	 * Prepares the XML signature of the given sign request and stores the hash to be signed in it.
	 * @param signRequest
	 * @throws SignException 
	 */
	private static void signXml (
		final SignRequest signRequest,
		byte[] document,
		final Digest digest,
		final boolean usePss,
		final CertificateHolder signingCert,
		final Date signingTime,
		final CrlRevocationSource[] attrCerts)
		throws SignException {
		final boolean enveloping = signRequest.isEnveloping();
		final boolean enveloped = signRequest.isEnveloped();
		final Integer insertIndex = signRequest.getInsertIndex();
		final String signatureId = signRequest.getSignatureId();
		final String referenceUri = signRequest.getReferenceUri();
		final XmlTransforms.XmlTransformType transformOptions = signRequest.getTransformOptions();
		final XPathTransformFilter[] xaFilters = signRequest.getXmlFilters();
		// RIPEMD-160 is rejected before any parsing.
		if (digest instanceof RipeMd160Hash) {
			throw new SignException(false, "XML-DSig with RIPEMD-160 no longer supported.");
		}
		final XmlElement xmlDocument;
		try {
			xmlDocument = XmlParser.parse(document);
		} catch (Exception e) {
			Log.error(e);
			throw new SignException(false, "Could not parse XML document to be signed: " + e.getMessage());
		}
		final String xmlParentPath = signRequest.getXmlParentPath();
		final XmlElement xmlParentNode;
		if (null == xmlParentPath) {
			xmlParentNode = xmlDocument;
		} else {
			try {
				xmlParentNode = XPathCompiler.select(xmlDocument, xmlParentPath);
			} catch (Exception e) {
				Log.error(e);
				throw new SignException(false, "The XPath of the parent of the sig node \"" + xmlParentPath + "\" could not be evaluated: "
					+ e.getMessage());
			}
			// A parent path must select an element, or signing stops.
			if (null == xmlParentNode) {
				throw new SignException(false, "The XPath of the parent of the sig node \"" + xmlParentPath
					+ "\" did not select any element node.");
			}
		}
		String prefix = signRequest.getXmlPrefix();
		if (prefix == null) {
			prefix = "dsig";
		}
		try {
			// EC parameters on the certificate select "ecdsa". A missing certificate selects
			// "rsa".
			final String keyOid = null == signingCert || null == signingCert.getEcParameters() ? "rsa" : "ecdsa";
			final String xmlReferenceUri = referenceUri == null ? "" : referenceUri;
			final String referenceId = XmlSignature.createReferenceId("ref-id", signingTime);
			final String referenceType = "";
			final XmlSignature builder = new XmlSignature(prefix, signatureId, referenceId, new DefaultDigester(digest.getAlgorithmId()), true, keyOid,
				signingTime, null, false, !enveloping);
			xmlParentNode.insertChild(insertIndex, builder.getSignatureElement());

			builder.addReference(xmlReferenceUri, referenceId, referenceType, new DefaultDigester(digest.getAlgorithmId()), transformOptions, xaFilters);
			final byte[][] encodedAttrCerts = new byte[attrCerts.length][];
			for (int i = 0; i < attrCerts.length; i++) {
				if (attrCerts[i] != null) {
					encodedAttrCerts[i] = attrCerts[i].getEncoded();
				}
			}
			builder.addObjects(encodedAttrCerts, enveloped);
			final byte[] hash = builder.getHashToSign(true);
			byte[] oidHash = null;
			try {
				oidHash = RsaPkcs1Verifier.addOid(hash, digest);
			} catch (Exception e) {
				throw new SignException(false, "Could not add OID to XML hash: " + e);
			}
			final ArrayList hashes = new ArrayList();
			signRequest.setHashes(hashes);
			// XAdES keeps one hash entry without a content hash. completeSignature skips
			// verifySignatures for format 4.
			final SignRequestHash signRequestHash = new SignRequestHash();
			hashes.add(signRequestHash);
			signRequestHash.setHash(hash);
			signRequestHash.setOidHash(oidHash);
			signRequest.setXmlDocument(xmlDocument);
			signRequest.setXmlBuilder(builder);
		} catch (ParseException e) {
			Log.error(e);
			throw new SignException(false, "Could not sign XML document: " + e.getMessage());
		}
	}

	/**
	 * Returns whether the connected card uses secure PIN entry.
	 * @throws SignException if no card is connected.
	 */
	public boolean usesSecurePinEntry ()
		throws WorkflowException, SignException {
		if (null == this.card) {
			this.throwNoCard(Messages.getText(13000040));
		}
		boolean result = this.card.usesSecurePinEntry();
		return result;
	}

	/**
	 * Verifies the PIN of a PinVerifiableCard and resets the signature clearance.
	 * @throws CardStatusException
	 * @throws WorkflowException
	 * @throws SignException 
	 */
	protected void prepareForSigning ()
		throws WorkflowException, CardStatusException, SignException {
		if (null == this.card) {
			this.throwNoCard(Messages.getText(13000012));
		}
		if (this.card instanceof PinVerifiableCard) {
			// A soft key skips the card check but still counts as verified. Other cards get FALSE,
			// which isReadyToSign and setClearedToSign still accept.
			if (this.card instanceof SoftSignerUnit) {
				// nothing to do
			} else {
				Log.info(Messages.getText(13000085, this.toString()));
				((PinVerifiableCard)this.card).verifyPinWithCallback(null);
				Log.info(Messages.getText(13000083) + this);
			}
			this.pinVerified = Boolean.TRUE;
		} else {
			this.pinVerified = Boolean.FALSE;
		}
		// Every new PIN entry resets the clearance flag and restores the full count.
		this.clearedToSign = false;
		this.remainingSignatures = this.maxSignatures;
	}

	/**
	 * Verifies the given PIN with the card; for cards that are not PinVerifiableCard the PIN is also stored for later signatures.
	 * @param pinBytes the PIN.
	 * @throws WorkflowException 
	 * @throws CardStatusException 
	 * @throws SignException 
	 */
	protected void storePin (final byte[] pinBytes)
		throws WorkflowException, CardStatusException, SignException {
		if (null == this.card) {
			this.throwNoCard(Messages.getText(13000012));
		}
		if (this.card instanceof SoftSignerUnit) {
			// nothing to do
		} else {
			Log.info("The stored PIN will be given to the smart card for verification.");
			this.card.verifyPin(pinBytes);
			Log.info(Messages.getText(13000083) + this);
		}
		this.pinVerified = Boolean.TRUE;
		// Only cards that cannot keep a verified PIN store it. SignThread passes it with each
		// signature.
		if (!(this.card instanceof PinVerifiableCard)) {
			this.storedPin = new String(pinBytes, StandardCharsets.UTF_8);
		}
		this.clearedToSign = false;
		this.remainingSignatures = this.maxSignatures;
	}

	/**
	 * Resets the PIN state of the card and restarts the signature clearance thread if threaded.
	 * @throws WorkflowException 
	 * @throws CardStatusException 
	 */
	protected void lockCard ()
		throws WorkflowException, CardStatusException {
		// PIN state and clearance are reset first. For a PinVerifiableCard a new clearance thread
		// starts if none is running.
		this.pinVerified = null;
		this.clearedToSign = false;
		if (null != this.card && this.card instanceof PinVerifiableCard) {
			((PinVerifiableCard)this.card).resetSession();
			if (this.threaded && null == this.clearanceThread) {
				final int minuteLimitObtained;
				if (!(this.card instanceof PinVerifiableCard) || this.card instanceof SoftSignerUnit) {
					minuteLimitObtained = Integer.MAX_VALUE;
				} else {
					minuteLimitObtained = this.clearanceMinutes;
				}
				try {
					int clearanceTime = this.computeClearanceMinutes(minuteLimitObtained);
					this.clearanceThread = new ClearanceThread(this, clearanceTime, this.earliestExpiry, this.keepClearance, this.getOptions());
					this.clearanceThread.start();
				} catch (Exception se) {
					Log.error(se);
					Log.error("Cannot get signature clearance for " + this + ": " + se);
					this.clearanceThread = null;
				}
			}
		}
	}

	/**
	 * Clears the sign unit to sign, if the PIN has been verified.
	 */
	public void setClearedToSign () {
		// pinVerified may be TRUE or FALSE. Only null refuses.
		if (null != this.pinVerified) {
			this.clearedToSign = true;
			Log.notice("Setting the sign unit cleared to sign.");
		} else {
			Log.notice("Cannot set the sign unit cleared to sign, since the PIN has not been verified yet.");
		}
	}

	/**
	 * Verifies the decryption or authentication PIN of the card using the given dialog.
	 * @param dialog
	 * @throws WorkflowException 
	 * @throws CardStatusException 
	 * @throws SignException 
	 */
	protected void applyPinCallback (PinDialog dialog)
		throws WorkflowException, CardStatusException, SignException {
		if (null == this.card) {
			this.throwNoCard(Messages.getText(13000038));
		}
		if (this.card instanceof AuthPinCard) {
			final AuthPinCard authCard = (AuthPinCard)this.card;
			authCard.verifyDecryptPinWithCallback(dialog);
		} else if (this.card instanceof AuthPinSupportCard) {
			final AuthPinSupportCard authSupportCard = (AuthPinSupportCard)this.card;
			authSupportCard.verifyPinCallback(dialog);
		}
	}

	/**
	 * Returns whether the connected card has an authentication or decryption PIN.
	 * @return whether the connected card has an authentication or decryption PIN.
	 */
	protected boolean usesCallbackPin () {
		return this.card instanceof AuthPinCard || this.card instanceof AuthPinSupportCard;
	}

	/**
	 * Verifies the authentication or decryption PIN of the card.
	 * @param isAuthKey true for the authentication PIN, false for the decryption PIN.
	 * @param pin the PIN, or null to ask the user.
	 * @param pinAlreadyCheckedBefore true, if the PIN shall be verified even if it was already entered.
	 * @throws SignException
	 */
	public void verifyAuthOrDecryptPin (final boolean isAuthKey, String pin, boolean pinAlreadyCheckedBefore)
		throws SignException {
		if (null == this.card) {
			this.throwNoCard(Messages.getText(13000038));
		}
		if (null == this.dialogFactory) {
			throw new SignException(false, "verifyAuthOrDecryptPIN() can only be called on a client with GUI");
		}
		// The card must be an AuthPinSupportCard, and for the decryption PIN also an AuthPinCard.
		final AuthPinSupportCard authPinSupportCard = (AuthPinSupportCard)this.card;
		final boolean pinpadUsable = this.pinpadUsable;
		final boolean alredyVerified;
		boolean usePinpad;
		final String pinLabel;
		final int minPinLength;
		final int maxPinLength;
		if (isAuthKey) {
			alredyVerified = authPinSupportCard.isPinVerified();
			try {
				usePinpad = pinpadUsable & this.card.usesSecurePinEntry();
			} catch (WorkflowException we) {
				Log.error(we);
				Log.warn("Could not query the availability of secure authentication PIN entry: " + we.getMessage());
				usePinpad = false;
			}
			pinLabel = authPinSupportCard.getUtilityPinName();
			minPinLength = authPinSupportCard.getPinMinLength();
			maxPinLength = authPinSupportCard.getPinMaxLength();
		} else {
			final AuthPinCard authPinCard = (AuthPinCard)this.card;
			alredyVerified = authPinCard.isDecryptPinEntered();
			usePinpad = pinpadUsable & authPinCard.usesSecureDecryptPinEntry();
			pinLabel = authPinCard.getDecryptionPinName();
			minPinLength = authPinCard.getDecryptPinMinLength();
			maxPinLength = authPinCard.getDecryptPinMaxLength();
		}

		// Verifies only when the PIN was not yet entered or when a new check is forced.
		if (!alredyVerified || pinAlreadyCheckedBefore) {
			PinDialog dialog = null;
			try {
				// Uses the PIN pad only when no PIN was given. The dialog runs while a
				// PinAuthThread verifies.
				if (usePinpad && null == pin) {
					dialog = this.createPinDialog(pinLabel, isAuthKey ? 2 : 3, true);
					final PinAuthThread threadedAuthenticationOrDecryption = new PinAuthThread(authPinSupportCard, isAuthKey, dialog);
					threadedAuthenticationOrDecryption.start();
					dialog.show();
					threadedAuthenticationOrDecryption.getResult();
				} else {
					if (null == pin) {
						pin = this.askPin(pinLabel, minPinLength, maxPinLength);
					}
					final byte[] readPin = pin.getBytes(StandardCharsets.ISO_8859_1);
					if (isAuthKey) {
						authPinSupportCard.verifyPin(readPin);
					} else {
						((AuthPinCard)authPinSupportCard).verifyDecryptPin(readPin);
					}
				}
			} catch (WorkflowException wfe) {
				switch (wfe.getErrorCode()) {
					case 9 : {
						final String title = Messages.getText(93130020);
						this.dialogFactory.create(title, title).setVisible(true);
						throw new SignException(true, wfe.getMessage());
					}
					case 603 : {
						Log.error(wfe);
						final String title = Messages.getText(12000001) ;
						String message = this.falsePinWarning;
						// The retry count is appended when the card reports it, e.g. 2 retries
						// left.
						final Integer retriesLeft = wfe.getRetryCount();
						if (null != retriesLeft) {
							message = message + Messages.getText(12000002) + retriesLeft + Messages.getText(12000003);
						} else {
							message = message + Messages.getText(12000010);
						}
						this.dialogFactory.create(title, message).setVisible(true);
						throw new SignException(wfe.getErrorCode(), true, wfe.getMessage());
					}
					default : {
						final String title = Messages.getText(12000005);
						this.dialogFactory.create(title, title + wfe.getMessage()).setVisible(true);
						throw new SignException(true, wfe.getMessage());
					}
				}
			} catch (CardStatusException cse) {
				Log.error(cse, cse.getMessage());
				switch (cse.getStatusWord()) {
					// These status words map to codes 617 and 616. Every other word keeps no code.
					case 0x6400 : {
						this.dialogFactory.create(Messages.getText(91000067), cse.getDescription()).setVisible(true);
						throw new SignException(617, true, cse.getDescription());
					}
					case 0x6401 : {
						this.dialogFactory.create(Messages.getText(91000067), cse.getDescription()).setVisible(true);
						throw new SignException(616, true, cse.getDescription());
					}
					case 0x6983 : {
						this.dialogFactory.create(Messages.getText(91000067), Messages.getText(12000006)).setVisible(true);
						throw new SignException(true, cse.getDescription());
					}
					default : {
						this.dialogFactory.create(Messages.getText(91000067), Messages.getText(12000005) + cse.getDescription()).setVisible(true);
						throw new SignException(true, cse.getDescription());
					}
				}
			} finally {
				// Disposed here as well, because the dialog stays open if the PIN thread was never
				// started.
				if (null != dialog) {
					dialog.dispose();
				}
			}
		}
	}

	/**
	 * Signs the given hash with the authentication key.
	 * @param signedHash 
	 * @param force if true, the authentication PIN is verified even if it was already entered.
	 * @throws SignException 
	 */
	public byte[] signAuth (final byte[] signedHash, final boolean force)
		throws SignException {
		if (null == this.card) {
			this.throwNoCard(Messages.getText(13000089));
		}
		try {
			// A non-threaded unit verifies the authentication PIN first. Code 603 is kept and
			// anything else becomes 614.
			if (!this.threaded) {
				if (this.card instanceof AuthPinSupportCard) {
					this.verifyAuthOrDecryptPin(true, null, force);
				}
			}
			return this.card.signRawWithAuthKey(signedHash);
		} catch (Exception e) {
			boolean wrongPIN = false;
			if (e instanceof WorkflowException) {
				wrongPIN = ((WorkflowException)e).getErrorCode() == 603;
			}
			Log.error(e, "signAuth");
			throw new SignException(wrongPIN ? 603 : 614, true, Messages.getText(13000090,
				this.toString()) + e);
		}
	}

	/**
	 * Signs for TLS client authentication; only supported with soft keys.
	 * @param data the data to be signed.
	 * @param md5Sha1Data further data for the signature.
	 * @param digest the hash algorithm.
	 * @param usePss whether RSASSA-PSS padding is to be used.
	 * @param forceAuth not used.
	 */
	@Override
	public byte[] signWithAuthKey (final byte[] data, final byte[] md5Sha1Data, final Digest digest, final boolean usePss, final boolean forceAuth)
		throws WorkflowException, SignException {
		if (null == this.card) {
			this.throwNoCard(Messages.getText(13000089));
		}
		if (!(this.card instanceof SoftSignerUnit)) {
			throw new SignException(606, false, "SignUnit.signWithAuthKey() for TLS client authentication "
				+ "is only supported with softkeys for the time being.");
		}
		final SoftSignerUnit softSignerUnit = (SoftSignerUnit)this.card;
		return softSignerUnit.sign(data, md5Sha1Data, digest, usePss);
	}

	/** Decrypts the given data with the decrypt key; retries after a wrong PIN.
	 * @param encryptedData encrypted data
	 * @param forceAuth if true, the PIN is verified even if it was already entered (only if not threaded).
	 */
	public byte[] decryptData (final byte[] encryptedData, final boolean forceAuth)
		throws SignException {
		if (null == this.card) {
			this.throwNoCard(Messages.getText(13000024));
		}
		byte[] decryptedData = null;
		boolean done;
		// Repeats after code 603 or status word 0x6982. Any other failure ends the loop with an
		// exception.
		do {
			done = true;
			try {
				if (!this.threaded) {
					if (this.card instanceof AuthPinSupportCard) {
						// Cards without a separate decryption PIN use the authentication PIN.
						this.verifyAuthOrDecryptPin(!(this.card instanceof AuthPinCard), null, forceAuth);
					}
				}
				decryptedData = this.card.decryptRaw(encryptedData);
			} catch (SignException e) {
				Log.error("Cannot decrypt with sign unit " + this + ": " + e.getMessage());
				Log.error(e, "decrypt");
				if (e.getErrorCode() == 603) {
					done = false;
				} else {
					throw e;
				}
			} catch (CardStatusException cse) {
				Log.error("Cannot decrypt with sign unit " + this + ": " + cse.getMessage());
				Log.error(cse);
				if (0x6982 == cse.getStatusWord() && !this.threaded) {
					done = false;
				} else {
					throw new SignException(614, true, Messages.getText(13000036, this.toString()) + cse.getMessage());
				}
			} catch (Exception e) {
				Log.error(e, "decrypt");
				throw new SignException(614, true, Messages.getText(13000036, this.toString()) + e.getMessage());
			}
		} while (!done);
		return decryptedData;
	}

	/**
	 * Asks the user for a PIN.
	 * @param prompt 
	 * @param minPinLength 
	 * @param maxPinLength 
	 * @return String the entered PIN.
	 * @throws SignException if the PIN dialog is canceled.
	 */
	private final String askPin (final String prompt, final int minPinLength, final int maxPinLength)
		throws SignException {
		if (null == this.dialogFactory) {
			throw new SignException(false, "verifyAuthOrDecryptPIN() can only be called on a client with GUI");
		}
		if (null == this.card) {
			this.throwNoCard(Messages.getText(13000012));
		}
		final PinDialog dialog = this.dialogFactory.create(this.getSigningCertificate(), Integer.valueOf(minPinLength), Integer.valueOf(maxPinLength), prompt,
			true, false, true);
		dialog.show();
		try {
			final String pin = dialog.getPin();
			return pin;
		} catch (WorkflowException e) {
			throw new SignException(true, e.getMessage());
		}
	}

	/**
	 * Creates a PIN dialog.
	 * @param dialogTitle
	 * @param mode 1 signature PIN, 2 authentication PIN, 3 decryption PIN
	 * @param disableCancel
	 * @return the dialog, or null without GUI.
	 */
	private final PinDialog createPinDialog (final String dialogTitle, final int mode, final boolean disableCancel)
		throws SignException {
		PinDialog dialog;
		// Returns null without a GUI. Mode 1 requires a signing certificate, or throwNoCard
		// throws.
		if (null == this.dialogFactory) {
			Log.warn("No PIN dialog can be displayed. It could only be displayed on a client with GUI");
			dialog = null;
		} else {
			if (null == this.card) {
				this.throwNoCard(Messages.getText(13000012));
			}
			final int minPinLength;
			final int maxPinLength;
			// PIN lengths come from the PIN the mode asks for, and otherwise from the card's
			// signature PIN.
			if (mode == 3 && this.card instanceof AuthPinCard) {
				final AuthPinCard authPinCard = (AuthPinCard)this.card;
				minPinLength = authPinCard.getDecryptPinMinLength();
				maxPinLength = authPinCard.getDecryptPinMaxLength();
			} else if ((mode == 2 || mode == 3) && this.card instanceof AuthPinSupportCard) {
				final AuthPinSupportCard supportCard = (AuthPinSupportCard)this.card;
				minPinLength = supportCard.getPinMinLength();
				maxPinLength = supportCard.getPinMaxLength();
			} else {
				minPinLength = this.card.getPinMinLength();
				maxPinLength = this.card.getPinMaxLength();
			}
			CertificateHolder cert;
			if (mode == 2) {
				cert = this.getAuthCertificate();
			} else if (mode == 3) {
				cert = this.getDecryptCertificate();
			} else {
				cert = this.getSigningCertificate();
			}
			dialog = this.dialogFactory.create(cert, Integer.valueOf(minPinLength), Integer.valueOf(maxPinLength), dialogTitle, true, true, disableCancel);
		}
		return dialog;
	}

	/**
	 * Stops the signature thread and the clearance, disconnects the card and closes the card session.
	 */
	public void close ()
		throws SignException {
		// The sign thread is stopped before the state it reads is cleared.
		if (null != this.signThread) {
			this.signThread.terminate();
			this.signThread = null;
		}
		this.pinVerified = null;
		this.clearedToSign = false;
		this.signingCert = null;
		this.authCert = null;
		this.decryptCert = null;
		this.attributeCerts = null;
		if (null != this.clearanceCallback) {
			this.clearanceCallback.release();
			this.clearanceCallback = null;
		}
		if (null != this.clearanceThread) {
			this.clearanceThread.cancel();
			this.clearanceThread = null;
		}
		SignException closeFailure = null;
		if (null != this.card) {
			try {
				this.card.disconnect();
			} catch (WorkflowException wfe) {
				closeFailure = new SignException(wfe.getErrorCode(), true, "Close of " + this + " failed: " + wfe.getMessage());
			}
			this.card = null;
		}
		if (null != this.cardSession) {
			this.cardSession.close();
			this.cardSession = null;
		}
		if (null != closeFailure) {
			throw closeFailure;
		}
	}

	public void interrupt () {
		if (null != this.cardSession) {
			this.cardSession.interrupt();
		}
	}

	/**
	 * The id of this sign unit.
	 * @return the id
	 */
	public long getId () {
		return this.id;
	}

	/**
	 * The second id of this sign unit.
	 * @return the second id
	 */
	public long getSecondaryId () {
		return this.tokenId;
	}

	/**
	 * Sets the label of the soft cert signature unit.
	 * @param newLabel other label to be set.
	 */
	protected void setLabel (String newLabel) {
		Log.debug("Changing the label of the soft cert signature unit with ID " + this.id + " to: \"" + newLabel + "\".");
		this.label = newLabel;
	}

	@Override
	public String toString () {
		String result = this.softCert ? "soft cert sign unit \"" : "card reader \"";
		result += this.label + "\" (ID=" + this.id + ")";
		return result;
	}

	/**
	 * Returns whether signature creation is within the limits; always true here.
	 * @return true.
	 */
	public boolean checkLimits (
		Long personId,
		Long orgUnitId,
		Long signedDataId,
		Boolean realTime,
		boolean needDataSign) {
		return true;
	}

	/**
	 * Estimates the size of the signature to be created.
	 * @param signingCert 
	 * @param chain 
	 * @param attrCerts 
	 * @param estimatedSize 
	 * @return the estimated size of the signature to be created.
	 */
	public int estimateSize (final CertificateHolder signingCert, final CertificateHolder[] chain, final CrlRevocationSource[] attrCerts,
		Long estimatedSize)
		throws WorkflowException {
		// 10000 plus the certificate sizes, with 6000 assumed when there is no certificate. A
		// 1500-byte certificate, two 1200-byte chain certificates and an 800-byte attribute
		// certificate give 14700.
		int signatureSize = 10000 + (signingCert == null ? 6000 : signingCert.getEncoded().length);
		if (null != chain) {
			for (CertificateHolder chainCert : chain) {
				signatureSize += chainCert.getEncoded().length;
			}
		}
		if (null != attrCerts) {
			for (CrlRevocationSource ac : attrCerts) {
				if (null != ac) {
					signatureSize += ac.getEncoded().length;
				}
			}
		}
		// A larger requested size takes precedence over the estimate.
		if (null != estimatedSize && estimatedSize.longValue() > signatureSize) {
			signatureSize = estimatedSize.intValue();
		}
		return signatureSize;
	}

	@Override
	public boolean isReady () {
		// Without a status source the unit is neither ready nor failed.
		return null != this.providerStatusSource && this.providerStatusSource.isReady();
	}

	@Override
	public boolean isFailed () {
		return null != this.providerStatusSource && this.providerStatusSource.isFailed();
	}

	/**
	 * @param cutoffDate
	 */
	public void setCutoffDate (Date cutoffDate) {
		this.cutoffDate = cutoffDate;
	}

	/**
	 * Returns whether the signature unit is in batch mode.
	 */
	public boolean isBatchMode () {
		return this.batchMode;
	}

	/**
	 * Returns true, if this sign unit is a thin client.
	 * @return false.
	 */
	public boolean isRemote () {
		return false;
	}

	/**
 	 * @return the client credentials
	 */
	public ClientCredentials getClientCredentials () {
		return this.clientCredentials;
	}

	/** Active signature thread. */
	private SignThread signThread;

	/** Whether the user cancelled the signature process. */
	private boolean cancelled;
	private boolean canceledByOther;

	/** Configuration; also sends the notifications. */
	private SignConfig config;

	/** ID of this sign unit. */
	private long id;

	/** Secondary ID of this sign unit. */
	private long tokenId;

	/**
	 * Consecutive retryable sign failures. Reset on success and by initCardReader.
	 */
	private int failureCount;

	private boolean pkcs7SmimeCap;

	/** Label of the card reader or soft cert sign unit. */
	private String label;

	boolean signaturesEnabled;

	/** Signature thread's request queue. */
	private volatile LinkedList<QueuedRequest> requestQueue = new LinkedList<>();

	boolean batchMode;

	boolean pinCached;

	/** The signing certificate from the smart card. */
	private CertificateHolder signingCert;

	/** The authentication certificate from the smart card. */
	private CertificateHolder authCert;

	/** The decryption certificate from the smart card. */
	private CertificateHolder decryptCert;

	/** Attribute certificates read from the card. */
	private CrlRevocationSource[] attributeCerts;

	/** The earliest expiry date of the certificates read from the card. */
	private Date earliestExpiry;

	private Date cutoffDate;

	private CardSession cardSession;

	/** Connected card, or <code>null</code> if no card is connected. */
	private CardChannel card;

	/** Whether the PIN was verified; null if not verified. */
	private Boolean pinVerified;

	/** Whether after PIN entry, a signature clearance was obtained. */
	private boolean clearedToSign;

	/** Whether the sign unit is a soft cert sign unit. */
	boolean softCert;

	private boolean readCertificates;

	/** Creates PIN and message dialogs; null without GUI. */
	private DialogFactory dialogFactory;

	private StorageOptions storageOptions;

	private MessageListener messageListener;

	/** PIN stored for cards that are not PinVerifiableCard. */
	private String storedPin;

	private boolean keepClearance;

	/** Time of the last signature with PIN. */
	private long lastSignTime;

	/** Minutes of the signature clearance. */
	private int clearanceMinutes;

	/** remaining signatures before signature clearance is obtained again. */
	private int remainingSignatures;

	/** the maximum signature count, before signature clearance is obtained again. */
	private int maxSignatures;

	/** callback released when the signature clearance ends. */
	private ClearanceCallback clearanceCallback;

	/** signature time limit thread. */
	private ClearanceThread clearanceThread;

	private boolean threaded;

	private boolean waitForClearance;

	/**
	 * Name of the smart card reader to use.
	 */
	private String readerName;

	private CardReaderFactory readerFactory;

	private boolean secureSession;

	private ReaderOptions readerOptions;

	private byte[] storedBytes;

	/**
	 * Whether to create the random generator when a card is inserted.
	 */
	private boolean initRandom;

	private Random random;

	/**
	 * Whether secure PIN entry may be used.
	 */
	private boolean pinpadUsable;

	private String falsePinWarning;

	private PinListener pinListener;

	/**
	 * The selected BNotK remote signature certificate. 
	 */
	private CertSelection selectedCert;

	protected ClientCredentials clientCredentials;

	private HashTreeArchive hashTreeArchive;
	private SignListener[] listeners;

	/**
	 * Receives the certificates read from an inserted card.
	 */
	private SmartCardInsertionCertListener certListener;

	protected ProviderStatusSource providerStatusSource;

	private PinCallback pinCallback;

	/**
	 * Signs with a PIN dialog in a separate thread; the dialog is disposed when done.
	 */
	class SigningThread
		extends Thread {

		private CardChannel card;
		private byte[] hashValue;
		private byte[] data;
		private Digest digest;
		private boolean usePss;
		private PinDialog dialog;
		private byte[] result;
		private CardStatusException cardStatusError;
		private WorkflowException workflowError;

		public SigningThread (CardChannel card, byte[] hashValue, byte[] data, Digest digest, boolean usePss, PinDialog dialog) {
			setDaemon(true);
			this.card = card;
			this.hashValue = hashValue;
			this.data = data;
			this.digest = digest;
			this.usePss = usePss;
			this.dialog = dialog;
		}

		@Override
		public void run () {
			try {
				this.result = this.card.signWithCallback(this.hashValue, this.data, this.digest, this.usePss, this.dialog);
			} catch (CardStatusException cse) {
				this.cardStatusError = cse;
			} catch (WorkflowException wfe) {
				this.workflowError = wfe;
			} finally {
				// Disposed also on failure. Checked failures are stored and rethrown by
				// getResult().
				this.dialog.dispose();
			}
		}

		public byte[] getResult ()
			throws CardStatusException, WorkflowException {
			if (null != this.cardStatusError) {
				throw this.cardStatusError;
			}
			if (null != this.workflowError) {
				throw this.workflowError;
			}
			return this.result;
		}
	}

	/**
	 * Verifies the authentication or decryption PIN with a PIN dialog in a separate thread; the dialog is disposed when done.
	 */
	class PinAuthThread
		extends Thread {

		AuthPinSupportCard card;
		boolean isAuthKey;
		PinDialog dialog;
		boolean result;
		CardStatusException cardStatusError;
		WorkflowException workflowError;

		public PinAuthThread (AuthPinSupportCard card, boolean isAuthKey, PinDialog dialog) {
			setDaemon(true);
			this.card = card;
			this.isAuthKey = isAuthKey;
			this.dialog = dialog;
		}

		@Override
		public void run () {
			try {
				if (this.isAuthKey) {
					this.result = this.card.verifyPinCallback(this.dialog);
				} else {
					this.result = ((AuthPinCard)this.card).verifyDecryptPinWithCallback(this.dialog);
				}
			} catch (CardStatusException cse) {
				this.cardStatusError = cse;
			} catch (WorkflowException wfe) {
				this.workflowError = wfe;
			} finally {
				// Disposed also on failure. Checked failures are stored and rethrown by
				// getResult().
				this.dialog.dispose();
			}
		}

		public boolean getResult ()
			throws CardStatusException, WorkflowException {
			if (null != this.cardStatusError) {
				throw this.cardStatusError;
			}
			if (null != this.workflowError) {
				throw this.workflowError;
			}
			return this.result;
		}
	}
}
