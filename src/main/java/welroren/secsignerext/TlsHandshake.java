/*
 * Runs either end of a TLS handshake, up to TLS 1.3, as a state machine. processHandshakeMessages
 * splits each incoming buffer into handshake messages, parses them, checks each against the state
 * field and either answers it or advances the state; the private send methods build, record and
 * transmit this side's messages. Handshake messages are written to the handshakeMessages
 * transcript, whose hashes feed signatures, Finished data and the TLS 1.3 key schedule, so the
 * point at which each message is written matters. A client starts with sendClientHello; a server
 * waits for the ClientHello and answers from sendServerHello. Derived keys go to the TlsContext as
 * pending or active cipher suites.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyAgreement;

/**
 * Handles the client and the server side of the TLS handshake procedure (including key
 * exchange and authentication).
 * */

class TlsHandshake {

  /**
   * Source of the randoms, session IDs, ECDH key pairs, fallback premaster secrets and ticket
   * data. The client takes it from the config and the server gets it as a constructor argument.
   */
  private RandomSource random;

  /**
   * Handshake states. Client runs move from HELLO_SENT towards HANDSHAKE_DONE, and server runs
   * start at CHELLO_RECEIVED and end at SESSION_REUSING. The switch in processHandshakeMessages,
   * not the names, defines which message types each state accepts.
   */
  private final static int IDLE            =  0;
  private final static int HELLO_SENT      =  1;
  private final static int HELLO_RECEIVED  =  2;
  private final static int CERT_RECEIVED   =  3;
  private final static int KEY_RECEIVED    =  4;
  private final static int CREQ_RECEIVED   =  5;
  private final static int HELLO_DONE      =  6;
  private final static int CCS_RECEIVED    =  7;
  private final static int HANDSHAKE_DONE  =  8;
  private final static int CHELLO_RECEIVED =  9;
  private final static int CERT_SENT       = 10;
  private final static int CREQ_SENT       = 11;
  private final static int CKEY_RECEIVED   = 12;
  private final static int CVRFY_SENT      = 13;
  private final static int CHANGE_CIPH     = 14;
  private final static int CFINISH_HASH    = 15;
  private final static int SESSION_REUSING = 16;
  private final static int TLS13_HELLO_RETRY_SENT    = 17;
  private final static int TLS13_ENCRYPTION_STARTED  = 18;
  private final static int TLS13_HELLO_RETRY_CVRFY_SENT = 19;
  private final static int TLS13_HELLO_RETRY_HELLO_DONE = 20;

  /**
   * Current handshake state. It is changed only by the constructors, processHandshakeMessages,
   * processChangeCipherSpec, sendClientHello, sendServerHello and sendServerHelloDone.
   */
  private int state = IDLE;

  /**
   * Running transcript of raw handshake messages, each a 4-byte header plus body, in wire order.
   * Hashes over it feed CertificateVerify, Finished and the TLS 1.3 secrets, so the moment a
   * message is written here decides which of those hashes include it.
   */
  private ByteArrayOutputStream handshakeMessages;

  /**
   * Certificate chain sent by the peer. Element 0 is used to check ServerKeyExchange and
   * CertificateVerify signatures and, for RSA key exchange, is passed to the ClientKeyExchange
   * message.
   */
  private CertificateHolder[] peerCertificates;
  /**
   * The ClientHello of this handshake on both sides: the one this client sent, or the one the
   * server received. Its random starts the TLS 1.2 seeds, and processChangeCipherSpec treats null
   * as no handshake under way.
   */
  private ClientHelloMessage clientHello;
  /**
   * Random from the ServerHello. The client checks its last 8 bytes against the downgrade
   * sentinels, and both sides use it in computeKeys and the ServerKeyExchange signature.
   */
  private byte[] serverRandom;
  /**
   * Set by deriveHandshakeSecret from the early secret. The server expands it into the finished
   * key that checks a PSK binder.
   */
  private byte[] resumptionBinderKey;
  private byte[] preMasterSecret;
  /**
   * Master secret: 48 bytes from prf or loaded from a stored session in TLS 1.2 and older, or the
   * TLS 1.3 master secret from which application and resumption secrets are derived.
   */
  private byte[] masterSecret;
  /**
   * TLS 1.3 traffic secrets. The handshake pair keys the handshake records and the Finished
   * messages, and the application pair keys records after the handshake.
   */
  private byte[] clientHandshakeTrafficSecret;
  private byte[] serverHandshakeTrafficSecret;
  private byte[] clientAppTrafficSecret;
  private byte[] serverAppTrafficSecret;
  /**
   * Session ID of this connection. It is chosen or taken from the cache by the server, echoed from
   * the ServerHello on the client, or, on a TLS 1.3 server, the client's legacy session ID or an
   * empty array.
   */
  private byte[] sessionId;
  /**
   * Client-side legacy_session_id put into the ClientHello: 32 random bytes, or the stored ID when
   * a TLS 1.2 session is offered for resumption. The ServerHello echo is compared with it.
   */
  private byte[] legacySessionId;
  /**
   * Counter turned into each NewSessionTicket nonce, so the tickets of one handshake get nonces
   * built from 0, 1, 2 and so on. resetState sets it back to 0.
   */
  private long ticketNonceCounter;
  /**
   * Certificates stored with the session that the client offers for resumption. They are installed
   * as the peer certificates only if the server echoes the session ID.
   */
  private CertificateHolder[] resumptionCertificates;
  /**
   * True once a cached session or a TLS 1.3 ticket has been accepted. It skips certificate and key
   * exchange messages, and in TLS 1.2 and older it makes the server send ChangeCipherSpec and
   * Finished first.
   */
  private boolean resumed;
  /**
   * Negotiated cipher suite ID, 0 until chosen. computeKeys and createTls13CipherSuite map it to
   * suite objects and throw on IDs they do not list.
   */
  private int cipherSuite;

  /**
   * Client's ephemeral key pairs for the TLS 1.3 key shares, null otherwise. The XDH pair also
   * stays null when its generation failed.
   */
  private EcKeyPair clientEcdhP256Key, clientEcdhP384Key;
  private KeyPair clientXdhKeyPair;
  /**
   * Server's ephemeral public values, taken from the TLS 1.3 ServerHello key share or from a
   * verified ServerKeyExchange. The key agreement code prefers XDH, then secp256r1, then
   * secp384r1.
   */
  private EcPoint peerEcdhP256Point, peerEcdhP384Point;
  private byte[] peerXdhPublicKey;
  /**
   * Server's ephemeral key pairs. generateServerEphemeralKey creates at most one of the three, and
   * processClientKeyExchange treats the absence of both ECDH pairs as RSA key exchange.
   */
  private EcKeyPair serverEcdhP256Key, serverEcdhP384Key;
  private KeyPair serverXdhKeyPair;

  /**
   * Client-only settings: the configuration, the credentials for client authentication and whether
   * they may be sent. All three stay null or false on the server.
   */
  private ServerConfig config;
  private CredentialSet certificateCredentials;
  private boolean clientAuthAllowed;
  /**
   * Record layer used to send messages and alerts, keep the versions and peer data, and install
   * cipher suites.
   */
  private TlsContext context;

  /**
   * Server-only store for sessions, tickets, credentials and extension answers. Being non-null is
   * also how sendFinished, expectedPeerVerifyData, computeKeys and installTls13Keys tell that this
   * object is the server.
   */
  private SessionStore sessionCache;
  /**
   * Server credentials chosen for the SNI host name in sendServerCertificate. They are used
   * afterwards to sign ServerKeyExchange and CertificateVerify and to decrypt RSA premaster
   * secrets.
   */
  private ServerCredentials selectedCredentials;
  /**
   * Whether the server sends a CertificateRequest. It is read while the ClientHello is handled, so
   * it must be set before then.
   */
  private boolean clientAuthRequested;

  /**
   * Set once this side has sent a CertificateVerify. resetState clears it, and the HelloRequest
   * path passes it to the session store.
   */
  private boolean encryptionActive;
  /**
   * Context from a TLS 1.3 CertificateRequest. When it is set, the client answers the server
   * Finished with a Certificate message carrying this context.
   */
  private byte[] certificateRequestContext;

  // The downgrade protection sentinel values in the last 8 bytes of the server random:
  private byte[] downgradeSentinelTls12 = { 0x44, 0x4F, 0x57, 0x4E, 0x47, 0x52, 0x44, 0x01 };

  /**
   * Both sentinels share their first 7 bytes and differ only in the last one, which tells a
   * fallback to TLS 1.2 from a fallback to an older version.
   */
  private byte[] downgradeSentinelTls11 = { 0x44, 0x4F, 0x57, 0x4E, 0x47, 0x52, 0x44, 0x00 };

  // HMAC based P_hash functions for the TLS 1.0 and 1.1 PRF:
  private HmacPrf sha1Prf = new HmacPrf(new Sha1Hash());
  /**
   * Only the digest-less prf path, used for TLS 1.0 and 1.1, uses these two HMACs.
   */
  private HmacPrf md5Prf = new HmacPrf(new Md5Digest());

  /**
     Constructor for the client side.
     */
  public TlsHandshake(TlsContext context, ServerConfig config, boolean allowUnauthenticated) {
    // The state stays IDLE after resetState, so sendClientHello is the next call.
    // allowUnauthenticated is stored as clientAuthAllowed, which sendClientCertificate checks
    // before it sends the certificate.
    this.context = context;
    this.random = config.getRandom();
    this.certificateCredentials = config.getCredentials();
    this.clientAuthAllowed = allowUnauthenticated;
    this.config = config;
    resetState();
  }

  /**
     Constructor for the server side. Waits for the client hello.
     */
  public TlsHandshake(TlsContext context, RandomSource random, SessionStore sessionCache) {
    this.context = context;
    this.random = random;
    this.sessionCache = sessionCache;
    resetState();
    // The server skips IDLE and waits in CHELLO_RECEIVED, which accepts only a ClientHello.
    this.state = CHELLO_RECEIVED;
  }

  /**
   * Clears per-handshake data for a fresh run but leaves state alone, so callers set the state
   * themselves. It runs from both constructors and when a HelloRequest restarts the handshake.
   */
  private final void resetState() {
    // A new stream drops the transcript of any earlier handshake.
    handshakeMessages = new ByteArrayOutputStream();
    resumed = false;
    peerCertificates = null;
    clientHello = null;
    serverRandom = null;
    preMasterSecret = null;
    masterSecret = null;
    sessionId = null;
    legacySessionId = null;
    resumptionCertificates = null;
    encryptionActive = false;
    cipherSuite = 0;

    clientEcdhP256Key = null;
    clientEcdhP384Key = null;
    clientXdhKeyPair = null;
    peerEcdhP256Point = null;
    peerEcdhP384Point = null;
    peerXdhPublicKey = null;
    serverEcdhP256Key = null;
    serverEcdhP384Key = null;
    serverXdhKeyPair = null;

    ticketNonceCounter = 0;
    certificateRequestContext = null;
  }

  /**
   * Handles one buffer that may hold several concatenated handshake messages, each with a 1-byte
   * type and a 3-byte big-endian length. Each message is parsed, matched against the state and
   * handled, and a type the state does not expect throws. The method is synchronized, so two calls
   * on one object cannot interleave.
   */
  public synchronized void processHandshakeMessages(byte[] data, ServerNameCallback sni)
    throws TlsHandshakeException, IOException, TlsProtocolException {
    int offsetIdx = 0;
    // The loop ends only when offsetIdx reaches data.length exactly. The length checks below throw
    // before any message could run past the end of the buffer.
    while (offsetIdx < data.length) {
      // The type byte is read as unsigned.
      int msgType = data[offsetIdx] & 0xff;

      // Special handling if the type is a hello request:
      if (msgType == 0) {
        // In TLS 1.3 a HelloRequest is refused with a fatal alert before the state is looked at.
        if (this.context.isTls13()) {
          // TLS 1.3: The server MUST NOT send a HelloRequest.
          // Alerts are sent as fatal (level 2) in an alert record (content type 21):
          context.send(TlsAlert.create(10, 2), 21);
          throw new TlsHandshakeException("Received a hello request which does not exist in TLS 1.3.");
        }
        // A HelloRequest is acted on only after a completed handshake; in any other state it is
        // logged and ignored. Either way the return below skips any bytes after it in the buffer.
        if (state == HANDSHAKE_DONE) {
          Log.notice("TLS server requested handshake restart");

          // IDLE lets the owner start a new handshake with sendClientHello.
          state = IDLE;

          // The old session ID is carried over only when no client certificate can be sent;
          // otherwise null is passed to prepareSessionId.
          byte[] lastSessionId = null;
          if(null == this.certificateCredentials || !this.clientAuthAllowed) {
            lastSessionId = this.sessionId;
          }

          // resetState nulls sessionId, so the old ID has to be saved before this call.
          resetState();

          // Stores the session under the prepared ID with the context's cipher suite and peer
          // certificates. encryptionActive is false at this point because resetState has just
          // cleared it.
          this.sessionId = context.prepareSessionId(lastSessionId,
            context.getSessionCipherSuite(), context.getPeerCertificates(), null);
          // Store ourselves for later resumption:
          config.storeSession(sessionId, context.getServerName(),
            context.getSessionCipherSuite(), context.getPeerCertificates(), encryptionActive);
        }
        else {
          Log.warn("Ignored: TLS server requested handshake restart");
        }
        return;
      }

      // The 4-byte header must be complete before the length can be read.
      int remainingLength = data.length - offsetIdx;
      if(remainingLength < 4) {
        throw new TlsHandshakeException("TLS fragment too short "
          + remainingLength + " < 4");
      }
      // Example: header bytes 0B 00 01 2C give type 11 and length 300, so this message needs 304
      // bytes of the buffer.
      int length = ((data[offsetIdx + 1] & 0xff) << 16)
        | ((data[offsetIdx + 2] & 0xff) << 8)
        | (data[offsetIdx + 3] & 0xff);
      if(remainingLength < 4 + length) {
        throw new TlsHandshakeException("TLS fragment too short "
          + remainingLength + " < " + length);
      }

      // msgLen covers header and body; the transcript and the verify methods work on the whole
      // message.
      int msgLen = 4 + length;

      // Add message to the list of processed messages needed for
      // verification (except ClientHello, CertificateVerify and Finished):
      if(msgType != 1
        && msgType != 15
        && msgType != 20) {
        // ClientHello, CertificateVerify and Finished are recorded elsewhere. A received
        // ClientHello is written in sendServerHello, possibly as a message_hash, and the other two
        // are written only after their signature or verify data has been checked against the
        // transcript without them.
        handshakeMessages.write(data, offsetIdx, msgLen);
      }

      // msgData holds only the body, for the parser; msgBytes below holds the whole message, for
      // transcript writes and the PSK binder.
      byte[] msgData = new byte[length];
      System.arraycopy(data, offsetIdx + 4, msgData, 0, length);

      byte[] msgBytes = new byte[msgLen];
      System.arraycopy(data, offsetIdx, msgBytes, 0, msgLen);
      HandshakeMessageParser currentMessage;
      try {
        // Once the server has an ephemeral ECDH key, its curve goes to the parser. The client
        // never sets these fields, so the client always passes null.
        EcCurve requestedCurve = null;
        if (null != serverEcdhP256Key) {
          requestedCurve = serverEcdhP256Key.getPublicPoint().getCurve();
        }
        else if (null != serverEcdhP384Key) {
          requestedCurve = serverEcdhP384Key.getPublicPoint().getCurve();
        }
        // The parser is told whether the version is above 2 and whether TLS 1.3 is in use, because
        // message layouts depend on both.
        currentMessage = HandshakeMessageParser.parse(msgType, msgData, 2 < context.getVersion(), context.isTls13(), requestedCurve);
      }
      catch (Exception e) {
        Log.error("Could not parse TLS handshake message: " + e.getMessage());
        Log.debug("Unparseable TLS handshake message: " + HexUtil.toHex(msgData));
        Log.exception(e);
        // A parse failure sends a fatal alert and rethrows the original exception.
        context.send(TlsAlert.create(10, 2), 21);
        throw e;
      }

      // Advanced before the switch; the handlers only use the copies in msgData and msgBytes.
      offsetIdx += msgLen;

      // A case sets this flag only when it accepts the type; otherwise the check after the switch
      // throws, so any out-of-order message ends the handshake.
      boolean gotExpectedMsg = false;
      switch (state) {
        case HELLO_SENT:
          if (msgType == 2) { // ServerHello
            gotExpectedMsg = true;
            state = HELLO_RECEIVED;
            // For type 2 the parser yields a ServerHelloMessage, which this cast relies on.
            ServerHelloMessage serverHello = (ServerHelloMessage) currentMessage;
            // This client cannot answer a HelloRetryRequest, so one ends the handshake with a
            // fatal alert.
            if (serverHello.isHelloRetryRequest()) {
              context.send(TlsAlert.create(40, 2), 21);
              throw new TlsHandshakeException("The TLS server has sent a HelloRetryRequest which is not supported by this client.");
            }
            // Only an absent or empty renegotiation_info is accepted, because this client does not
            // renegotiate.
            byte[] renegotiationInfo = serverHello.getRenegotiationInfo();
            if (renegotiationInfo != null && renegotiationInfo.length > 0) {
              context.send(TlsAlert.create(40, 2), 21);
              throw new TlsHandshakeException("Server sent the secure TLS renegotiation extension with non empty verify_data. But renegotiation is not supported by this client.");
            }
            int serverVersion = serverHello.getVersion();
            context.setPeerVersion(serverVersion);
            int maxVersion = context.getMaxVersion();
            // The version is the lower of the server's and this client's maximum; example: server
            // 3 and client maximum 2 give 2.
            int version = Math.min(serverVersion, maxVersion);
            boolean tls13Enabled = context.isTls13Enabled();
            boolean tls13 = tls13Enabled && serverHello.isTls13();
            boolean tls13Required = context.isTls13Required();
            Log.debug("TLS server suggests " + TlsContext.versionToString(serverVersion, serverHello.isTls13())
                  + ". This client supports " + TlsContext.versionToString(maxVersion, tls13Enabled)
                  + ". Will use " + TlsContext.versionToString(version, tls13) + ".");
            // Versions below 1 are refused before the configured minimum is checked.
            if (version < 1) {
              context.send(TlsAlert.create(71, 2), 21);
              throw new TlsHandshakeException("Server chose SSL 3.0 which is not supported any longer due to its POODLE vulnerability.");
            }
            // Also refuses an answer without TLS 1.3 when TLS 1.3 is required.
            if (version < context.getMinVersion() || (tls13Required && !tls13)) {
              context.send(TlsAlert.create(71, 2), 21);
              throw new TlsHandshakeException("Cannot establish a TLS connection to the server since it only supports "
                + TlsContext.versionToString(serverVersion, serverHello.isTls13())
                + " whereas the configured minimum to accept is "
                + TlsContext.versionToString(context.getMinVersion(), tls13Required) + ".");
            }
            context.setVersion(version, tls13);
            // serverRandom is needed later by computeKeys and by the ServerKeyExchange signature
            // check.
            this.serverRandom = serverHello.getRandom();
            byte[] downgradeSentinel = new byte[8];
            // Bytes 24 to 31 of the 32-byte server random are where a TLS 1.3 server places a
            // downgrade sentinel when it falls back.
            System.arraycopy(this.serverRandom, 24, downgradeSentinel, 0, 8);
            // Checked only when this client offered TLS 1.3 and the server did not choose it.
            // Because && binds tighter than ||, the TLS 1.2 sentinel counts only at version 3,
            // while the other sentinel counts at any version.
            if (tls13Enabled && !tls13
                && (version == 3 && Arrays.equals(downgradeSentinel, downgradeSentinelTls12)
                    || Arrays.equals(downgradeSentinel, downgradeSentinelTls11))) {
              context.send(TlsAlert.create(47, 2), 21);
              throw new TlsHandshakeException("The TLS 1.3 server did not negotiate TLS 1.3. Server hello random: "
                + HexUtil.toHex(this.serverRandom));
            }
            // In TLS 1.2 and older this is the real session ID; in TLS 1.3 it is only the echo
            // checked below.
            sessionId = serverHello.getSessionId();
            // tls12 holds for versions above 2 when TLS 1.3 was not chosen.
            boolean tls12 = !tls13 && version > 2;
            cipherSuite = serverHello.getCipherSuite();
            // Accepts only suites valid for the negotiated protocol: 47, 49171 and 49172 outside
            // TLS 1.3, five more for TLS 1.2, and 4865 or 4866 for TLS 1.3. Example: 49199 at
            // version 2 fails because tls12 is false.
            if (!(!tls13 && cipherSuite == 47 || !tls13 && cipherSuite == 49171 || !tls13 && cipherSuite == 49172
                  || tls12 && cipherSuite == 49191 || tls12 && cipherSuite == 49199
                  || tls12 && cipherSuite == 49200 || tls12 && cipherSuite == 49195
                  || tls12 && cipherSuite == 49196 || tls13 && cipherSuite == 4865 || tls13 && cipherSuite == 4866)) {
              context.send(TlsAlert.create(40, 2), 21);
              throw new TlsHandshakeException("server chose illegal cipher suite " + Integer.toHexString(cipherSuite));
            }
            if (tls13) {
              // A TLS 1.3 server must return the legacy session ID unchanged. Arrays.equals treats
              // a null on only one side as a mismatch.
              if (!Arrays.equals(sessionId, legacySessionId)) {
                context.send(TlsAlert.create(47, 2), 21);
                throw new TlsHandshakeException("The server did not echo our random legacy_session_id_echo "
                  + HexUtil.toHex(sessionId) + " but " + HexUtil.toHex(legacySessionId));
              }
            }
            else if (null != legacySessionId && Arrays.equals(sessionId, legacySessionId)) {
              // An echoed ID from a resumption offer means the server accepted it. The stored
              // certificates become the peer's, and computeKeys(false) keys the suite from the
              // stored master secret without a new premaster secret.
              Log.debug("Resuming old TLS session.");
              resumed = true;
              context.setPeerCertificates(resumptionCertificates);
              computeKeys(false);
            }
            if (tls13) {
              // The server's key share picks the curve. The branches below prefer XDH, then
              // secp256r1, then secp384r1, and each needs a key this client generated for that
              // curve.
              peerEcdhP256Point = serverHello.getEcdhP256KeyShare();
              peerEcdhP384Point = serverHello.getEcdhP384KeyShare();
              peerXdhPublicKey = serverHello.getXdhKeyShare();
              try {
                byte[] sharedSecret;
                if (null != peerXdhPublicKey) {
                  if (null == clientXdhKeyPair) {
                    throw new TlsHandshakeException("The server has sent an ephemeral X25519 or X448 public key but we did not generate a private key for this curve.");
                  }
                  KeyFactory keyFactory = KeyFactory.getInstance("XDH");
                  // XDH public keys are little-endian on the wire, so the bytes are reversed
                  // before they are read as the unsigned u coordinate.
                  BigInteger u = new BigInteger(1, ArrayUtils.reverse(peerXdhPublicKey));
                  KeySpec peerKeySpec;
                  try {
                    // NamedParameterSpec and XECPublicKeySpec are loaded by name, so a runtime
                    // without them fails inside this try and is reported as a handshake exception
                    // rather than a linkage error.
                    Class npsclass = Class.forName("java.security.spec.NamedParameterSpec");
                    if ( null == npsclass) {
                      throw new TlsHandshakeException("Class NamedParameterSpec required "
                        + "for X25519 or X448 as TLS client not found.");
                    }
                    Constructor npsconst = npsclass.getConstructor(String.class);
                    if ( null == npsconst) {
                      throw new TlsHandshakeException("Constructor for NamedParameterSpec required "
                        + "for X25519 or X448 as TLS client not found.");
                    }
                    // A 32-byte key is taken as X25519, and any other length as X448.
                    Object params = npsconst.newInstance(peerXdhPublicKey.length == 32 ? "X25519" : "X448");
                    Class xecpksclass = Class.forName("java.security.spec.XECPublicKeySpec");
                    if ( null == xecpksclass) {
                      throw new TlsHandshakeException("Class XECPublicKeySpec required "
                        + "for X25519 or X448 as TLS client not found.");
                    }
                    Constructor xecpks = xecpksclass.getConstructor(AlgorithmParameterSpec.class,
                      BigInteger.class);
                    if ( null == xecpks) {
                      throw new TlsHandshakeException("Constructor for XECPublicKeySpec required "
                        + "for X25519 or X448 as TLS client not found.");
                    }
                    peerKeySpec = (KeySpec) xecpks.newInstance(params, u);
                  }
                  catch (Exception e1) {
                    Log.exception(e1);
                    throw new TlsHandshakeException("X25519 or X448 only available with JDK 11 or higher: "
                      + e1.getMessage());
                  }
                  // Standard JCA XDH agreement: init with our private key, then one final phase
                  // with the peer's public key.
                  PublicKey pubKey = keyFactory.generatePublic(peerKeySpec);
                  KeyAgreement ka = KeyAgreement.getInstance("XDH");
                  ka.init(clientXdhKeyPair.getPrivate());
                  ka.doPhase(pubKey, true);
                  sharedSecret = ka.generateSecret();
                }
                else if (null != peerEcdhP256Point) {
                  if (null == clientEcdhP256Key) {
                    throw new TlsHandshakeException("The server has sent an ephemeral secp256r1 public key but we did not generate a private key for this curve.");
                  }
                  // The ECDH shared secret is the x coordinate of our private scalar times the
                  // server's point.
                  sharedSecret = peerEcdhP256Point.getCurve()
                    .multiply(clientEcdhP256Key.getPrivateKey(), peerEcdhP256Point).getXBytes();
                }
                else {
                  if (null == peerEcdhP384Point) {
                    throw new TlsHandshakeException("The server has not sent any ephemeral public key.");
                  }
                  if (null == clientEcdhP384Key) {
                    throw new TlsHandshakeException("The server has sent an ephemeral secp384r1 public key but we did not generate a private key for this curve.");
                  }
                  sharedSecret = peerEcdhP384Point.getCurve()
                    .multiply(clientEcdhP384Key.getPrivateKey(), peerEcdhP384Point).getXBytes();
                }
                // Derives the handshake secret without a PSK, then the handshake traffic secrets
                // over the transcript so far, which ends with the ServerHello written above. The
                // keys are activated at once because every later server message is encrypted with
                // them.
                installTls13Keys(deriveHandshakeTrafficSecrets(deriveHandshakeSecret(null, sharedSecret)), false, true);
              }
              catch (Exception e1) {
                Log.exception(e1);
                // Any failure in the key agreement, including the handshake exceptions thrown
                // inside it, is answered with a fatal alert and rewrapped.
                context.send(TlsAlert.create(40, 2), 21);
                throw new TlsHandshakeException("TLS 1.3 ECDH key agreement on client side failed: "
                  + e1.getMessage());
              }
            }
          }
          break;

        case HELLO_RECEIVED:
          // In TLS 1.2 and older a Certificate follows the ServerHello. In TLS 1.3
          // EncryptedExtensions comes first, already under the handshake keys.
          if (!context.isTls13() && msgType == 11) { // Certificate
            gotExpectedMsg = true;
            state = CERT_RECEIVED;
            // The chain is only held here; it reaches the context after the CertificateVerify or
            // Finished check.
            peerCertificates = ((CertificateMessage) currentMessage).getCertificates();
            break;
          }
          if (context.isTls13() && msgType == 8) { // EncryptedExtensions
            gotExpectedMsg = true;
            // Nothing from EncryptedExtensions is used by this client.
            state = TLS13_ENCRYPTION_STARTED;
          }
          break;

        case CERT_RECEIVED:
          // processServerKeyExchange checks the signature before it keeps the server's ephemeral
          // key.
          if ( !context.isTls13() && (msgType == 12)) { // ServerKeyExchange
            gotExpectedMsg = true;
            state = KEY_RECEIVED;
            processServerKeyExchange((ServerKeyExchangeMessage)currentMessage);
          }
          else if ( !context.isTls13() && (msgType == 13)) { // CertificateRequest
            gotExpectedMsg = true;
            // The contents of the request are not used by the TLS 1.2 client; only the state
            // records that a certificate must be sent.
            state = CREQ_RECEIVED;
          }
          else if ( !context.isTls13() && (msgType == 14) ) { // ServerHelloDone
            gotExpectedMsg = true;
            state = HELLO_DONE;
            // Without a CertificateRequest the client flight goes out at once. computeKeys must
            // come before sendFinished because Finished uses the pending suite's digest and the
            // new master secret.
            sendClientKeyExchange();
            computeKeys(true);
            context.sendChangeCipherSpec();
            sendFinished(false);
          }
          else if (context.isTls13() && (msgType == 15) ) { // CertificateVerify
            gotExpectedMsg = true;
            // TLS 1.3 server CertificateVerify. verifyCertificateVerify writes it to the
            // transcript only after checking it, and the chain goes to the context only then.
            verifyCertificateVerify((CertificateVerifyMessage)currentMessage, false, msgBytes);
            context.setPeerCertificates(peerCertificates);
            // In this state the client waits for the server Finished.
            state = TLS13_HELLO_RETRY_CVRFY_SENT;
          }
          break;

        case KEY_RECEIVED:
          // After ServerKeyExchange either a CertificateRequest or ServerHelloDone may follow.
          if ( !context.isTls13() && (msgType == 13)) {
            gotExpectedMsg = true;
            state = CREQ_RECEIVED;
          }
          else if ( !context.isTls13() && (msgType == 14) ) {
            gotExpectedMsg = true;
            state = HELLO_DONE;
            // Same client flight as after ServerHelloDone in CERT_RECEIVED.
            sendClientKeyExchange();
            computeKeys(true);
            context.sendChangeCipherSpec();
            sendFinished(false);
          }
          break;

        case CREQ_RECEIVED:
          if ( !context.isTls13() && (msgType == 14) ) {
            gotExpectedMsg = true;
            state = HELLO_DONE;
            // With a CertificateRequest the whole client flight goes through
            // sendClientCertificate: Certificate, key exchange, an optional CertificateVerify,
            // ChangeCipherSpec and Finished.
            sendClientCertificate((byte[])null, false);
          }
          else if (context.isTls13() && (msgType == 11) ) {
            gotExpectedMsg = true;
            state = CERT_RECEIVED;
            // TLS 1.3 path: after a CertificateRequest the server Certificate leads to
            // CERT_RECEIVED, where its CertificateVerify is expected.
            peerCertificates = ((CertificateMessage) currentMessage).getCertificates();
          }
          break;

        case CCS_RECEIVED:
          // This state is only reached through processChangeCipherSpec once the server's
          // ChangeCipherSpec has arrived.
          if ( !context.isTls13() && (msgType == 20) ) { // Finished
            gotExpectedMsg = true;
            verifyFinished((FinishedMessage)currentMessage, false, msgBytes);
            // For a resumed session the server sends Finished first, so the client answers with
            // its ChangeCipherSpec and Finished here. For a new session the client sent them in
            // its flight, and the server chain is published only now that its Finished is
            // verified.
            if(resumed) {
              context.sendChangeCipherSpec();
              sendFinished(context.isTls13());
            }
            else {
              context.setPeerCertificates(peerCertificates);
            }
            state = HANDSHAKE_DONE;
          }
          break;

        case HANDSHAKE_DONE:
          // Handle new session ticket that is sent after handshake only in TLS 1.3:
          if (context.isTls13() && (msgType == 4) ) {
            // Tickets are only logged; the client stores nothing for later resumption.
            gotExpectedMsg = true;
            NewSessionTicketMessage ticket = (NewSessionTicketMessage)currentMessage;

            Log.debug("Received and ignored the new TLS 1.3 session ticket "
                  + HexUtil.toHex(ticket.getTicket()) + " with nonce "
                  + HexUtil.toHex(ticket.getNonce()) + " of life time "
                  + ticket.getLifetime() + " seconds"
                  + " and max_early_data_size "
                  + ticket.getMaxEarlyDataSize());
          }
          break;

        // The following 2 cases handle the server side interface:
        case CHELLO_RECEIVED:
        case TLS13_HELLO_RETRY_SENT:
          // TLS13_HELLO_RETRY_SENT means this is the second ClientHello, sent in answer to a
          // HelloRetryRequest.
          if (msgType == 1) { // ClientHello
            gotExpectedMsg = true;
            boolean helloRetry = state == TLS13_HELLO_RETRY_SENT;
            // Set before sendServerHello, which may change it to TLS13_HELLO_RETRY_SENT, or to
            // CREQ_SENT through sendServerHelloDone. For TLS 1.3 and for resumed TLS 1.2 sessions
            // it stays CERT_SENT.
            state = CERT_SENT;
            clientHello = (ClientHelloMessage) currentMessage;
            // Check SNI and notify external handler if given:
            String hostname = clientHello.getServerName();
            this.context.setServerName(hostname);
            // The callback receives the host name and the whole received buffer, not just this
            // message.
            if (null != hostname  &&  null != sni) {
              sni.onServerName(hostname, data);
            }

            int[] cipherSuites = clientHello.getCipherSuites();
            byte[] clientSessionId = clientHello.getSessionId();
            int clientVersion = clientHello.getVersion();
            this.context.setPeerVersion(clientVersion);
            // The session store builds extension answers from the client's extension data and host
            // name. They go into the ServerHello and, for TLS 1.3, into EncryptedExtensions.
            byte[] extensionResponse = sessionCache.getExtensionResponse(clientHello.getExtensionData(), hostname);

            // For the PSK binder the ClientHello is hashed only up to its binders; example: an
            // offset of 500 keeps msgBytes[0] to msgBytes[499]. An offset of 0 or less leaves the
            // array null.
            int pskOffset = clientHello.getPskBindersOffset();
            byte[] clientHelloClearedFromPsk = null;
            if (0 < pskOffset) {
              clientHelloClearedFromPsk = new byte[pskOffset];
              System.arraycopy(msgBytes, 0, clientHelloClearedFromPsk, 0, pskOffset);
            }

            // The full msgBytes is passed on so sendServerHello can write the ClientHello, or its
            // message_hash, into the transcript before the ServerHello.
            sendServerHello(helloRetry, cipherSuites, clientHello.getEcdhP256KeyShare(), clientHello.getEcdhP384KeyShare(),
                      clientHello.getX25519KeyShare(), clientHello.getX448KeyShare(), clientAuthRequested, clientSessionId,
                      hostname, extensionResponse, clientHello.getRenegotiationInfo(), clientHello.getPskIdentities(),
                      msgBytes, clientHelloClearedFromPsk);
          }
          break;

        case CERT_SENT:
          // TLS 1.3 server after its own Finished: the client sends either Finished directly or a
          // Certificate first.
          if (context.isTls13() && (msgType == 20) ) {
            gotExpectedMsg = true;
            state = SESSION_REUSING;
            // verifyFinished also switches the read keys and sends the session tickets.
            verifyFinished((FinishedMessage)currentMessage, true, msgBytes);
            break;
          }
          if (context.isTls13() && (msgType == 11) ) {
            gotExpectedMsg = true;
            state = CKEY_RECEIVED;
            peerCertificates = ((CertificateMessage) currentMessage).getCertificates();
          }
          break;

        case CREQ_SENT:
          // TLS 1.2 and older server after ServerHelloDone: either ClientKeyExchange directly or a
          // client Certificate first.
          if ( !context.isTls13() && (msgType == 16)) { // ClientKeyExchange
            gotExpectedMsg = true;
            state = CVRFY_SENT;
            // CVRFY_SENT means no CertificateVerify is expected; the client's ChangeCipherSpec
            // comes next.
            processClientKeyExchange((ClientKeyExchangeMessage)currentMessage);
          }
          else if ( !context.isTls13() && (msgType == 11) ) {
            gotExpectedMsg = true;
            state = CKEY_RECEIVED;
            peerCertificates = ((CertificateMessage) currentMessage).getCertificates();
          }
          break;

        case CKEY_RECEIVED:
          // After a client Certificate, TLS 1.2 expects ClientKeyExchange and then
          // CertificateVerify. TLS 1.3 expects CertificateVerify, or Finished directly.
          if ( !context.isTls13() && (msgType == 16)) {
            gotExpectedMsg = true;
            state = CHANGE_CIPH;
            // processClientKeyExchange also computes the keys and sets the pending suite.
            processClientKeyExchange((ClientKeyExchangeMessage)currentMessage);
          }
          else if (context.isTls13() && (msgType == 15) ) {
            gotExpectedMsg = true;
            state = TLS13_HELLO_RETRY_HELLO_DONE;
            verifyCertificateVerify((CertificateVerifyMessage)currentMessage, true, msgBytes);
            // The client chain goes to the context only after its signature has been checked.
            context.setPeerCertificates(peerCertificates);
          }
          else if (context.isTls13() && (msgType == 20) ) {
            gotExpectedMsg = true;
            verifyFinished((FinishedMessage)currentMessage, true, msgBytes);
            state = SESSION_REUSING;
          }
          break;

        // After the client's TLS 1.3 CertificateVerify only Finished is accepted.
        case TLS13_HELLO_RETRY_HELLO_DONE:
          if (context.isTls13() && (msgType == 20) ) {
            gotExpectedMsg = true;
            verifyFinished((FinishedMessage)currentMessage, true, msgBytes);
            state = SESSION_REUSING;
          }
          // falls through
        case CHANGE_CIPH:
          // Also reached by fall-through, but this test needs a session without TLS 1.3, so a TLS
          // 1.3 message is not handled a second time.
          if ( !context.isTls13() && (msgType == 15)) {
            gotExpectedMsg = true;
            state = CVRFY_SENT;
            verifyCertificateVerify((CertificateVerifyMessage)currentMessage, true, msgBytes);
            context.setPeerCertificates(peerCertificates);
          }
          break;

        case CFINISH_HASH:
          // Client Finished after its ChangeCipherSpec. verifyFinished runs first so the client's
          // Finished is in the transcript that the server's own Finished hashes.
          if ( !context.isTls13() && (msgType == 20) ) {
            gotExpectedMsg = true;
            state = SESSION_REUSING;
            verifyFinished((FinishedMessage)currentMessage, true, msgBytes);
            if ( !resumed) {
              context.sendChangeCipherSpec();
              sendFinished(false);
            }
          }
          break;

        // TLS 1.3 client after EncryptedExtensions: a Certificate, or a CertificateRequest whose
        // context is kept for the client's answer.
        case TLS13_ENCRYPTION_STARTED:
          if (context.isTls13() && (msgType == 11) ) {
            gotExpectedMsg = true;
            state = CERT_RECEIVED;
            peerCertificates = ((CertificateMessage) currentMessage).getCertificates();
            break;
          }
          if (context.isTls13() && (msgType == 13) ) {
            gotExpectedMsg = true;
            state = CREQ_RECEIVED;
            // A non-null context later makes the client send its Certificate after the server
            // Finished.
            certificateRequestContext = ((CertificateRequestMessage) currentMessage).getContext();
          }
          break;

        case TLS13_HELLO_RETRY_CVRFY_SENT:
          // Client handling of the TLS 1.3 server Finished; the order of the steps below matters.
          if (context.isTls13() && (msgType == 20) ) {
            gotExpectedMsg = true;
            // The server Finished is checked against the handshake secrets before anything is
            // sent.
            verifyFinished((FinishedMessage)currentMessage, false, msgBytes);
            context.setPeerCertificates(peerCertificates);
            Tls13CipherSuite cipherSuiteTls13 = createTls13CipherSuite();
            // Application secrets are derived now, over the transcript through the server
            // Finished, before the client's own Certificate and Finished are written to it.
            deriveApplicationTrafficSecrets(cipherSuiteTls13);
            if (null != certificateRequestContext) {
              // The client Certificate and CertificateVerify are sent while the handshake keys are
              // still active.
              sendClientCertificate(certificateRequestContext, true);
            }
            // Application keys are made pending, not active, so the client Finished below is still
            // sent and hashed under the active handshake suite. activateCipherSuite switches only
            // afterwards.
            installTls13Keys(cipherSuiteTls13, true, false);
            sendFinished(context.isTls13());
            context.activateCipherSuite(cipherSuiteTls13);
            state = HANDSHAKE_DONE;
          }
          break;

        default:
          break;
      }
      // Example: a ServerHelloDone (type 14) arriving in HELLO_SENT leaves the flag false and
      // throws with the current state number.
      if(!gotExpectedMsg) {
        throw new TlsHandshakeException("TLS wrong handshake msg type " + msgType
          + " for this state (" + state + ")");
      }
    }
  }

  /**
     Determines if the server sends a CertificateRequest to the client.
     */
  public void setClientAuthRequested(boolean enable) {
    // Must be called before the ClientHello arrives, because the value is passed to
    // sendServerHello while that message is handled.
    this.clientAuthRequested = enable;
  }

  /**
     Processes the client hello and sends the server hello and the following server messages to the client.
     */
  private final void sendServerHello(boolean afterHelloRetryRequest, int[] cipherSuites,
                                     EcPoint clientEcdhP256, EcPoint clientEcdhP384,
                                     byte[] clientX25519PublicKey, byte[] clientX448PublicKey,
                                     boolean requestClientAuth, byte[] clientSessionId, String hostname,
                                     byte[] extensionResponse, byte[] renegotiationInfo,
                                     List<PskIdentity> pskIdentities, byte[] clientHelloBytes,
                                     byte[] clientHelloClearedFromPsk)
    throws TlsHandshakeException, IOException {

    // Records whether the client asked for secure renegotiation, either with this extension or
    // with suite value 255 in the loop below.
    boolean gotSecureNegotiationRequest = false;
    if (renegotiationInfo != null) {
      gotSecureNegotiationRequest = true;
      // A non-empty renegotiation_info would be a renegotiation, which this server refuses.
      if (renegotiationInfo.length > 0) {
        context.send(TlsAlert.create(40, 2), 21);
        throw new TlsHandshakeException(
          "Client sent the secure TLS renegotiation extension with non " +
            "empty verify_data. But renegotiation is not supported by this server.");
      }
    }

    // The peer version was stored from the ClientHello; the version used is the lower of it and
    // this side's maximum.
    int clientSuggestedMinVersion = context.getPeerVersion();
    int minVersion = context.getMaxVersion();
    int version = Math.min(clientSuggestedMinVersion, minVersion);
    boolean serverSuggestsTls13 = context.isTls13Enabled();

    // TLS 1.3 is used only if it is enabled here and the ClientHello supports it.
    boolean validTls13ResponseToDraft = serverSuggestsTls13 && clientHello.supportsTls13();

    // When TLS 1.3 is required, any other outcome is refused below.
    boolean authenticationMandatory = context.isTls13Required();

    // Check if the client sent a session ID and try resuming, if not TLS 1.3:
    if(!validTls13ResponseToDraft && null != clientSessionId) {
      // Session-ID resumption is tried only without TLS 1.3. A cache hit holds the suite at index
      // 0 and the peer certificates at index 1, and it brings its own master secret and suite ID,
      // so no suite is chosen below.
      Object[] session = sessionCache.getSession(clientSessionId);
      if(null != session) {
        CertificateHolder[] certs = (CertificateHolder[])session[1];
        Log.debug("Resuming the TLS session " + HexUtil.toHex(clientSessionId));
        this.resumed = true;
        this.sessionId = clientSessionId;
        TlsCipherSuite suite = (TlsCipherSuite)session[0];
        context.setPeerCertificates(certs);
        this.masterSecret = suite.getMasterSecret();
        this.cipherSuite = suite.getId();
      }
    }

    Log.debug("The TLS client suggests "
          + TlsContext.versionToString(clientSuggestedMinVersion, clientHello.supportsTls13())
          + ". This TLS server supports "
          + TlsContext.versionToString(minVersion, serverSuggestsTls13) + "."
          + " Will use " + TlsContext.versionToString(version,
                                        validTls13ResponseToDraft) + ".");

    // Versions below 1 are refused before the configured minimum is checked.
    if(version < 1) {
      context.send(TlsAlert.create(71, 2), 21);
      throw new TlsHandshakeException("Client chose SSL 3.0 which is not "
        + "supported any longer due to its POODLE vulnerability.");
    }
    if(version < this.context.getMinVersion() || (authenticationMandatory && !validTls13ResponseToDraft)) {
      context.send(TlsAlert.create(71, 2), 21);
      throw new TlsHandshakeException("Cannot establish a "
        + "TLS connection to the client since it only supports "
        + TlsContext.versionToString(clientSuggestedMinVersion, clientHello.supportsTls13())
        + " whereas the configured minimum to accept is "
        + TlsContext.versionToString(context.getMinVersion(),
          authenticationMandatory) + ".");
    }

    this.context.setVersion(version, validTls13ResponseToDraft);

    // pick12 means TLS 1.2 without TLS 1.3.
    boolean pick12 = !validTls13ResponseToDraft
      && 2 < version;

    // Compile list of offered cipher suites:
    boolean tls13Aes128Suite = false;
    boolean tls13Aes256Suite = false;
    boolean ecdheRsaAes128GcmCipher = false;
    boolean ecdheRsaAes256GcmCipher = false;
    boolean ecdheRsaAes128CbcCipher = false;
    boolean ecdheRsaAes256CbcCipher = false;
    boolean cbcCipher = false;
    // Only records which known suites were offered. Other values are ignored, and the client's
    // order of preference plays no part.
    for (int i : cipherSuites) {
      switch (i) {
      case 47: // TLS_RSA_WITH_AES_128_CBC_SHA
        cbcCipher = true;
        break;

      case 255: // TLS_EMPTY_RENEGOTIATION_INFO_SCSV
        gotSecureNegotiationRequest = true;
        break;

      case 4865: // TLS_AES_128_GCM_SHA256
        tls13Aes128Suite = true;
        break;

      case 4866: // TLS_AES_256_GCM_SHA384
        tls13Aes256Suite = true;
        break;

      case 49171: // TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA
        ecdheRsaAes128CbcCipher = true;
        break;

      case 49172: // TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA
        ecdheRsaAes256CbcCipher = true;
        break;

      case 49199: // TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256
        ecdheRsaAes128GcmCipher = true;
        break;

      case 49200: // TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384
        ecdheRsaAes256GcmCipher = true;
        break;

      default:
        break;
      }
    }

    // Choose cipher suite:

    if(!resumed) {
      // Server preference: TLS 1.3 AES-128 then AES-256; for TLS 1.2 only the ECDHE GCM suites;
      // below TLS 1.2 ECDHE CBC with AES-256 before AES-128; otherwise suite 47, which is allowed
      // only below TLS 1.2. Example: a TLS 1.2 ClientHello offering only 49171 and 47 matches
      // nothing and ends with an alert.
      if (validTls13ResponseToDraft && tls13Aes128Suite) {
        this.cipherSuite = 4865;
      }
      else if(validTls13ResponseToDraft && tls13Aes256Suite) {
        this.cipherSuite = 4866;
      }
      else if(pick12 && ecdheRsaAes128GcmCipher) {
        this.cipherSuite = 49199;
      }
      else if(pick12 && ecdheRsaAes256GcmCipher) {
        this.cipherSuite = 49200;
      }
      else if(!validTls13ResponseToDraft && !pick12 && ecdheRsaAes256CbcCipher) {
        this.cipherSuite = 49172;
      }
      else if(!validTls13ResponseToDraft && !pick12 && ecdheRsaAes128CbcCipher) {
        this.cipherSuite = 49171;
      }
      else {
        if (validTls13ResponseToDraft || pick12 || !cbcCipher) {
          context.send(TlsAlert.create(71, 2), 21);
          throw new TlsHandshakeException("Client chose unsupported cipher suite: " + HexUtil.toHexString(cipherSuites));
        }
        this.cipherSuite = 47;
      }
    }

    // An SCSV without the extension still gets an empty renegotiation_info in the ServerHello.
    if ( gotSecureNegotiationRequest && (null == renegotiationInfo) ) {
      renegotiationInfo = new byte[0];
    }

    // A fresh 32-byte random for every ServerHello. A new random session ID is drawn only when no
    // cached session was resumed.
    byte[] helloRandom = new byte[32];
    try {
      random.nextBytes(helloRandom);
      if(!resumed) {
        this.sessionId = new byte[32];
        random.nextBytes(this.sessionId);
      }
    }
    catch (Exception e) {
      throw new TlsHandshakeException(
        "Could not get random numbers for server hello: " + e);
    }

    // Downgrade protection:
    if (serverSuggestsTls13 && ! validTls13ResponseToDraft) {
      // When TLS 1.3 is enabled but not chosen, the last 8 random bytes become the TLS 1.2
      // sentinel. Below TLS 1.2 the next step overwrites them with the other sentinel.
      System.arraycopy(downgradeSentinelTls12, 0, helloRandom, 24, 8);
    }
    if (serverSuggestsTls13 && ! validTls13ResponseToDraft && ! pick12) {
      System.arraycopy(downgradeSentinelTls11, 0, helloRandom, 24, 8);
    }

    // sharedSecret stays null for TLS 1.2 and older and for a HelloRetryRequest. Later steps test
    // it to skip tickets, drop key shares and stop after sending.
    byte[] sharedSecret = null;
    byte[] serverXdhPublicKey = null;

    if (validTls13ResponseToDraft) {

      // =======================
      //  TLS 1.3 Key Agreement
      // =======================

      generateServerEphemeralKey(true);

      // Agreement is possible only when the server key and a client key share are on the same
      // curve. The server's curve was picked from the client's supported groups, not from its
      // shares. Example: a client that supports X25519 but sent only a secp256r1 share gets a
      // server XDH key, so all three flags are false.
      boolean potentialSharedSecretInSecp256r1 =   null != serverEcdhP256Key  &&  null != clientEcdhP256;
      boolean potentialSharedSecretInSecp384r1 =   null != serverEcdhP384Key  &&  null != clientEcdhP384;
      boolean potentialSharedSecretInX25519or448Curve =   null != serverXdhKeyPair  &&  ( null != clientX25519PublicKey  ||  null != clientX448PublicKey);

      if (
          false == potentialSharedSecretInX25519or448Curve
          &&  false == potentialSharedSecretInSecp256r1
          &&  false == potentialSharedSecretInSecp384r1
          ) {
        // A second ClientHello that still has no usable share ends the handshake; a first one is
        // answered with a HelloRetryRequest.
        if (afterHelloRetryRequest) {
          // The 2nd client hello does not contain a useful key share either:
          String errorMessage = "TLS 1.3 ECDH key agreement on server not possible since the client did not send an "
            + "ephemeral ECDH public point neither on the curve secp256r1 nor secp3841 nor 25519 nor 448 "
            + "not even after a HelloRetryRequest.";
          Log.error(errorMessage);
          context.send(TlsAlert.create(40, 2), 21);
          throw new TlsHandshakeException(errorMessage);
        }
        // Replacing the random with the fixed HelloRetryRequest value is what makes this
        // ServerHello a HelloRetryRequest. sharedSecret stays null, which later skips ticket
        // checks, drops the key share values and stops right after sending.
        Log.warn("TLS 1.3 ECDH key agreement on server not possible since the client did not send an "
          + "ephemeral ECDH public point neither on the curve secp256r1 nor secp384r1 nor 25519 nor 448. "
          + "Will send a HelloRetryRequest.");
        // The special server random which marks a HelloRetryRequest:
        helloRandom = ServerHelloMessage.HELLO_RETRY_REQUEST_RANDOM;
      }
      else {
        try {
          if (potentialSharedSecretInX25519or448Curve) {
            // The X25519 share is used when present, otherwise the X448 share. The server pair was
            // generated for X25519 whenever the client listed X25519 as supported.
            boolean curve25519 = null != clientX25519PublicKey;

            KeyFactory keyFactory = KeyFactory.getInstance("XDH");
            // The u coordinate comes from the chosen share, reversed from little-endian.
            BigInteger u = new BigInteger(1, ArrayUtils.reverse(null != clientX25519PublicKey ? clientX25519PublicKey : clientX448PublicKey));

            try {
              Class npsclass = Class.forName("java.security.spec.NamedParameterSpec");
              if ( null == npsclass) {
                throw new TlsHandshakeException("Class NamedParameterSpec required "
                  + "for X25519 or X448 as TLS server not found.");
              }
              Constructor npsconst = npsclass.getConstructor(String.class);
              if ( null == npsconst) {
                throw new TlsHandshakeException("Constructor for NamedParameterSpec required "
                  + "for X25519 or X448 as TLS server not found.");
              }
              Object params = npsconst.newInstance(curve25519 ? "X25519" : "X448");

              Class xecpksclass = Class.forName("java.security.spec.XECPublicKeySpec");
              if ( null == xecpksclass) {
                throw new TlsHandshakeException("Class XECPublicKeySpec required "
                  + "for X25519 or X448 as TLS server not found.");
              }
              Constructor xecpks = xecpksclass.getConstructor(AlgorithmParameterSpec.class,
                BigInteger.class);
              if ( null == xecpks) {
                throw new TlsHandshakeException("Constructor for XECPublicKeySpec required "
                  + "for X25519 or X448 as TLS server not found.");
              }
              PublicKey pubKey = keyFactory.generatePublic((KeySpec) xecpks.newInstance(params, u));
              KeyAgreement ka = KeyAgreement.getInstance("XDH");
              ka.init(serverXdhKeyPair.getPrivate());
              ka.doPhase(pubKey, true);
              sharedSecret = ka.generateSecret();

              // Send also the server public key:
              KeySpec keySpec = keyFactory.getKeySpec(serverXdhKeyPair.getPublic(), xecpksclass);
              Method unsignedU = xecpksclass.getMethod("getU");
              if (null == unsignedU) {
                throw new TlsHandshakeException("Method XECPublicKeySpec.getU() required "
                  + "for X25519 or X448 as TLS server not found.");
              }
              // getU gives a big-endian BigInteger whose toByteArray may carry a leading sign byte
              // or be shorter than the key. toFixedLength with 32 (X25519) or 56 (X448) is applied
              // before reversing to little-endian.
              BigInteger unsignedInteger = (BigInteger)unsignedU.invoke(keySpec);
              if (null == unsignedInteger) {
                throw new TlsHandshakeException("The server's XECPublicKeySpec.getU() required "
                  + "for X25519 or X448 as TLS server returned null.");
              }
              // Convert into a little endian byte string:
              serverXdhPublicKey = ArrayUtils.reverse( ArrayUtils.toFixedLength(unsignedInteger.toByteArray(), curve25519 ? 32 : 56) );
            }
            catch (Exception e) {
              Log.exception(e);
              throw new TlsHandshakeException("X25519 or X448 only available with JDK 11 or higher: " + e.getMessage());
            }
          }
          else if (potentialSharedSecretInSecp256r1) {
            // ECDH: our private scalar times the client's point, keeping the x coordinate.
            sharedSecret = serverEcdhP256Key.getPublicPoint().getCurve()
              .multiply(serverEcdhP256Key.getPrivateKey(), clientEcdhP256).getXBytes();
          }
          else {
            sharedSecret = serverEcdhP384Key.getPublicPoint().getCurve()
              .multiply(serverEcdhP384Key.getPrivateKey(), clientEcdhP384).getXBytes();
          }
        }
        catch (Exception e) {
          // Key agreement errors, including the XDH failures rewrapped above, end with a fatal
          // alert.
          Log.exception(e);
          context.send(TlsAlert.create(40, 2), 21);
          throw new TlsHandshakeException("TLS 1.3 ECDH key agreement on server side failed: " + e.getMessage());
        }
      }
    } // if TLS 1.3

    // Determine the pre-shared key already before the server hello message to tell if the client
    // session can be resumed with a TLS 1.3 session ticket sent by the client:
    Integer selectedPskIdentityIndex = null;
    byte[] handshakeSecret = null;
    if (validTls13ResponseToDraft) {
      // In TLS 1.3 the session ID field echoes the client's legacy session ID, or is empty when
      // none was sent.
      this.sessionId = null != clientSessionId ? clientSessionId : new byte[0];
      // Tickets are considered only when key share agreement succeeded, since a HelloRetryRequest
      // carries no PSK choice.
      if (null != sharedSecret) {
        for (PskIdentity pskIdentity : pskIdentities) {
          // Check if this chosen ticket ID is in our session cache:
          SessionTicket sessionTicket = sessionCache.getTicket(pskIdentity.getIdentity());
          if (null == sessionTicket) {
            continue;
          }

          int ticketCipherSuiteId = sessionTicket.getCipherSuite();
          // A ticket made under another suite is skipped, and the next identity is tried.
          if (ticketCipherSuiteId != cipherSuite) {
            Log.warn("The TLS 1.3 session ticket with the client offered ID "
                  + HexUtil.toHex(pskIdentity.getIdentity())
                  + " found in the cache belongs to the cipher suite "
                  + Integer.toHexString(ticketCipherSuiteId)
                  + " whereas the new session will get the cipher suite "
                  + cipherSuite + ". Hence, cannot use this session ticket.");
            continue;
          }

          // Derives the handshake secret with the ticket's PSK. As a side effect this also sets
          // resumptionBinderKey, which the binder check needs next.
          handshakeSecret = deriveHandshakeSecret(sessionTicket.getSecret(), sharedSecret);

          // Hash the transcript to check the PSK binder:
          Digest hash = createTls13CipherSuite().getDigest().copy();

          // The binder is an HMAC, keyed with HKDF-Expand-Label(binder key, "finished"), over the
          // hash of the transcript so far plus the ClientHello cut before its binders. After a
          // HelloRetryRequest the transcript already holds the message_hash and the retry request.
          byte[] binderKey = hkdfExpandLabel(hash, resumptionBinderKey, "finished", new byte[0], hash.getDigestLength());
          Digest transcriptMessageHash = hash.copy();
          transcriptMessageHash.update(handshakeMessages.toByteArray());
          transcriptMessageHash.update(clientHelloClearedFromPsk);
          byte[] transcriptMessageHashHashValue = transcriptMessageHash.digest();
          if (Arrays.equals(new HmacPrf(hash).mac(transcriptMessageHashHashValue, binderKey), pskIdentity.getBinder())) {
            resumed = true;
            // indexOf gives the position of the first equal identity, and that position is sent
            // back as the selected one.
            selectedPskIdentityIndex = pskIdentities.indexOf(pskIdentity);
            // The ticket's stored certificates become the peer's, since a resumed TLS 1.3
            // handshake carries no Certificate messages.
            context.setPeerCertificates(sessionTicket.getPeerCertificates());
            break;
          }
          // After the first cached ticket whose binder fails, no further identity is tried and the
          // handshake goes on as a full one.
          Log.warn("The PSK binder of the client offered TLS 1.3 session ticket "
                + HexUtil.toHex(pskIdentity.getIdentity())
                + " does not match. Cannot resume the old session.");
          break;
        }
      }
      else {
        Log.debug("Will ignore possible TLS 1.3 session tickets sent by the client since we will send a HelloRetryRequest.");
      }
    }

    EcPoint ephemeralEcdhP256Point;
    EcPoint ephemeralEcdhP384Point;
    byte[] xdhPublicKey;
    int namedGroup;
    // Chooses the ServerHello key share: the XDH public key when one was computed, else the
    // secp256r1 point, else for a HelloRetryRequest the XDH group from the client's support, else
    // secp384r1. Below TLS 1.3 no server key exists yet, so the last branch runs with a null
    // point.
    if (null != serverXdhPublicKey) {
      ephemeralEcdhP256Point = null;
      ephemeralEcdhP384Point = null;
      xdhPublicKey = serverXdhPublicKey;
      namedGroup = serverXdhPublicKey.length == 32 ? 29 : 30; // x25519 : x448
    }
    else if (null != serverEcdhP256Key) {
      ephemeralEcdhP256Point = serverEcdhP256Key == null ? null : serverEcdhP256Key.getPublicPoint();
      ephemeralEcdhP384Point = null;
      xdhPublicKey = null;
      namedGroup = 23; // secp256r1
    }
    else if (null != serverXdhKeyPair) {
      ephemeralEcdhP256Point = null;
      ephemeralEcdhP384Point = null;
      xdhPublicKey = null;
      namedGroup = clientHello.supportsX25519() ? 29 : 30; // x25519 : x448
    }
    else {
      ephemeralEcdhP256Point = null;
      ephemeralEcdhP384Point = serverEcdhP384Key == null ? null : serverEcdhP384Key.getPublicPoint();
      xdhPublicKey = null;
      namedGroup = 24; // secp384r1
    }
    // Without a shared secret no key share is sent:
    if (null == sharedSecret) {
      ephemeralEcdhP256Point = null;
      ephemeralEcdhP384Point = null;
      xdhPublicKey = null;
    }

    Log.debug("Sending TLS server key share with elliptic curve "
          + ClientHelloMessage.getNamedGroupName(namedGroup)
          + ".");

    // No ALPN protocol is selected; null goes to both ServerHello and EncryptedExtensions.
    String alpn = null;
    ServerHelloMessage hello = new ServerHelloMessage(validTls13ResponseToDraft,
                                                      helloRandom, sessionId, cipherSuite, version,
                                                      ephemeralEcdhP256Point, ephemeralEcdhP384Point, xdhPublicKey, namedGroup, alpn,
                                                      extensionResponse, renegotiationInfo, selectedPskIdentityIndex);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    hello.writeTo(os);

    byte[] msgBytes = os.toByteArray();
    // The ClientHello enters the transcript just before the ServerHello. Only for a
    // HelloRetryRequest is it replaced by its hash, built as bytes FE 00 00, then the digest
    // length (for example 0x20 for a 32-byte digest), then the digest.
    if(validTls13ResponseToDraft && !resumed && sharedSecret == null) {
      // Before a HelloRetryRequest the ClientHello is replaced in the transcript by
      // a message_hash message (type 254) containing its hash:
      Digest hasher = createTls13CipherSuite().getDigest().copy();
      hasher.update(clientHelloBytes);
      byte[] hashedReadMessage = new byte[4 + hasher.getDigestLength()];
      hashedReadMessage[0] = (byte) -2;
      hashedReadMessage[3] = (byte) hasher.getDigestLength();
      System.arraycopy(
        hasher.digest() ,0, hashedReadMessage,
        4, hasher.getDigestLength());
      handshakeMessages.write(hashedReadMessage);
    }
    else {
      handshakeMessages.write(clientHelloBytes);
    }

    // The ServerHello or HelloRetryRequest follows the ClientHello entry, so a second ClientHello
    // is recorded after both.
    handshakeMessages.write(msgBytes);

    this.serverRandom = hello.getRandom();

    context.send(msgBytes, 22);

    // Send other messages and set state:
    if(validTls13ResponseToDraft) {
      // After a HelloRetryRequest the state waits for the second ClientHello and nothing else is
      // sent.
      if(!resumed) {
        if(null == sharedSecret) {
          this.state = TLS13_HELLO_RETRY_SENT;
          return;
        }
        // A full handshake derives the handshake secret without a PSK. A failed binder check above
        // may have left a secret derived from a ticket, and this replaces it.
        handshakeSecret = deriveHandshakeSecret(null, sharedSecret);
      }

      // Now switch to encryption for the handshake traffic:
      installTls13Keys(deriveHandshakeTrafficSecrets(handshakeSecret), false, true);

      // Everything from EncryptedExtensions on is sent under the handshake keys just activated;
      // their traffic secrets cover the ClientHello and the ServerHello.
      EncryptedExtensionsMessage encryptedExtensionsMessage = new EncryptedExtensionsMessage(alpn, extensionResponse);
      ByteArrayOutputStream encryptedExtensionsOs = new ByteArrayOutputStream();
      encryptedExtensionsMessage.writeTo(encryptedExtensionsOs);

      byte[] encryptedExtensionsMsgBytes = encryptedExtensionsOs.toByteArray();
      handshakeMessages.write(encryptedExtensionsMsgBytes);
      context.send(encryptedExtensionsMsgBytes, 22);

      // A resumed TLS 1.3 session skips CertificateRequest, Certificate and CertificateVerify,
      // because the PSK stands in for them.
      if(!resumed) {
        if(requestClientAuth) {
          sendCertificateRequest(pick12, validTls13ResponseToDraft);
        }
        sendServerCertificate(hostname, validTls13ResponseToDraft);

        // sendServerCertificate has to run first because it picks selectedCredentials, which signs
        // the CertificateVerify.
        sendCertificateVerify(selectedCredentials, true, validTls13ResponseToDraft);
        encryptionActive = true;
      }

      // Sent for full and resumed TLS 1.3 handshakes alike, under the handshake keys.
      sendFinished(validTls13ResponseToDraft);

      // Application secrets cover the transcript through the server Finished. The write side
      // switches now so data can follow; the read side switches in verifyFinished after the client
      // Finished.
      Tls13CipherSuite suite = createTls13CipherSuite();
      deriveApplicationTrafficSecrets(suite);
      installTls13Keys(suite, true, false);
      context.activatePendingWriteCipher();
    }
    else if ( ! resumed) {
      // TLS 1.2 or older
      sendServerCertificate(hostname, validTls13ResponseToDraft);
      // ServerKeyExchange is sent only for ECDHE suites; with suite 47 the client encrypts the
      // premaster secret to the certificate instead.
      if(TlsCipherSuite.isEcdhe(cipherSuite)) {
        sendServerKeyExchange();
      }
      if(requestClientAuth) {
        sendCertificateRequest(pick12, validTls13ResponseToDraft);
      }
      // sendServerHelloDone moves the state to CREQ_SENT to wait for the client flight.
      sendServerHelloDone();
    }
    else {
      // Resumed TLS 1.2 or older session
      computeKeys(false);
      // Resumed TLS 1.2: keys come from the cached master secret, and the server sends
      // ChangeCipherSpec and Finished first. The state stays CERT_SENT until the client's
      // ChangeCipherSpec arrives.
      context.sendChangeCipherSpec();
      sendFinished(validTls13ResponseToDraft);
    }
  }


  /**
   * The credentials for the SNI host name, which may be null, are chosen here and kept for signing
   * and decryption later.
   */
  private final void sendServerCertificate(String hostname, boolean tls13) throws TlsHandshakeException, IOException {
    // Determine the identity for the requested host name:
    this.selectedCredentials = sessionCache.getCredentials(hostname);
    CertificateMessage cert = new CertificateMessage(selectedCredentials.getCertificates(), null, tls13);

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    cert.writeTo(os);

    byte[] msgBytes = os.toByteArray();

    handshakeMessages.write(msgBytes);
    context.send(msgBytes, 22);
  }


  /**
     Generates the ephemeral server key for the key agreement on a curve supported by the client.
     @param forSignatureTls13 Determines if the key serves for TLS 1.3 which also allows X25519 and X448
     and a HelloRetryRequest if no key can be generated.
     */
  private final void generateServerEphemeralKey(boolean forSignatureTls13) throws TlsHandshakeException, IOException {

    // XDH is used only for TLS 1.3, X25519 before X448. A failure to create the pair is only
    // logged, so the ECDH curves below are tried next.
    if (forSignatureTls13  &&
        (clientHello.supportsX25519() || clientHello.supportsX448())) {

      try {
        KeyPairGenerator kpgXdh = KeyPairGenerator.getInstance("XDH");
        kpgXdh.initialize(clientHello.supportsX25519() ? 255 : 448);
        serverXdhKeyPair = kpgXdh.generateKeyPair();
      }
      catch (Exception e) {
        Log.notice("Ephemeral ECDH 25519 or 448 server key generation "
              + "only available with JDK 11 or higher: "
              + e.getMessage());
      }
    }

    // secp256r1 is preferred over secp384r1, and at most one ECDH pair is made.
    if ( null == serverXdhKeyPair &&  clientHello.supportsSecp256r1()) {
      try {
        serverEcdhP256Key = new EcP256KeyPairGenerator().generateKeyPair(this.random);
      }
      catch (Exception e) {
        throw new TlsHandshakeException("Ephemeral ECDH secp256r1 server key generation failed: "
          + e.getMessage());
      }
    }
    else if ( null == serverXdhKeyPair &&  clientHello.supportsSecp384r1()) {
      try {
        serverEcdhP384Key = new EcP384KeyPairGenerator().generateKeyPair(this.random);
      }
      catch (Exception e) {
        throw new TlsHandshakeException("Ephemeral ECDH secp384r1 server key generation failed: "
          + e.getMessage());
      }
    }

    // No usable curve is fatal for TLS 1.2 and older, where an ECDHE suite is already chosen. For
    // TLS 1.3 the caller answers with a HelloRetryRequest.
    if (null == serverXdhKeyPair &&  null == serverEcdhP256Key  &&  null == serverEcdhP384Key) {
      if ( ! forSignatureTls13) {
        context.send(TlsAlert.create(71, 2), 21);
        throw new TlsHandshakeException("Cannot initiate ECDHE since the client does not "
          + "support neither the elliptic curve "
          + "secp256r1 nor secp384r1 nor 25519 or 448. It should not say "
          + "that it supports ECDHE cipher suites then.");
      }
      Log.notice("Must send a HelloRetryRequest since the client did not send a "
        + "key share neither for the elliptic curve "
        + "secp256r1 nor secp384r1 nor 25519 or 448.");
    }

    // For versions above 2 the ServerKeyExchange is signed with rsa_pkcs1_sha256, so clients that
    // do not list it are refused.
    if (2 < context.getVersion() && !clientHello.supportsRsaSha256()) {
      context.send(TlsAlert.create(71, 2), 21);
      throw new TlsHandshakeException("Cannot initiate ECDHE since the client does not "
        + "support RSA with SHA256.");
    }
  }

  /**
    Does the ephemeral key generation and sends the signed server key exchange message.
    */
  private final void sendServerKeyExchange() throws TlsHandshakeException, IOException {
    // The curve follows whichever ECDH pair was created, and its named group is 23 or 24 to match.
    generateServerEphemeralKey(false);
    boolean useTls12 = 2 < context.getVersion();
    ServerKeyExchangeMessage sk = new ServerKeyExchangeMessage(
      serverEcdhP256Key == null ? null : serverEcdhP256Key.getPublicPoint(),
      serverEcdhP384Key == null ? null : serverEcdhP384Key.getPublicPoint(),
      serverEcdhP256Key != null ? 23 : 24, // secp256r1 : secp384r1
      useTls12, 1025); // rsa_pkcs1_sha256

    // serverRandom is already set, because sendServerHello stores it before calling this.
    byte[] partToSign = sk.getSignedData(clientHello.getRandom(), serverRandom);

    boolean peerSupportsTls12 = false;

    // getModulusLength gives the expected signature length in bytes. A signature one byte longer,
    // for example 257 bytes for a 256-byte modulus, has its first byte dropped.
    int signatureLen = selectedCredentials.getCertificates()[0].getModulusLength();

    // Hash and sign the above generated part:
    byte[] sig = selectedCredentials.sign(partToSign,
      useTls12 ? new Sha256Digest() : null, peerSupportsTls12);
    if(sig.length > signatureLen) {
      byte[] newSig = new byte[signatureLen];
      System.arraycopy(sig, 1, newSig, 0, signatureLen);
      sig = newSig;
    }

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    sk.writeTo(os, sig);

    byte[] msgBytes = os.toByteArray();

    handshakeMessages.write(msgBytes);
    context.send(msgBytes, 22);
  }

  /**
     Send a Certificate Request message to the client.
    */
  private final void sendCertificateRequest(boolean afterHashAwareSignature, boolean tls13)
    throws TlsHandshakeException, IOException {
    // Sent with a null context. In TLS 1.3 it goes out while the handshake keys are active.
    CertificateRequestMessage certreq = new CertificateRequestMessage(afterHashAwareSignature, tls13, null);

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    certreq.writeTo(os);

    byte[] msgBytes = os.toByteArray();

    handshakeMessages.write(msgBytes);
    context.send(msgBytes, 22);
  }


  /**
    Sends a server hello done message to the client.
    */
  private final void sendServerHelloDone() throws TlsHandshakeException, IOException
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    ServerHelloDoneMessage.write(os);

    byte[] msgBytes = os.toByteArray();

    handshakeMessages.write(msgBytes);
    context.send(msgBytes, 22);
    // The server now waits for the client flight, whether or not a certificate was requested.
    state = CREQ_SENT;
  }

  /**
     Decrypts the received premaster secret using the server certificate
     and its private key.
     @param encPremaster The data holding encrypted premaster secret.
     @return the premaster secret to be used for the session.
    */
  private final byte[] decryptPremasterSecret(byte[] encPremaster) {
    // No failure is reported to the client. A decryption error, a wrong length or a wrong version
    // each replace the premaster secret with 48 random bytes, so the handshake goes on without
    // revealing which check failed.
    byte[] premaster;
    try {
      premaster = selectedCredentials.decrypt(encPremaster);
    }
    catch (Exception e) {
      // Continue with a random premaster-secret instead of reporting the failure.
      Log.warn("Decrypt or PKCS#1 check failed for TLS premaster-secret from client."
            + " Mismatch of my own key and certificate"
            + " or possible Bleichenbacher attack. " + e);

      premaster = new byte[48];
      random.nextBytes(premaster);
    }

    int len = premaster.length;
    // A correct premaster secret is 48 bytes: 2 version bytes followed by 46 random bytes.
    if(len != 48) {
      Log.warn("Unpadded TLS premaster-secret from client has wrong"
        + " length (" + len + "). Possible attack?");
      premaster = new byte[48];
      random.nextBytes(premaster);
    }

    int majVer = premaster[0] & 0xff;
    int minVer = premaster[1] & 0xff;

    // The first byte must be 3 and the second the version from the ClientHello; example: a peer
    // version of 3 requires bytes 03 03.
    int clientMinVersion = 3;
    int clientVersion = context.getPeerVersion();
    // Check the version to detect version rollback attacks:
    if(majVer != clientMinVersion || minVer != clientVersion) {
      Log.error("TLS Premaster-secret from client has wrong"
        + " version ("
        + majVer + "." + minVer + "). Possible"
        + " Klima-Pokorny-Rosa attack?");
      premaster = new byte[48];
      random.nextBytes(premaster);
    }

    // The version bytes are overwritten in every case, so a random replacement carries them too.
    premaster[0] = (byte) clientMinVersion;
    premaster[1] = (byte) clientVersion;
    return premaster;
  }

  /**
     Sends the client hello. For TLS 1.3, the ephemeral keys for the key shares are generated.
    */
  public void sendClientHello(
    int clientVersion, boolean tls13,
    byte[] sessionId, TlsCipherSuite resumedSuite, CertificateHolder[] resumedCerts, String serverName)
    throws TlsHandshakeException, IOException {
    // Callable only in IDLE, right after the client constructor or after a HelloRequest reset.
    if(state != IDLE) {
      throw new TlsHandshakeException("Cannot send client hello in this state ("
        + state + ")");
    }

    // A TLS 1.3 offer, or resumption data that is incomplete, gets a random 32-byte legacy session
    // ID. Otherwise the old ID is reused, and its master secret and certificates are kept for the
    // case that the server echoes it.
    if(tls13
       || sessionId == null
       || resumedSuite == null
       || resumedCerts == null) {
      legacySessionId = new byte[32];
      try {
        random.nextBytes(legacySessionId);
      }
      catch (Exception e) {
        throw new TlsHandshakeException(
          "Could not get random numbers for client hello's legacy_session_id: " + e);
      }
    }
    else {
      legacySessionId = sessionId;
      resumptionCertificates = resumedCerts;
      masterSecret = resumedSuite.getMasterSecret();
      Log.debug("Trying to resume the TLS session " + HexUtil.toHex(
                                                            sessionId));
    }

    // Offered suites by version, most preferred first, each list ending with 255 to request secure
    // renegotiation. The ServerHello check accepts the same suites for the negotiated version.
    int[] CIPHER_SUITES_TLS13 = new int[] {
      4865, 4866, 49199, 49200, 49191, 49195, 49196, 49172, 49171, 47, 255
    };

    int[] CIPHER_SUITES_TLS12 = new int[] {
      49199, 49200, 49191, 49195, 49196, 49172, 49171, 47, 255
    };

    int[] CIPHER_SUITES_TLS1011 = new int[] {
      49172, 49171, 47, 255
    };

    // TLS 1.3 list when tls13 is set, the TLS 1.2 list for versions above 2, otherwise the short
    // list.
    int[] cipherSuites =
      tls13 ? CIPHER_SUITES_TLS13
      : (clientVersion > 2 ? CIPHER_SUITES_TLS12 : CIPHER_SUITES_TLS1011);

    byte[] clientRandom = new byte[32];
    try {
      random.nextBytes(clientRandom);
    }
    catch (Exception e) {
      throw new TlsHandshakeException("Could not get random numbers for client hello: " + e);
    }

    // Prepare the ephemeral keys for the TLS 1.3 key shares:

    byte[] x25519PublicKey25519 = null;
    byte[] x25519PublicKey448 = null;
    // Shares for X25519, secp256r1 and secp384r1 are all offered so the server can pick one. If
    // X25519 generation fails it is only logged and that share is left out, while ECDH failures
    // are fatal.
    if (tls13) {
      try {
        // curve25519 is fixed to true, so only the X25519 share is ever filled and the X448 share
        // stays null.
        boolean curve25519 = true;
        KeyPairGenerator kpgXdh = KeyPairGenerator.getInstance("XDH");
        kpgXdh.initialize(curve25519 ? 255 : 448);
        clientXdhKeyPair = kpgXdh.generateKeyPair();
        KeyFactory keyFactory = KeyFactory.getInstance("XDH");
        Class xecpksclass = Class.forName("java.security.spec.XECPublicKeySpec");
        if ( null == xecpksclass) {
          throw new TlsHandshakeException("Class XECPublicKeySpec required "
            + "for X25519 or X448 as TLS client not found.");
        }
        KeySpec keySpec = keyFactory.getKeySpec(
          clientXdhKeyPair.getPublic(), xecpksclass);
        Method unsignedU = xecpksclass.getMethod("getU");
        if (null == unsignedU) {
          throw new TlsHandshakeException("Method XECPublicKeySpec.getU() required "
            + "for X25519 or X448 as TLS client not found.");
        }
        BigInteger unsignedInteger = (BigInteger)unsignedU.invoke(keySpec);
        if (null == unsignedInteger) {
          throw new TlsHandshakeException("The client's XECPublicKeySpec.getU() required "
            + "for X25519 or X448 as TLS client returned null.");
        }
        // Same conversion as on the server: fixed-length big-endian u, then reversed to
        // little-endian.
        byte[] publicKey = ArrayUtils.reverse(ArrayUtils.toFixedLength(unsignedInteger.toByteArray(), curve25519 ? 32 : 56));
        if (curve25519) {
          x25519PublicKey25519 = publicKey;
        }
        else {
          x25519PublicKey448 = publicKey;
        }
      }
      catch (Exception e) {
        Log.warn("XDH ephemeral key generation for TLS 1.3 client hello only available with JDK 11 or higher: " + e.getMessage());
      }

      try {
        clientEcdhP256Key = new EcP256KeyPairGenerator().generateKeyPair(this.random);
      }
      catch (Exception e) {
        throw new TlsHandshakeException("Could not generate an ephemeral secp256r1 key for TLS 1.3"
                                        + " client hello: " + e.getMessage());
      }

      try {
        clientEcdhP384Key = new EcP384KeyPairGenerator().generateKeyPair(this.random);
      }
      catch (Exception e) {
        throw new TlsHandshakeException("Could not"
                                        + " generate an ephemeral secp384r1 key for TLS 1.3 client hello: "
                                        + e.getMessage());
      }
    }
    else {
      // No key shares before TLS 1.3; the ECDH key is generated later in sendClientKeyExchange.
      clientEcdhP256Key = null;
      clientEcdhP384Key = null;
      clientXdhKeyPair = null;
    }

    clientHello = new ClientHelloMessage(
      clientVersion, tls13,
      clientRandom, legacySessionId, cipherSuites,
      clientEcdhP256Key == null ? null : clientEcdhP256Key.getPublicPoint(),
      clientEcdhP384Key == null ? null : clientEcdhP384Key.getPublicPoint(),
      x25519PublicKey25519, x25519PublicKey448,
      serverName);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    clientHello.writeTo(os);

    byte[] msgBytes = os.toByteArray();
    // The sent ClientHello starts the client transcript, since processHandshakeMessages never
    // writes type 1 itself.
    handshakeMessages.write(msgBytes);
    context.send(msgBytes, 22);
    state = HELLO_SENT;
  }

  /**
     Sends the client certificate requested by the server and, if a client certificate
     is available and allowed, the CertificateVerify message.
     For TLS 1.2 and older, also sends the client key exchange, the change cipher spec and the
     finished message.

     @throws IOException on write errors.
     */
  private final void sendClientCertificate(byte[] certificateRequestContext, boolean tls13) throws TlsHandshakeException, IOException {

    // An empty Certificate message is still sent when no certificate is available or its use is
    // not allowed.
    CertificateHolder[] authCertificates = null;
    if(null == certificateCredentials) {
      Log.info("TLS server requested client auth, but no client cert is available here.");
    }
    else if(!clientAuthAllowed) {
      Log.info("TLS server requested client auth, but client auth not allowed by us.");
    }
    else {
      Log.info("TLS server requested client auth.");
      authCertificates = certificateCredentials.getCertificates();
    }
    CertificateMessage cert = new CertificateMessage(
      authCertificates, certificateRequestContext, tls13);

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    cert.writeTo(os);

    byte[] msgBytes = os.toByteArray();

    handshakeMessages.write(msgBytes);
    context.send(msgBytes, 22);

    // TLS 1.2 and older: ClientKeyExchange must come before CertificateVerify, whose signature
    // covers the transcript including it. computeKeys creates the pending suite that sendFinished
    // needs.
    if(!tls13) {
      sendClientKeyExchange();
      computeKeys(true);
    }
    if(null != authCertificates) {
      Log.info("TLS server requested client auth. Will authenticate as "
        + authCertificates[0].getSubjectName() + ".");
      // CertificateVerify is sent only when a chain was sent, and it is signed with the same
      // credentials.
      sendCertificateVerify(certificateCredentials, false, tls13);
    }

    // In TLS 1.3 the caller sends Finished after it has set up the application keys.
    if(!tls13) {
      context.sendChangeCipherSpec();
      sendFinished(tls13);
    }
  }

  /**
     Generates the client's pre-master secret (PMS) either by an ECDH or XDH key agreement
     or, for RSA key exchange, by random, and sends the client key exchange message.
     */
  private final void sendClientKeyExchange() throws TlsHandshakeException, IOException
  {
    ClientKeyExchangeMessage ck;
    // useTls12 depends on the suite, not the version: an ECDHE suite uses the server's ephemeral
    // key, and anything else uses RSA key transport.
    boolean useTls12 = TlsCipherSuite.isEcdhe(cipherSuite);
    if (useTls12) {
      // Key exchange = XDH or ECDH
      if(null != peerXdhPublicKey) {
        // Taken when the ServerKeyExchange carried an XDH key. The peer key is rebuilt from its
        // little-endian u coordinate, as in the TLS 1.3 path.
        try {
          KeyFactory keyFactory = KeyFactory.getInstance("XDH");
          BigInteger u = new BigInteger(1, ArrayUtils.reverse(peerXdhPublicKey));

          KeySpec peerKeySpec;
          try {
            Class npsclass = Class.forName("java.security.spec.NamedParameterSpec");
            if ( null == npsclass) {
              throw new TlsHandshakeException("Class NamedParameterSpec required "
                + "for X25519 or X448 as TLS client not found.");
            }
            Constructor npsconst = npsclass.getConstructor(String.class);
            if ( null == npsconst) {
              throw new TlsHandshakeException("Constructor for NamedParameterSpec required "
                + "for X25519 or X448 as TLS client not found.");
            }
            Object params = npsconst.newInstance(
              peerXdhPublicKey.length == 32 ? "X25519" : "X448");

            Class xecpksclass = Class.forName("java.security.spec.XECPublicKeySpec");
            if ( null == xecpksclass) {
              throw new TlsHandshakeException("Class XECPublicKeySpec required "
                + "for X25519 or X448 as TLS client not found.");
            }
            Constructor xecpks = xecpksclass.getConstructor(AlgorithmParameterSpec.class,
              BigInteger.class);
            if ( null == xecpks) {
              throw new TlsHandshakeException("Constructor for XECPublicKeySpec required "
                + "for X25519 or X448 as TLS client not found.");
            }
            peerKeySpec = (KeySpec) xecpks.newInstance(params,
              u);
          }
          catch (Exception e) {
            Log.exception(e);
            throw new TlsHandshakeException("X25519 or X448 only available with JDK 11 or higher: " + e.getMessage());
          }
          PublicKey pubKey = keyFactory.generatePublic(peerKeySpec);

          // Fixed to true, so the reply is always a fresh X25519 pair and only the 25519 field of
          // the message is filled.
          boolean curve25519 = true;
          KeyPairGenerator kpgXdh = KeyPairGenerator.getInstance("XDH");
          kpgXdh.initialize(curve25519 ? 255 : 448);
          KeyPair newXdhKeyPair = kpgXdh.generateKeyPair();

          Class xecpksclass = Class.forName("java.security.spec.XECPublicKeySpec");
          if ( null == xecpksclass) {
            throw new TlsHandshakeException("Class XECPublicKeySpec required "
              + "for X25519 or X448 as TLS client not found.");
          }
          KeySpec keySpec = keyFactory.getKeySpec(
            newXdhKeyPair.getPublic(), xecpksclass);
          Method unsignedU = xecpksclass.getMethod("getU");
          if (null == unsignedU) {
            throw new TlsHandshakeException("Method XECPublicKeySpec.getU() required "
              + "for X25519 or X448 as TLS client not found.");
          }
          BigInteger unsignedInteger = (BigInteger)unsignedU.invoke(keySpec);
          if (null == unsignedInteger) {
            throw new TlsHandshakeException("The client's XECPublicKeySpec.getU() required "
              + "for X25519 or X448 as TLS client returned null.");
          }
          byte[] publicKey25519 = null;
          byte[] publicKey448 = null;
          byte[] publicKey = ArrayUtils.reverse(ArrayUtils.toFixedLength(unsignedInteger.toByteArray(), curve25519 ? 32 : 56));
          if (curve25519) {
            publicKey25519 = publicKey;
          }
          else {
            publicKey448 = publicKey;
          }
          KeyAgreement ka2 = KeyAgreement.getInstance("XDH");
          ka2.init(newXdhKeyPair.getPrivate());
          ka2.doPhase(pubKey, true);
          // The XDH output is the premaster secret.
          preMasterSecret = ka2.generateSecret();

          ck = new ClientKeyExchangeMessage(
            null, publicKey25519, publicKey448);
        }
        catch (Exception e) {
          context.send(TlsAlert.create(40, 2), 21);
          throw new TlsHandshakeException("XDH key agreement on client side for TLS 1.2 failed: " + e.getMessage());
        }
      } // if XDH
      else {
        // An ECDHE suite without a verified server key cannot continue.
        if (null == peerEcdhP256Point && null == peerEcdhP384Point) {
          context.send(TlsAlert.create(40, 2), 21);
          throw new TlsHandshakeException("Server chose an ECDH cipher suite but did not send a server "
            + "key exchange message for curve " + "secp256r1 nor secp384r1.");
        }
        EcKeyPair ek;

        try {
          EcPoint sharedPoint;
          if (null != peerEcdhP256Point) {
            // A fresh key pair on the server's curve; the premaster secret is the x coordinate of
            // the shared point.
            ek = peerEcdhP256Point.getCurve().generateKeyPair(this.random);
            sharedPoint = peerEcdhP256Point.getCurve()
              .multiply(ek.getPrivateKey(), peerEcdhP256Point);
          }
          else {
            ek = peerEcdhP384Point.getCurve().generateKeyPair(this.random);
            sharedPoint = peerEcdhP384Point.getCurve()
              .multiply(ek.getPrivateKey(), peerEcdhP384Point);
          }
          preMasterSecret = sharedPoint.getXBytes();
        }
        catch (Exception e) {
          context.send(TlsAlert.create(40, 2), 21);
          throw new TlsHandshakeException("ECDH key agreement on client side failed: " + e.getMessage());
        }
        ck = new ClientKeyExchangeMessage(ek.getPublicPoint(),
                                          null, null);
      }
    }
    else {
      // Key exchange = RSA
      byte[] randomPremaster = new byte[46];
      // 46 random bytes go into the message together with the server certificate and this side's
      // maximum version. The message then provides the premaster secret read back below.
      try {
        random.nextBytes(randomPremaster);
      }
      catch (Exception e) {
        throw new TlsHandshakeException("Could not get random numbers for client random: " + e);
      }

      ck = new ClientKeyExchangeMessage(randomPremaster,
        peerCertificates[0], context.getMaxVersion());
    }
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    ck.writeTo(os);

    byte[] msgBytes = os.toByteArray();
    // For RSA the premaster secret is only known after the message object has built it.
    if (!useTls12) {
      this.preMasterSecret = ck.getPreMasterSecret();
    }
    handshakeMessages.write(msgBytes);
    context.send(msgBytes, 22);
  }

  /**
     Computes the hash of the TLS 1.3 CertificateVerify content: 64 spaces, the context string,
     a zero byte and the transcript hash.
     @param d the digest to use; it is reset first.
     @param serverSide Determines if the server's or the client's context string is used.
     */
  private final static byte[] certificateVerifyContent(Digest d, boolean serverSide, byte[] msg) {
    // Example: with SHA-256 the digest covers 64 + 33 + 1 + 32 = 130 bytes, since both context
    // strings are 33 bytes long. Resetting first makes the result independent of what the digest
    // held before.
    d.reset();
    byte[] spaces = new byte[64];
    Arrays.fill(spaces, (byte) 32);
    d.update(spaces);
    d.update((serverSide ? "TLS 1.3, server CertificateVerify" : "TLS 1.3, client CertificateVerify").getBytes(StandardCharsets.UTF_8));
    d.update(new byte[1]);
    d.update(msg);
    return d.digest();
  }

  private final void sendCertificateVerify(CredentialSet credentials,
    boolean serverSide, boolean useTls13)
    throws TlsHandshakeException, IOException
  {
    // Signs the transcript so far, which does not yet include this message.
    boolean pick12 = 2 < context.getVersion();
    int signatureLen = credentials
      .getCertificates()[0].getModulusLength();
    byte[] handshakeMessageBytes = handshakeMessages.toByteArray();
    Tls13CipherSuite cipherSuiteTls13 = null;
    Digest hasher;
    byte[] hashedMessages;
    boolean pss;
    // TLS 1.3: the transcript hash is wrapped by certificateVerifyContent with this side's context
    // string, reusing the same digest object. RSA keys sign with PSS.
    if(useTls13) {
      cipherSuiteTls13 = createTls13CipherSuite();
      hasher = cipherSuiteTls13.getDigest().copy();
      hasher.update(handshakeMessageBytes);
      hashedMessages = certificateVerifyContent(hasher, serverSide, hasher.digest());
      // RSA keys sign with PSS in TLS 1.3:
      pss = !credentials.isEcc();
    }
    else if(pick12) {
      // TLS 1.2: SHA-1 for ECC keys and SHA-256 for RSA, matching the ecdsa_sha1 and
      // rsa_pkcs1_sha256 schemes set below.
      pss = false;
      if(credentials.isEcc()) {
        hasher = new Sha1Hash();
        hasher.update(handshakeMessageBytes);
        hashedMessages = hasher.digest();
      }
      else {
        hasher = new Sha256Digest();
        hasher.update(handshakeMessageBytes);
        hashedMessages = hasher.digest();
      }
    }
    else {
      // Before TLS 1.2: RSA only, over 36 bytes made of the MD5 hash (16) followed by the SHA-1
      // hash (20).
      pss = false;
      hasher = null;
      if (credentials.isEcc()) {
        throw new TlsHandshakeException("TLS authentication using an ECC key only works with at least TLS 1.2");
      }
      Md5Digest md5 = new Md5Digest();
      md5.update(handshakeMessageBytes);
      byte[] hash1 = md5.digest();

      Sha1Hash sha1 = new Sha1Hash();
      sha1.update(handshakeMessageBytes);
      byte[] hash2 = sha1.digest();
      hashedMessages = new byte[16 + 20];
      System.arraycopy(hash1, 0, hashedMessages, 0, 16);
      System.arraycopy(hash2, 0, hashedMessages, 16, 20);
    }
    byte[] sig = credentials.sign(hashedMessages, hasher, pss);

    // RSA signatures longer than the modulus length lose their first byte, as in
    // sendServerKeyExchange; ECDSA signatures are left as they are.
    if(!credentials.isEcc() && sig.length > signatureLen) {
      byte[] newSig = new byte[signatureLen];
      System.arraycopy(sig, 1, newSig, 0, signatureLen);
      sig = newSig;
    }

    // For TLS 1.3 the signature scheme comes from the cipher suite for the key type.
    int algorithm = useTls13 ? (credentials.isEcc()
      ? cipherSuiteTls13.getEcdsaSignatureScheme() : cipherSuiteTls13.getRsaSignatureScheme())
      : (credentials.isEcc() ? 515 : 1025); // ecdsa_sha1 : rsa_pkcs1_sha256
    CertificateVerifyMessage cv = new CertificateVerifyMessage(sig, pick12, algorithm);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    cv.writeTo(os);

    byte[] msgBytes = os.toByteArray();

    handshakeMessages.write(msgBytes);
    context.send(msgBytes, 22);
    encryptionActive = true;
  }

  /**
   * Hashes the transcript without this Finished. For versions above 2 it uses the suite digest,
   * from the active suite in TLS 1.3 (the handshake keys) and from the pending one otherwise;
   * older versions use MD5 followed by SHA-1.
   */
  private final void sendFinished(boolean useTls13) throws TlsHandshakeException, IOException
  {
    byte[] handshakeMessageBytes = handshakeMessages.toByteArray();
    boolean tls12 = 2 < context.getVersion();
    byte[] hashedHandshakeMessages;
    if (tls12) {
      Digest hasher =
        (useTls13 ? context.getActiveCipherSuite() : context.getPendingCipherSuite())
        .getDigest().copy();
      hasher.update(handshakeMessageBytes);
      hashedHandshakeMessages = hasher.digest();
    }
    else {
      Md5Digest tmpMd5 = new Md5Digest();
      tmpMd5.update(handshakeMessageBytes);
      byte[] tmpMd5Bytes = tmpMd5.digest();

      Sha1Hash tmpSha1 = new Sha1Hash();
      tmpSha1.update(handshakeMessageBytes);
      byte[] tmpSha1Bytes = tmpSha1.digest();

      byte[] handshakeHashBytes = new byte[16 + 20]; // from MD5 and from SHA-1
      System.arraycopy(tmpMd5Bytes, 0, handshakeHashBytes, 0, 16);
      System.arraycopy(tmpSha1Bytes, 0, handshakeHashBytes, 16, 20);
      hashedHandshakeMessages = handshakeHashBytes;
    }

    // Only the server constructor sets sessionCache, so it decides the role.
    boolean serverSide = null != sessionCache;
    byte[] vd;
    // TLS 1.3 verify data: an HMAC over the transcript hash, keyed with the finished key expanded
    // from this side's handshake traffic secret.
    if(useTls13) {
      Digest d1 = context.getActiveCipherSuite()
        .getDigest().copy();
      byte[] finishedKey = hkdfExpandLabel(d1, serverSide ? serverHandshakeTrafficSecret : clientHandshakeTrafficSecret, "finished", new byte[0], d1.getDigestLength());
      HmacPrf prf1 = new HmacPrf(d1);
      vd = prf1.mac(hashedHandshakeMessages, finishedKey);
    }
    else {
      // TLS 1.2 and older: 12 bytes of PRF output from the master secret, using the label for this
      // side's role.
      vd = prf(
        tls12 ? context.getPendingCipherSuite()
        .getDigest().copy() : null,
        this.masterSecret,
        serverSide ? "server finished" : "client finished",
        hashedHandshakeMessages, 12);
    }

    FinishedMessage fm = new FinishedMessage(vd);
    ByteArrayOutputStream osf = new ByteArrayOutputStream();
    fm.writeTo(osf);

    byte[] msgBytes = osf.toByteArray();

    // Written to the transcript after the verify data is computed, so the peer's Finished and
    // later secrets cover it.
    handshakeMessages.write(msgBytes);
    context.send(msgBytes, 22);
  }

  /**
   * Each ticket lives 2 * 60 * 60 = 7200 seconds and has a random age add, a nonce from the
   * counter and an 8-byte random ticket value.
   */
  private final void sendNewSessionTicket(byte[] resumptionMasterSecret) throws TlsHandshakeException, IOException {
    long ticketLifeTimeSecs = 2 * 60 * 60;
    long ticketAgeAdd = random.nextInt();
    byte[] ticketNonce = ArrayUtils.toBytes(ticketNonceCounter++);
    byte[] ticket = new byte[8];
    random.nextBytes(ticket);
    NewSessionTicketMessage sessionTicketMessage = new NewSessionTicketMessage(ticketLifeTimeSecs, ticketAgeAdd, ticketNonce, ticket, -1L);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    sessionTicketMessage.writeTo(os);

    byte[] msgBytes = os.toByteArray();

    // Tickets are sent but not written to the transcript.
    context.send(msgBytes, 22);

    Digest d1 = context.getActiveCipherSuite()
      .getDigest().copy();
    // The cached PSK is HKDF-Expand-Label(resumption master secret, "resumption", nonce, hash
    // length), so each nonce gives a different PSK.
    byte[] ticketPsk = hkdfExpandLabel(d1, resumptionMasterSecret, "resumption", ticketNonce, d1.getDigestLength());
    sessionCache.addTicket(new SessionTicket(ticket, ticketPsk, context.getSessionCipherSuite().getId(), context.getPeerCertificates()));
  }


  /**
     Derives the premaster secret from the client key exchange message and computes the keys.
     */
  private final void processClientKeyExchange(ClientKeyExchangeMessage ck) throws TlsHandshakeException, IOException {

    // No server ECDH key means RSA key exchange was chosen.
    if (null == serverEcdhP256Key  && null == serverEcdhP384Key) {
      this.preMasterSecret = decryptPremasterSecret(ck.getEncryptedPreMasterSecret());
    }
    else {
      try {
        // ECDH with whichever server pair exists, secp256r1 first.
        EcPoint clientPoint = ck.getEcPoint();
        EcKeyPair serverKey = serverEcdhP256Key == null ? serverEcdhP384Key : serverEcdhP256Key;
        preMasterSecret = serverKey.getPublicPoint().getCurve()
          .multiply(serverKey.getPrivateKey(), clientPoint).getXBytes();
      }
      catch (Exception e) {
        context.send(TlsAlert.create(40, 2), 21);
        throw new TlsHandshakeException("ECDH key agreement with secp256r1 or secp384r1 on server side failed: " + e.getMessage());
      }
    }
    // Sets the pending suite before the client's ChangeCipherSpec and Finished arrive.
    computeKeys(true);
  }

  /**
     Creates the cipher suite for TLS 1.2 and older, computes the master secret if requested,
     derives the key block and sets the cipher suite as pending on the context.
     */
  private final void computeKeys(boolean computeMasterSecret) throws TlsHandshakeException
  {
    // Flags for versions above 1 and above 2.
    boolean tls11 = 1 < context.getVersion();
    boolean tls12 = 2 < context.getVersion();
    // The master secret seed is the client random followed by the server random; the key expansion
    // seed below reverses the order.
    byte[] seed = new byte[64];
    System.arraycopy(clientHello.getRandom(), 0, seed, 0, 32);
    System.arraycopy(serverRandom, 0, seed, 32, 32);

    TlsCipherSuite useCipher;
    // Only the suite IDs listed here can be keyed; any other, including the TLS 1.3 IDs, throws.
    switch (this.cipherSuite) {
      case 47: // TLS_RSA_WITH_AES_128_CBC_SHA
        useCipher = new RsaAes128CbcSha();
        break;
      case 49171: // TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA
        useCipher = new EcdheRsaAes128CbcSha();
        break;
      case 49172: // TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA
        useCipher = new EcdheRsaAes256CbcSha();
        break;
      case 49191: // TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256
        useCipher = new EcdheRsaAes128CbcSha256();
        break;
      case 49195: // TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256
        useCipher = new EcdheEcdsaAes128GcmSha256();
        break;
      case 49196: // TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384
        useCipher = new EcdheEcdsaAes256GcmSha384();
        break;
      case 49199: // TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256
        useCipher = new EcdheRsaAes128GcmSha256();
        break;
      case 49200: // TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384
        useCipher = new EcdheRsaAes256GcmSha384();
        break;
      default:
        throw new TlsHandshakeException("Unknown server chosen cipher suite "
          + Integer.toHexString(this.cipherSuite));
    }

    Log.debug("TLS cipher = " + useCipher);

    // Skipped for resumption, where masterSecret was loaded from the stored session.
    if(computeMasterSecret) {
      masterSecret = prf(tls12 ? useCipher.getDigest().copy() : null, this.preMasterSecret,
          "master secret", seed, 48);
    }
    int ivLen = useCipher.getIvLength();
    int hashLen = useCipher.getMacKeyLength();
    int initLen = useCipher.getKeyLength();

    byte[] seed2 = new byte[64];
    System.arraycopy(serverRandom, 0, seed2, 0, 32);
    System.arraycopy(clientHello.getRandom(), 0, seed2, 32, 32);

    // The IVs are taken from the key block for TLS 1.0 and for TLS 1.2 cipher suites with a fixed IV part:
    boolean generateIv = !(tls11 && (!tls12 || useCipher.getFixedIvLength() <= 0));
    // IVs come from the key block when the version is at most 1, and for TLS 1.2 suites with a
    // fixed IV part; otherwise none are generated. Example: version 2 makes tls11 true and tls12
    // false, so generateIv is false.
    int keyBlockLen = generateIv ?
      (tls12 ? useCipher.getFixedIvLength() :
        ivLen) : 0;
    byte[] clientIv = generateIv ? new byte[keyBlockLen] : null;
    byte[] serverIv = generateIv ? new byte[keyBlockLen] : null;

    // Key block length is 2 * (IV part + key + MAC key), with MAC keys left out for AEAD suites;
    // example: MAC key 20, key 16 and IV 16 give 2 * 52 = 104 bytes.
    byte[] keyBlock = prf(
      tls12 ? useCipher.getDigest()
      .copy() : null,
      masterSecret, "key expansion",
      seed2, 2 * (keyBlockLen + initLen + (useCipher.isAead() ? 0 : hashLen)));
    byte[] clientHashSecret = useCipher.isAead() ? null : new byte[hashLen];
    byte[] serverHashSecret = useCipher.isAead() ? null : new byte[hashLen];
    byte[] clientCipherKey = new byte[initLen];
    byte[] serverCipherKey = new byte[initLen];
    int j = 0;
    // Key block order: client MAC key, server MAC key, client key, server key, client IV, server
    // IV.
    if(!useCipher.isAead()) {
      System.arraycopy(keyBlock, j, clientHashSecret, 0, hashLen);
      j += hashLen;
      System.arraycopy(keyBlock, j, serverHashSecret, 0, hashLen);
      j += hashLen;
    }
    System.arraycopy(keyBlock, j, clientCipherKey, 0, initLen);
    j += initLen;
    System.arraycopy(keyBlock, j, serverCipherKey, 0, initLen);
    if(generateIv) {
      j += initLen;
      System.arraycopy(keyBlock, j, clientIv, 0, keyBlockLen);
      System.arraycopy(keyBlock, j + keyBlockLen, serverIv, 0, keyBlockLen);
    }

    // The last argument passes the server role, taken from whether sessionCache is set.
    useCipher.init(clientHashSecret, serverHashSecret, clientCipherKey,
      serverCipherKey, clientIv, serverIv, masterSecret,
      null != sessionCache);

    // Installed as pending, not active.
    context.setPendingCipherSuite(useCipher);
  }

  /**
     Computes the verify data expected in the peer's finished message.
     */
  private final byte[] expectedPeerVerifyData(boolean useTls13) {
    // Mirror of sendFinished with the roles swapped: the server expects the "client finished"
    // label or the client traffic secret, and the client the reverse. It must run before the
    // peer's Finished is written to the transcript.
    byte[] handshakeMessageBytes = handshakeMessages.toByteArray();
    boolean tls12 = 2 < context.getVersion();

    byte[] hashedHandshakeMessages;
    if (tls12) {
      Digest hasher =
        (useTls13 ? context.getActiveCipherSuite() : context.getPendingCipherSuite())
        .getDigest().copy();
      hasher.update(handshakeMessageBytes);
      hashedHandshakeMessages = hasher.digest();
    }
    else {
      Md5Digest tmpMd5 = new Md5Digest();
      tmpMd5.update(handshakeMessageBytes);
      byte[] tmpMd5Bytes = tmpMd5.digest();

      Sha1Hash tmpSha1 = new Sha1Hash();
      tmpSha1.update(handshakeMessageBytes);
      byte[] tmpSha1Bytes = tmpSha1.digest();

      byte[] handshakeHashBytes = new byte[16 + 20]; // from MD5 and from SHA-1
      System.arraycopy(tmpMd5Bytes, 0, handshakeHashBytes, 0, 16);
      System.arraycopy(tmpSha1Bytes, 0, handshakeHashBytes, 16, 20);
      hashedHandshakeMessages = handshakeHashBytes;
    }

    boolean serverSide = null != sessionCache;
    byte[] vd;
    if(useTls13) {
      Digest d1 = context.getActiveCipherSuite()
        .getDigest().copy();
      byte[] finishedKey = hkdfExpandLabel(d1, serverSide ? clientHandshakeTrafficSecret : serverHandshakeTrafficSecret, "finished", new byte[0], d1.getDigestLength());
      HmacPrf prf1 = new HmacPrf(d1);
      vd = prf1.mac(hashedHandshakeMessages, finishedKey);
    }
    else {
      vd = prf(
        tls12 ? context.getPendingCipherSuite()
        .getDigest().copy() : null,
        this.masterSecret,
        serverSide ? "client finished"
        : "server finished",
        hashedHandshakeMessages, 12);
    }
    return vd;
  }


  /**
     Verifies the peer's certificate verify message against the peer's certificate.
     @param serverSide true if the server verifies the client's message.
     @throws IOException on read errors
     */
  private final void verifyCertificateVerify(CertificateVerifyMessage cvm, boolean serverSide,
    byte[] rawMessage)
    throws TlsHandshakeException, IOException {

    boolean pick12 = 2 < context.getVersion();
    boolean tls13Draft = context.isTls13();
    // A CertificateVerify without a peer certificate fails with a fatal alert.
    if(null == peerCertificates
      || peerCertificates.length == 0) {

      context.send(TlsAlert.create(51, 2), 21);
      throw new TlsHandshakeException("client cert verify: no cert");
    }

    CertificateHolder cert = peerCertificates[0];
    EcPoint certEcPoint = cert.getEcPublicKey();
    byte[] handshakeMessageBytes = handshakeMessages.toByteArray();

    boolean pss = false;
    Digest hasher = null;
    byte[] hashedHandshakeMessages;

    // For versions above 2 the message names its signature scheme, which picks the digest and
    // whether PSS is used; any scheme not listed fails.
    if(pick12) {
      switch (cvm.getAlgorithm()) {
        case 513:  // rsa_pkcs1_sha1
        case 515:  // ecdsa_sha1
          hasher = new Sha1Hash();
          break;
        case 1025: // rsa_pkcs1_sha256
        case 1027: // ecdsa_secp256r1_sha256
          hasher = new Sha256Digest();
          break;
        case 1281: // rsa_pkcs1_sha384
        case 1283: // ecdsa_secp384r1_sha384
          hasher = new Sha384Digest();
          break;
        case 1537: // rsa_pkcs1_sha512
        case 1539: // ecdsa_secp521r1_sha512
          hasher = new Sha512Digest();
          break;
        case 2052: // rsa_pss_rsae_sha256
        case 2057: // rsa_pss_pss_sha256
          pss = true;
          hasher = new Sha256Digest();
          break;
        case 2053: // rsa_pss_rsae_sha384
        case 2058: // rsa_pss_pss_sha384
          pss = true;
          hasher = new Sha384Digest();
          break;
        case 2054: // rsa_pss_rsae_sha512
        case 2059: // rsa_pss_pss_sha512
          pss = true;
          hasher = new Sha512Digest();
          break;
        default:
          context.send(TlsAlert.create(51, 2), 21);
          throw new TlsHandshakeException("Client cert verify: Client chose "
            + "an algorithm not advertised in the "
            + "CertificateRequest message "
            + Integer.toHexString(cvm.getAlgorithm()));
      }
      Digest transcriptHasher;
      // In TLS 1.3 the transcript is hashed with the suite digest, while the scheme's digest is
      // used for the signed content below.
      if (tls13Draft) {
        transcriptHasher = createTls13CipherSuite().getDigest().copy();
      }
      else {
        // In TLS 1.2 the scheme's digest hashes the transcript directly, and that hash is what was
        // signed.
        transcriptHasher = hasher;
      }
      transcriptHasher.update(handshakeMessageBytes);
      hashedHandshakeMessages = transcriptHasher.digest();
    }
    else {
      // Older versions: SHA-1 alone for EC certificates, or 36 bytes of MD5 followed by SHA-1 for
      // RSA.
      Sha1Hash tmpSha1 = new Sha1Hash();
      tmpSha1.update(handshakeMessageBytes);
      byte[] tmpSha1Bytes = tmpSha1.digest();
      byte[] handshakeHashBytes;
      if(null != certEcPoint) {
        handshakeHashBytes = tmpSha1Bytes;
      }
      else {
        Md5Digest tmpMd5 = new Md5Digest();
        tmpMd5.update(handshakeMessageBytes);
        byte[] tmpMd5Bytes = tmpMd5.digest();

        handshakeHashBytes = new byte[16 + 20];
        // from MD5 and from SHA-1
        System.arraycopy(tmpMd5Bytes, 0, handshakeHashBytes, 0, 16);
        System.arraycopy(tmpSha1Bytes, 0, handshakeHashBytes, 16, 20);
      }
      hashedHandshakeMessages = handshakeHashBytes;
    }

    if(tls13Draft) {
      // !serverSide selects the peer's context string: a server checks the client string, a client
      // the server string.
      hashedHandshakeMessages = certificateVerifyContent(hasher.copy(), !serverSide, hashedHandshakeMessages);
    }
    byte[] sigHash = cvm.getSignature();

    // RSA: PSS goes through the verifier. Otherwise the signature is raised to the public
    // exponent, unpadded and compared with the expected hash.
    if(certEcPoint == null) {
      BigInteger exponent = new BigInteger(1, cert.getPublicExponent());
      BigInteger modulus = new BigInteger(1, cert.getModulus());

      boolean certCheckOK;

      if(pss) {
        RsaPublicKeyParams params = new RsaPublicKeyParams(modulus, exponent);
        certCheckOK = RsaPssVerifier.verify(sigHash,
          hashedHandshakeMessages, hasher.getDigestLength(),
          hasher.getAlgorithmId(), params);
      }
      else {
        // Transmit as big-endian:
        byte[] pkcsEnc = new BigInteger(1, sigHash).modPow(exponent, modulus).toByteArray();
        byte[] pkcs;
        try {
          pkcs = RsaPkcs1Verifier.unpad(pkcsEnc, pick12,
            hasher == null ? null : hasher.getAlgorithmId());
        }
        catch (ParseException err) {
          context.send(TlsAlert.create(51, 2), 21);
          throw new TlsHandshakeException("Client RSA cert verify = "
            + HexUtil.toHex(pkcsEnc));
        }

        certCheckOK = Arrays.equals(hashedHandshakeMessages, pkcs);
      }
      if(!certCheckOK) {
        context.send(TlsAlert.create(51, 2), 21);
        throw new TlsHandshakeException("TLS Certificate verification failed with algorithm="
          + Integer.toHexString(cvm.getAlgorithm()));
      }
    }
    else {
      boolean certCheckOK;
      try {
        // The ECDSA signature is parsed with CertificateParser and checked against the
        // certificate's public point.
        ParsedCertificate signature = CertificateParser.parse(sigHash);
        EcdsaVerifier verifier = new EcdsaVerifier(cert.getEcPublicKey().getCurve());
        certCheckOK = verifier.verify(signature, hashedHandshakeMessages, certEcPoint);
      } catch (ParseException e) {
        context.send(TlsAlert.create(51, 2), 21);
        throw new TlsHandshakeException("Client ECDSA cert verify could not be checked: " + e.getMessage());
      }
      if (!certCheckOK) {
        context.send(TlsAlert.create(51, 2), 21);
        throw new TlsHandshakeException("Client ECDSA cert verify: wrong hash. Alg=" + cvm.getAlgorithm());
      }
    }

    // The certificate verify message is added to the transcript only after its verification:
    handshakeMessages.write(rawMessage);
  }

  /**
     Verifies the peer's finished message. On the TLS 1.3 server side, the new session tickets
     are sent afterwards.
     @throws IOException on write errors, TlsHandshakeException if the verify data is wrong.
     */
  private final void verifyFinished(FinishedMessage fm, boolean serverSide, byte[] rawMessage)
    throws TlsHandshakeException, IOException
  {
    // The expected data is computed before the peer's Finished is written, and the message is
    // written even when the comparison fails and throws.
    boolean tls13Draft = context.isTls13();
    byte[] vd = expectedPeerVerifyData(tls13Draft);

    handshakeMessages.write(rawMessage);
    if(Arrays.equals(vd, fm.getVerifyData())) {
      Log.debug("Peer's finished msg is ok. The current "
        + "session is " + (resumed ? "reused." : "new."));
      // On a TLS 1.3 server the read side switches to application keys, then six tickets are sent.
      // Their resumption master secret is derived over the transcript that now includes the client
      // Finished.
      if(tls13Draft && serverSide) {
        context.activatePendingReadCipher();

        byte[] resumptionMasterSecret = deriveResumptionMasterSecret(createTls13CipherSuite());
        for (int i = 0; i < 6; i++) {
          sendNewSessionTicket(resumptionMasterSecret);
        }
      }
    }
    else {
      throw new TlsHandshakeException("Peer's finished msg contains wrong verify data.");
    }
  }

  /**
     Verifies the server's key exchange message and stores the server's ephemeral public keys.
     @throws IOException on read/write errors or if the server message is
     illegal. In the latter case, sends an Alert.
     */
  private final void processServerKeyExchange(ServerKeyExchangeMessage sk)
    throws TlsHandshakeException, IOException
  {
    // Missing server certificates raise NullPointerException, not a handshake exception.
    if(null == peerCertificates
      || peerCertificates.length < 1
      || null == peerCertificates[0]) {
      throw new NullPointerException("No server cert available to verify the"
        + " ServerKeyExchange message.");
    }
    boolean pick12 = 2 < context.getVersion();
    byte[] exKeyExchangeData;
    // A failure to build the signed data is answered with a fatal alert before the exception is
    // rethrown.
    try {
      exKeyExchangeData = sk.getSignedData(
        clientHello.getRandom(), this.serverRandom);
    }
    catch (TlsHandshakeException e) {
      context.send(TlsAlert.create(51, 2), 21);
      throw e;
    }

    byte[] certSign = sk.getSignature();

    CertificateHolder servCert = peerCertificates[0];
    EcPoint certEcPoint = servCert.getEcPublicKey();

    boolean certCheckOK;
    if(certEcPoint != null) {
      try {
        ParsedCertificate signature = CertificateParser.parse(certSign);
        EcdsaVerifier verifier = new EcdsaVerifier(certEcPoint.getCurve());
        certCheckOK = verifier.verify(signature, exKeyExchangeData, certEcPoint);
      }
      catch (Exception e) {
        Log.exception(e);
        context.send(TlsAlert.create(51, 2), 21);
        throw new TlsHandshakeException(
          "Client ECDSA server key exchange verification = "
            + HexUtil.toHex(certSign));
      }
    }
    else {
      // Digital certificate verification using RSA:
      BigInteger exponent = new BigInteger(1, servCert.getPublicExponent());
      BigInteger modulus = new BigInteger(1, servCert.getModulus());

      // PSS is used only for versions above 2 and when the message says so; the message's digest
      // supplies the hash length and algorithm ID.
      if(pick12 && sk.isPss()) {
        RsaPublicKeyParams params = new RsaPublicKeyParams(modulus, exponent);
        Digest sigDigest = sk.getDigest();
        certCheckOK = RsaPssVerifier.verify(certSign,
          exKeyExchangeData, sigDigest.getDigestLength(),
          sigDigest.getAlgorithmId(), params);
      }
      else {
        // Transmit as big-endian:
        byte[] pkcsEnc = new BigInteger(1, certSign).modPow(exponent, modulus).toByteArray();
        byte[] pkcs;
        try {
          pkcs = RsaPkcs1Verifier.unpad(pkcsEnc, pick12,
            pick12 ? sk.getDigest().getAlgorithmId() : null);
        }
        catch (ParseException err) {
          context.send(TlsAlert.create(51, 2), 21);
          throw new TlsHandshakeException("Client RSA server key exchange verification = "
            + HexUtil.toHex(pkcsEnc));
        }

        certCheckOK = Arrays.equals(exKeyExchangeData, pkcs);
      }
    }
    // The ephemeral keys are kept only after the signature matched.
    if(certCheckOK) {
      this.peerEcdhP256Point = sk.getEcdhP256Point();
      this.peerEcdhP384Point = sk.getEcdhP384Point();
      this.peerXdhPublicKey = sk.getXdhPublicKey();
    }
    else {
      context.send(TlsAlert.create(51, 2), 21);
      throw new TlsHandshakeException("Client server key exchange verification failed with algorithm="
        + Integer.toHexString(sk.getSignatureAlgorithm()));
    }
  }

  /**
     HKDF-Expand-Label of TLS 1.3 with the label prefix "tls13 ".
     */
  private static byte[] hkdfExpandLabel(Digest hasher,
                                           byte[] secret, String label,
                                           byte[] seed, int outputLengthBytes)
  {
    // Builds the HkdfLabel: 2-byte output length, 1-byte label length, "tls13 " + label, 1-byte
    // context length, context. Example: label "key", 16 bytes of output and an empty seed give 00
    // 10 09, then "tls13 key", then 00, 13 bytes in all.
    String s = "tls13 " + label;
    int labelLength = s.getBytes(StandardCharsets.UTF_8).length;

    byte[] hkdfLabel = new byte[3 + labelLength + 1 + seed.length];
    hkdfLabel[0] = (byte) ((outputLengthBytes >> 8) & 0xff);
    hkdfLabel[1] = (byte) (outputLengthBytes & 0xff);
    // Label and seed must each fit in 255 bytes, as only the low byte of their lengths is written.
    hkdfLabel[2] = (byte) (labelLength & 0xff);
    System.arraycopy(s.getBytes(StandardCharsets.UTF_8), 0, hkdfLabel, 3,
      labelLength);
    hkdfLabel[3 + labelLength] = (byte) (seed.length & 0xff);
    System.arraycopy(seed, 0, hkdfLabel, 3 + labelLength + 1, seed.length);

    return Hkdf.expand(hasher, secret, hkdfLabel, outputLengthBytes);
  }

  /**
     Derive-Secret of TLS 1.3: expands the secret with the hash of the given messages.
     */
  private static byte[] deriveSecret(Digest hasher,
                               byte[] secret, String label, byte[] currentHandshakeHashComposite) {
    // Hashes the messages with a copy so the caller's digest stays unchanged. The output is as
    // long as the hash, and empty messages give the hash of the empty string.
    Digest dCopy = hasher.copy();
    dCopy.update(currentHandshakeHashComposite);
    byte[] currentHandshakeHash = dCopy.digest();
    int outputLengthBytes = currentHandshakeHash.length;

    return hkdfExpandLabel(hasher, secret, label,
      currentHandshakeHash, outputLengthBytes);
  }

  private final Tls13CipherSuite createTls13CipherSuite() throws TlsHandshakeException
  {
    // Returns a new suite object on each call, so derivations that need only its digest can call
    // it freely.
    int tls13CipherSuite = cipherSuite;
    switch (tls13CipherSuite) {
      case 4865: // TLS_AES_128_GCM_SHA256
        return new Tls13Aes128GcmSha256();
      case 4866: // TLS_AES_256_GCM_SHA384
        return new Tls13Aes256GcmSha384();
      default:
        throw new TlsHandshakeException("Unknown TLS 1.3 server chosen cipher suite " + tls13CipherSuite);
    }
  }

  // Key schedule of TLS 1.3: returns the handshake secret and sets the binder key.
  private final byte[] deriveHandshakeSecret(byte[] psk, byte[] dhe) throws TlsHandshakeException {
    // Early secret is HKDF-Extract over the zero string and the PSK, or zeros without one. The
    // "res binder" and "derived" secrets use the hash of no messages, and the handshake secret is
    // HKDF-Extract over "derived" and the ECDHE secret. Zero strings are hash-length, for example
    // 48 bytes for a 48-byte digest.
    Tls13CipherSuite cipherSuiteTls13 = createTls13CipherSuite();
    Log.debug("TLS 1.3 cipher = " + cipherSuiteTls13);
    Digest hasher = cipherSuiteTls13.getDigest().copy();
    byte[] zeroLengthBytes = new byte[hasher.getDigestLength()];
    byte[] early_secret = Hkdf.extract(hasher, zeroLengthBytes
      , psk == null ? zeroLengthBytes : psk);
    // Side effect: every call replaces resumptionBinderKey.
    this.resumptionBinderKey = deriveSecret(hasher, early_secret,
      "res binder", new byte[0]);
    byte[] derived_secret = deriveSecret(hasher, early_secret, "derived", new byte[0]);
    return Hkdf.extract(hasher, derived_secret
      , dhe == null ? zeroLengthBytes : dhe);
  }

  private final Tls13CipherSuite deriveHandshakeTrafficSecrets(byte[] handshakeSecret) throws TlsHandshakeException
  {
    Tls13CipherSuite cipherSuiteTls13 = createTls13CipherSuite();
    Digest hasher = cipherSuiteTls13.getDigest().copy();
    byte[] zeroLengthBytes = new byte[hasher.getDigestLength()];
    // Uses the transcript as it stands, which must end with the ServerHello. The TLS 1.3 master
    // secret is extracted here as well, from a new "derived" secret and zeros.
    byte[] currentHandshakeHashComposite = handshakeMessages.toByteArray();
    this.clientHandshakeTrafficSecret = deriveSecret(hasher, handshakeSecret, "c hs traffic", currentHandshakeHashComposite);
    this.serverHandshakeTrafficSecret = deriveSecret(hasher, handshakeSecret, "s hs traffic", currentHandshakeHashComposite);
    byte[] derived_secret = deriveSecret(hasher, handshakeSecret, "derived", new byte[0]);
    this.masterSecret = Hkdf.extract(hasher, derived_secret, zeroLengthBytes);
    return cipherSuiteTls13;
  }

  /**
   * Must run when the transcript ends with the server Finished; both sides call it at that point.
   */
  private final void deriveApplicationTrafficSecrets(Tls13CipherSuite cipherSuite) {
    Digest hasher = cipherSuite.getDigest().copy();
    byte[] currentHandshakeHashComposite = handshakeMessages.toByteArray();

    this.clientAppTrafficSecret = deriveSecret(hasher, masterSecret, "c ap traffic", currentHandshakeHashComposite);
    this.serverAppTrafficSecret = deriveSecret(hasher, masterSecret, "s ap traffic", currentHandshakeHashComposite);
  }

  /**
   * Called once the client Finished is in the transcript.
   */
  private final byte[] deriveResumptionMasterSecret(TlsCipherSuite cipherSuiteTls13) {
    Digest hasher = cipherSuiteTls13.getDigest().copy();
    byte[] currentHandshakeHashComposite = handshakeMessages.toByteArray();

    return deriveSecret(hasher, masterSecret, "res master", currentHandshakeHashComposite);
  }

  /**
     Derives the TLS 1.3 keys and IVs from the handshake or application traffic secrets and
     either activates the cipher suite at once or sets it as pending.
     */
  private final void installTls13Keys(Tls13CipherSuite cipherSuite, boolean applicationTraffic, boolean activateNow) throws TlsHandshakeException {
    // TLS 1.3 suites are AEAD, so the MAC keys are null. Each direction's key and IV are expanded
    // from its traffic secret with the labels "key" and "iv".
    int keyLength = cipherSuite.getKeyLength();
    int ivLength = Tls13CipherSuite.getNonceLength();
    byte[] clientMacKey = null;
    byte[] serverMacKey = null;

    Digest hasher = cipherSuite.getDigest().copy();
    cipherSuite.init(clientMacKey,
      serverMacKey,
      hkdfExpandLabel(hasher, applicationTraffic ? clientAppTrafficSecret : clientHandshakeTrafficSecret, "key", new byte[0], keyLength),
      hkdfExpandLabel(hasher, applicationTraffic ? serverAppTrafficSecret : serverHandshakeTrafficSecret, "key", new byte[0], keyLength),
      hkdfExpandLabel(hasher, applicationTraffic ? clientAppTrafficSecret : clientHandshakeTrafficSecret, "iv", new byte[0], ivLength),
      hkdfExpandLabel(hasher, applicationTraffic ? serverAppTrafficSecret : serverHandshakeTrafficSecret, "iv", new byte[0], ivLength),
      masterSecret,
      null != sessionCache);
    // Handshake keys are activated at once, while application keys are left pending for the caller
    // to switch after the Finished messages.
    if(activateNow) {
      context.activateCipherSuite(cipherSuite);
    }
    else {
      context.setPendingCipherSuite(cipherSuite);
    }
  }

  /**
   * With wireRead true it only checks that a handshake is under way and not complete, and leaves
   * the state alone. Otherwise the client moves to CCS_RECEIVED (from HELLO_DONE, or from
   * HELLO_RECEIVED when resuming) and the server moves to CFINISH_HASH.
   */
  public void processChangeCipherSpec(boolean wireRead) throws TlsHandshakeException {
    if(wireRead) {
      if(null == clientHello || isHandshakeComplete()) {
        throw new TlsHandshakeException("rcvd CHG CIPH in wrong state (" + state
          + "), resume = " + resumed);
      }
    }
    else if(state == (resumed ? HELLO_RECEIVED : HELLO_DONE)) {
      state = CCS_RECEIVED;
    }
    else {
      // Throws unless the state is CHANGE_CIPH or CVRFY_SENT for a new session, or CERT_SENT for a
      // resumed one; example: a resumed session in CVRFY_SENT throws.
      if((resumed || state != CHANGE_CIPH)
         && (resumed || state != CVRFY_SENT)
         && (!resumed || state != CERT_SENT)) {
        throw new TlsHandshakeException("rcvd CHG CIPH in wrong state (" + state + "), resume = " + resumed);
      }
      state = CFINISH_HASH;
    }
  }

  /**
     Reports whether the TLS handshake is done.

     @return true if the handshake is complete.
     */
  public boolean isHandshakeComplete() {
    // Client runs end in HANDSHAKE_DONE and server runs in SESSION_REUSING, for new and resumed
    // sessions alike.
    return state == HANDSHAKE_DONE  ||  state == SESSION_REUSING;
  }

  /**
     Returns the current session id.
     */
  public byte[] getSessionId() {
    return sessionId;
  }

  /**
     Returns true once this side has sent a CertificateVerify message.
     */
  public boolean isEncryptionActive() {
    return encryptionActive;
  }

  /**
     The P_hash function of the TLS PRF using the given HMAC.
     */
  public static byte[] pHash(byte[] secretKey, byte[] seedYQ,
    int numBytesKeyMaterial, HmacPrf iPrf)
  {
    // P_hash: A(0) is the seed, A(i) = HMAC(secret, A(i-1)), and the output joins HMAC(secret,
    // A(i) + seed) for i = 1, 2, and so on, cut to the requested length. Example: 48 bytes with a
    // 32-byte HMAC take two rounds, and the second copies only 16 bytes.
    byte[] result = new byte[numBytesKeyMaterial];
    int offset = 0;

    int hashLen = iPrf.getMacLength();
    // tmpSeed keeps the seed at its end; each round overwrites only its first hashLen bytes with
    // A(i).
    byte[] tmpSeed = new byte[seedYQ.length + hashLen];
    System.arraycopy(seedYQ, 0, tmpSeed,
      tmpSeed.length - seedYQ.length, seedYQ.length);
    byte[] remembered_tmpSeed = seedYQ; // A(0) is the seed
    while (offset < numBytesKeyMaterial) {
      // Compute A(i) = HMAC(secret, A(i-1)):
      remembered_tmpSeed = iPrf.mac(remembered_tmpSeed,
        secretKey);
      System.arraycopy(remembered_tmpSeed, 0,
        tmpSeed, 0, hashLen);
      // Now calculate HMAC(secret, A(i) + seed):
      byte[] tmpSha = iPrf.mac(tmpSeed, secretKey);
      // Copy it into the output area:
      System.arraycopy(tmpSha, 0, result, offset,
        Math.min(hashLen, result.length - offset));
      offset += hashLen;
    }
    return result;
  }

  private final byte[] pSha1(byte[] secretKey, byte[] seedYQ, int numBytesKeyMaterial)
  {
    return pHash(secretKey, seedYQ,
      numBytesKeyMaterial, sha1Prf);
  }

  private final byte[] pMd5(byte[] secretKey, byte[] seedYQ,
    int numBytesKeyMaterial)
  {
    return pHash(secretKey, seedYQ,
      numBytesKeyMaterial, md5Prf);
  }

  private static byte[] pHashWithDigest(Digest sha2Hasher, byte[] secretKey,
                                        byte[] seedYQ, int numBytesKeyMaterial)
  {
    return pHash(secretKey, seedYQ,
      numBytesKeyMaterial, new HmacPrf(sha2Hasher));
  }

  /**
     The TLS PRF. Without a digest, the TLS 1.0 and 1.1 PRF (MD5 XOR SHA-1) is used,
     else the TLS 1.2 PRF with the given digest.

     @param secret The shared secret.
     @param label Arbitrary description such as "master secret".
     @param seed Arbitrary other additional random or sequence number byte string.
     @param outlen Length of the key stream in BYTES.
     @return the generated bytes with given outlen.
     */
  private final byte[] prf(Digest sha2Hasher, byte[] secret, String label,
                                         byte[] seed, int outlen)
  {
    // TLS 1.0 and 1.1 split the secret into halves of (length + 1) / 2 bytes; example: 48 bytes
    // give bytes 0 to 23 and 24 to 47, while 47 bytes give 0 to 23 and 23 to 46, sharing byte 23.
    // MD5 runs on the first half, SHA-1 on the second, and the outputs are XORed.
    int halfLength = (secret.length + 1) / 2;
    byte[] s1 = new byte[halfLength];
    byte[] s2 = new byte[halfLength];
    System.arraycopy(secret, 0, s1, 0, halfLength);
    System.arraycopy(secret, secret.length - halfLength, s2, 0, halfLength);
    // The label bytes come before the seed in the PRF input.
    byte[] seedBytes = label.getBytes(StandardCharsets.UTF_8);
    byte[] combinedSeedYQ = new byte[seedBytes.length + seed.length];
    System.arraycopy(seedBytes, 0, combinedSeedYQ, 0, seedBytes.length);
    System.arraycopy(seed, 0, combinedSeedYQ, seedBytes.length, seed.length);
    if(null == sha2Hasher) {
      byte[] sm = pMd5(s1, combinedSeedYQ, outlen);
      byte[] shash = pSha1(s2, combinedSeedYQ, outlen);
      for (int n = 0; n < outlen; n++) {
        shash[n] ^= sm[n];
      }
      return shash;
    }

    // TLS 1.2 uses the whole secret with an HMAC over the suite's digest.
    return pHashWithDigest(sha2Hasher, secret, combinedSeedYQ, outlen);
  }

  protected byte[] randomBytes(int length) {
    // Fills length bytes from the handshake's random source.
    byte[] result = new byte[length];
    random.nextBytes(result);
    return result;
  }

}
