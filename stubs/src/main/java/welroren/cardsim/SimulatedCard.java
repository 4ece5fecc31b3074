package welroren.cardsim;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for a smart card (part of the simulated card reader device, see SimulatedCardProvider):
 * an ISO 7816-4 card with a file system (MF, DFs by AID and file identifier, transparent EFs and
 * record EFs), PINs with retry counters and PUKs, keys it generates itself with certificates it
 * issues for them, and a security environment. It answers the command APDUs from this state:
 * SELECT, READ BINARY, READ RECORD, VERIFY, CHANGE REFERENCE DATA, RESET RETRY COUNTER, MANAGE
 * SECURITY ENVIRONMENT and PERFORM SECURITY OPERATION (signature, decipher), and PACE run by a
 * comfort reader. The card families add their own commands and rules.
 */
public abstract class SimulatedCard {

  /** A dedicated file: an application with its files, PINs and keys. */
  protected static final class Df {
    final int fid;
    final byte[] aid;
    final Df parent;
    final List<Df> children = new ArrayList<>();
    final Map<Integer, Ef> efs = new LinkedHashMap<>();

    Df(int fid, byte[] aid, Df parent) {
      this.fid = fid;
      this.aid = aid;
      this.parent = parent;
      if (null != parent) {
        parent.children.add(this);
      }
    }
  }

  /** An elementary file: transparent content or records, computed when read. */
  protected static final class Ef {
    final int fid;
    final int sfi;
    final Supplier<byte[]> content;
    final List<Supplier<byte[]>> records;

    Ef(int fid, int sfi, Supplier<byte[]> content, List<Supplier<byte[]>> records) {
      this.fid = fid;
      this.sfi = sfi;
      this.content = content;
      this.records = records;
    }
  }

  /** A PIN (or PUK, or PACE password) with its retry counter. */
  protected static final class Pin {
    final int reference;
    String value;
    final int maxRetries;
    int retries;
    boolean verified;
    /** Its PACE password identifier; 0 when PACE does not use it. */
    int paceId;
    /** The value is a transport PIN that must be changed first. */
    boolean transport;
    /** The PIN that unblocks this one; null when none does. */
    Pin puk;
    /** Sent as format-2 PIN blocks (else as ASCII digits). */
    boolean format2;
    /** Signatures one verification allows; 0 for no limit. */
    int usesPerVerification;
    int uses;

    Pin(int reference, String value, int maxRetries) {
      this.reference = reference;
      this.value = value;
      this.maxRetries = maxRetries;
      this.retries = maxRetries;
    }

    /** The status word of a status query. */
    int status() {
      if (0 == retries) {
        return 0x6983;
      }
      if (transport) {
        return 0x62C1;
      }
      return verified ? 0x9000 : 0x63C0 | retries;
    }

    /** Presents a value: the status word, counting a wrong value. */
    int present(String presented) {
      if (0 == retries) {
        return 0x6983;
      }
      if (value.equals(presented)) {
        retries = maxRetries;
        verified = true;
        uses = 0;
        return 0x9000;
      }
      verified = false;
      retries--;
      return 0 == retries ? 0x6983 : 0x63C0 | retries;
    }
  }

  /** A key pair with the certificate the card issued for it. */
  protected static final class Key {
    final KeyPair pair;
    final X509Certificate certificate;
    /** The PIN whose verification the key needs; null for none. */
    final Pin pin;

    Key(KeyPair pair, X509Certificate certificate, Pin pin) {
      this.pair = pair;
      this.certificate = certificate;
      this.pin = pin;
    }
  }

  /** A failure of a command: its status word. */
  protected static final class StatusException extends Exception {
    private static final long serialVersionUID = 1L;
    final int sw;

    StatusException(int sw) {
      super(Integer.toHexString(sw));
      this.sw = sw;
    }
  }

  protected final Df mf;
  protected Df currentDf;
  protected Ef currentEf;
  protected final Map<Integer, Pin> pins = new HashMap<>();
  /** The PACE password of the channel established; 0 for none. */
  protected int paceId;
  /** The security environment: its template (P2 of MSE SET) or restored number, and its data objects. */
  protected int seTemplate;
  protected Map<Integer, byte[]> seData = new HashMap<>();

  protected SimulatedCard(byte[] mfAid) {
    mf = new Df(0x3F00, mfAid, null);
    currentDf = mf;
  }

  /** The card's answer to reset. */
  public abstract byte[] getAtr();

  /** EF.CardAccess, handed out by a reader that runs PACE; empty for none. */
  protected byte[] cardAccess() {
    return new byte[0];
  }

  /** Back to the state after reset: nothing verified, the MF selected. */
  public void reset() {
    currentDf = mf;
    currentEf = null;
    paceId = 0;
    seTemplate = 0;
    seData.clear();
    for (Pin pin : pins.values()) {
      pin.verified = false;
    }
  }

  /** Processes a command APDU; the answer is the response data and the status word. */
  public synchronized byte[] process(byte[] apdu) {
    try {
      Command c = new Command(apdu);
      byte[] data = dispatch(c);
      byte[] resp = Arrays.copyOf(data, data.length + 2);
      resp[data.length] = (byte) 0x90;
      return resp;
    } catch (StatusException e) {
      return new byte[] {(byte) (e.sw >> 8), (byte) e.sw};
    } catch (RuntimeException | GeneralSecurityException e) {
      return new byte[] {0x6F, 0x00};
    }
  }

  /** A parsed command APDU (short or extended length). */
  protected static final class Command {
    final int cla;
    final int ins;
    final int p1;
    final int p2;
    final byte[] data;
    final int le;

    Command(byte[] apdu) throws StatusException {
      if (apdu.length < 4) {
        throw new StatusException(0x6700);
      }
      cla = apdu[0] & 0xFF;
      ins = apdu[1] & 0xFF;
      p1 = apdu[2] & 0xFF;
      p2 = apdu[3] & 0xFF;
      if (apdu.length == 4) {
        data = new byte[0];
        le = -1;
      } else if (apdu.length == 5) {
        data = new byte[0];
        le = 0 == apdu[4] ? 256 : apdu[4] & 0xFF;
      } else if (0 != apdu[4]) {
        int lc = apdu[4] & 0xFF;
        data = Arrays.copyOfRange(apdu, 5, 5 + lc);
        le = apdu.length > 5 + lc ? (0 == apdu[5 + lc] ? 256 : apdu[5 + lc] & 0xFF) : -1;
      } else {
        int n = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
        if (apdu.length == 7) {
          data = new byte[0];
          le = 0 == n ? 65536 : n;
        } else {
          data = Arrays.copyOfRange(apdu, 7, 7 + n);
          int rest = apdu.length - 7 - n;
          le = rest >= 2 ? (((apdu[7 + n] & 0xFF) << 8) | (apdu[8 + n] & 0xFF)) : -1;
        }
      }
    }
  }

  /** The commands of the card; families add theirs first. */
  protected byte[] dispatch(Command c) throws StatusException, GeneralSecurityException {
    switch (c.ins) {
    case 0xA4: return select(c);
    case 0xB0: return readBinary(c);
    case 0xB2: return readRecord(c);
    case 0x20: return verify(c);
    case 0x24: return changeReferenceData(c);
    case 0x2C: return resetRetryCounter(c);
    case 0x22: return manageSecurityEnvironment(c);
    case 0x2A: return performSecurityOperation(c);
    case 0x88: return sign(keyFor(0xA4), c.data);
    default: throw new StatusException(0x6D00);
    }
  }

  // ---------------------------------------------------------------- files

  protected Df addDf(Df parent, int fid, byte[] aid) {
    return new Df(fid, aid, parent);
  }

  protected void addEf(Df df, int fid, int sfi, Supplier<byte[]> content) {
    df.efs.put(fid, new Ef(fid, sfi, content, null));
  }

  protected void addRecordEf(Df df, int fid, List<Supplier<byte[]>> records) {
    df.efs.put(fid, new Ef(fid, 0, null, records));
  }

  private byte[] select(Command c) throws StatusException {
    if (0x04 == c.p1) {
      Df df = 0 == c.data.length ? mf : findDf(mf, c.data);
      if (null == df) {
        throw new StatusException(0x6A82);
      }
      currentDf = df;
      currentEf = null;
      return fcp(df, null, c.p2);
    }
    int fid = c.data.length == 2 ? ((c.data[0] & 0xFF) << 8) | (c.data[1] & 0xFF) : 0x3F00;
    if (0x3F00 == fid) {
      currentDf = mf;
      currentEf = null;
      return fcp(mf, null, c.p2);
    }
    if (0x02 != c.p1) {
      for (Df child : currentDf.children) {
        if (child.fid == fid) {
          currentDf = child;
          currentEf = null;
          return fcp(child, null, c.p2);
        }
      }
      if (0x01 == c.p1) {
        throw new StatusException(0x6A82);
      }
    }
    Ef ef = currentDf.efs.get(fid);
    if (null == ef) {
      throw new StatusException(0x6A82);
    }
    currentEf = ef;
    return fcp(null, ef, c.p2);
  }

  private static Df findDf(Df df, byte[] aid) {
    if (null != df.aid && Arrays.equals(df.aid, aid)) {
      return df;
    }
    for (Df child : df.children) {
      Df found = findDf(child, aid);
      if (null != found) {
        return found;
      }
    }
    return null;
  }

  /** The FCP (62) of a DF (83 file id, 84 DF name) or EF (80 size, 83 file id); none for P2 0C. */
  private static byte[] fcp(Df df, Ef ef, int p2) {
    if (0x0C == (p2 & 0x0C)) {
      return new byte[0];
    }
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    if (null != ef) {
      if (null != ef.content) {
        int size = ef.content.get().length;
        tlv(content, 0x80, new byte[] {(byte) (size >> 8), (byte) size});
      }
      tlv(content, 0x83, new byte[] {(byte) (ef.fid >> 8), (byte) ef.fid});
    } else {
      tlv(content, 0x83, new byte[] {(byte) (df.fid >> 8), (byte) df.fid});
      if (null != df.aid) {
        tlv(content, 0x84, df.aid);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    tlv(out, 0x62, content.toByteArray());
    return out.toByteArray();
  }

  private byte[] readBinary(Command c) throws StatusException {
    int offset;
    if (0 != (c.p1 & 0x80)) {
      Ef ef = null;
      for (Ef candidate : currentDf.efs.values()) {
        if (candidate.sfi == (c.p1 & 0x1F)) {
          ef = candidate;
        }
      }
      if (null == ef) {
        throw new StatusException(0x6A82);
      }
      currentEf = ef;
      offset = c.p2;
    } else {
      offset = (c.p1 << 8) | c.p2;
    }
    if (null == currentEf || null == currentEf.content) {
      throw new StatusException(0x6986);
    }
    byte[] content = currentEf.content.get();
    if (offset > content.length) {
      throw new StatusException(0x6B00);
    }
    int length = c.le < 0 ? 256 : c.le;
    return Arrays.copyOfRange(content, offset, Math.min(content.length, offset + length));
  }

  protected byte[] readRecord(Command c) throws StatusException {
    if (null == currentEf || null == currentEf.records) {
      throw new StatusException(0x6986);
    }
    if (c.p1 < 1 || c.p1 > currentEf.records.size()) {
      throw new StatusException(0x6A83);
    }
    return currentEf.records.get(c.p1 - 1).get();
  }

  // ---------------------------------------------------------------- PINs

  protected Pin addPin(int reference, String value, int maxRetries) {
    Pin pin = new Pin(reference, value, maxRetries);
    pins.put(reference, pin);
    return pin;
  }

  protected Pin pin(int reference) throws StatusException {
    Pin pin = pins.get(reference);
    if (null == pin) {
      throw new StatusException(0x6A88);
    }
    return pin;
  }

  /** The PIN value in the command data: ASCII digits, or a format-2 block. */
  protected static String pinValue(Pin pin, byte[] data) throws StatusException {
    if (!pin.format2) {
      return new String(data, StandardCharsets.ISO_8859_1);
    }
    if (data.length != 8 || 0x20 != (data[0] & 0xF0)) {
      throw new StatusException(0x6A80);
    }
    int length = data[0] & 0x0F;
    StringBuilder digits = new StringBuilder();
    for (int i = 0; i < length; i++) {
      int b = data[1 + i / 2] & 0xFF;
      digits.append((char) ('0' + (0 == i % 2 ? b >> 4 : b & 0x0F)));
    }
    return digits.toString();
  }

  /** Whether a command on the PIN needs a PACE channel first. */
  protected void checkChannel() throws StatusException {
  }

  private byte[] verify(Command c) throws StatusException {
    checkChannel();
    Pin pin = pin(c.p2);
    if (0xFF == c.p1) {
      pin.verified = false;
      return new byte[0];
    }
    if (0 == c.data.length) {
      int sw = pin.status();
      if (0x9000 != sw) {
        throw new StatusException(sw);
      }
      return new byte[0];
    }
    if (pin.transport) {
      throw new StatusException(0x6984);
    }
    return status(pin.present(pinValue(pin, c.data)));
  }

  private byte[] changeReferenceData(Command c) throws StatusException {
    checkChannel();
    Pin pin = pin(c.p2);
    String newValue;
    if (0x01 == c.p1) {
      if (!mayReplace(pin)) {
        throw new StatusException(0x6982);
      }
      newValue = pinValue(pin, c.data);
    } else {
      int oldLength = pin.format2 ? 8 : pin.value.length();
      if (c.data.length <= oldLength) {
        throw new StatusException(0x6700);
      }
      if (0 == pin.retries) {
        throw new StatusException(0x6983);
      }
      boolean wasTransport = pin.transport;
      pin.transport = false;
      int sw = pin.present(pinValue(pin, Arrays.copyOf(c.data, oldLength)));
      if (0x9000 != sw) {
        pin.transport = wasTransport;
        throw new StatusException(sw);
      }
      newValue = pinValue(pin, Arrays.copyOfRange(c.data, oldLength, c.data.length));
    }
    pin.value = newValue;
    pin.transport = false;
    pin.retries = pin.maxRetries;
    pin.verified = false;
    return new byte[0];
  }

  /** Whether the PIN may be set without its old value (CHANGE REFERENCE DATA with P1 01). */
  protected boolean mayReplace(Pin pin) {
    return pin.verified;
  }

  private byte[] resetRetryCounter(Command c) throws StatusException {
    checkChannel();
    Pin pin = pin(c.p2);
    int pukLength = null == pin.puk ? 0 : pin.puk.format2 ? 8 : pin.puk.value.length();
    if (0x02 == c.p1 || 0x03 == c.p1) {
      if (!mayReplace(pin)) {
        throw new StatusException(0x6982);
      }
    } else {
      if (null == pin.puk) {
        throw new StatusException(0x6A88);
      }
      if (c.data.length < pukLength) {
        throw new StatusException(0x6700);
      }
      status(pin.puk.present(pinValue(pin.puk, Arrays.copyOf(c.data, pukLength))));
      pin.puk.verified = false;
    }
    if (0x00 == c.p1 || 0x02 == c.p1) {
      byte[] newValue = Arrays.copyOfRange(c.data, 0x00 == c.p1 ? pukLength : 0, c.data.length);
      pin.value = pinValue(pin, newValue);
      pin.transport = false;
    }
    pin.retries = pin.maxRetries;
    return new byte[0];
  }

  private static byte[] status(int sw) throws StatusException {
    if (0x9000 != sw) {
      throw new StatusException(sw);
    }
    return new byte[0];
  }

  /**
   * PACE run by the reader with a password of the card: a channel with that password, a verified
   * PIN when it is one; a wrong password counts against its retry counter.
   *
   * @param secret the password; checked against the card's
   * @return the status word
   */
  public synchronized int pace(int passwordId, String secret) {
    Pin password = null;
    for (Pin pin : pins.values()) {
      if (pin.paceId == passwordId) {
        password = pin;
      }
    }
    if (null == password) {
      return 0x6A88;
    }
    reset();
    int sw = password.present(secret);
    if (0x9000 == sw) {
      paceId = passwordId;
    }
    return sw;
  }

  // ---------------------------------------------------------------- keys

  /** An RSA key with a certificate for the name, its use guarded by the PIN (null: none). */
  protected static Key rsaKey(String name, Pin pin) {
    return key("RSA", null, name, pin);
  }

  /** An EC key on P-256 with a certificate for the name. */
  protected static Key ecKey(String name, Pin pin) {
    return key("EC", new ECGenParameterSpec("secp256r1"), name, pin);
  }

  private static Key key(String algorithm, ECGenParameterSpec spec, String name, Pin pin) {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
      if (null == spec) {
        generator.initialize(2048);
      } else {
        generator.initialize(spec);
      }
      KeyPair pair = generator.generateKeyPair();
      X500Name subject = new X500Name("CN=" + name + ", O=Simulated card");
      Date from = new Date(System.currentTimeMillis() - 60_000L);
      Date to = new Date(System.currentTimeMillis() + 365L * 24 * 3600_000L);
      JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
          BigInteger.valueOf(System.nanoTime()), from, to, subject, pair.getPublic());
      String signer = "RSA".equals(algorithm) ? "SHA256withRSA" : "SHA256withECDSA";
      X509Certificate certificate = new JcaX509CertificateConverter()
          .getCertificate(builder.build(new JcaContentSignerBuilder(signer).build(pair.getPrivate())));
      return new Key(pair, certificate, pin);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot make the card's key: " + e.getMessage(), e);
    }
  }

  /** The key the security environment set for the operation (its template: A4, B6, B8). */
  protected abstract Key keyFor(int template) throws StatusException;

  private byte[] manageSecurityEnvironment(Command c) throws StatusException {
    checkChannel();
    if (0xF3 == c.p1) {
      seTemplate = c.p2;
      seData.clear();
      return new byte[0];
    }
    if (0x41 != (c.p1 & 0x41) && 0xC1 != c.p1) {
      throw new StatusException(0x6A86);
    }
    seTemplate = c.p2;
    seData = new HashMap<>();
    byte[] rest = c.data;
    while (rest.length > 1) {
      int tag = rest[0] & 0xFF;
      int length = rest[1] & 0xFF;
      seData.put(tag, Arrays.copyOfRange(rest, 2, 2 + length));
      rest = Arrays.copyOfRange(rest, 2 + length, rest.length);
    }
    return new byte[0];
  }

  private byte[] performSecurityOperation(Command c) throws StatusException, GeneralSecurityException {
    checkChannel();
    if (0x9E == c.p1 && 0x9A == c.p2) {
      return sign(keyFor(0xB6), c.data);
    }
    if (0x80 == c.p1 && 0x86 == c.p2) {
      return decipher(keyFor(0xB8), c.data);
    }
    if (0x80 == c.p1 && 0xA6 == c.p2) {
      if (c.data.length < 2 || 0x9C != (c.data[0] & 0xFF)) {
        throw new StatusException(0x6A80);
      }
      return sign(keyFor(0xB6), Arrays.copyOfRange(c.data, 1, c.data.length));
    }
    throw new StatusException(0x6A86);
  }

  /** Checks the key's PIN and counts its use. */
  protected void useKey(Key key) throws StatusException {
    if (null == key.pin) {
      return;
    }
    if (!key.pin.verified) {
      throw new StatusException(0x6982);
    }
    key.pin.uses++;
    if (key.pin.usesPerVerification > 0 && key.pin.uses >= key.pin.usesPerVerification) {
      key.pin.verified = false;
    }
  }

  /** RSA: the input padded (PKCS#1 type 1) as it is; EC: ECDSA over the input as hash, r and s plain. */
  protected byte[] sign(Key key, byte[] input) throws StatusException, GeneralSecurityException {
    useKey(key);
    if ("RSA".equals(key.pair.getPrivate().getAlgorithm())) {
      Signature rsa = Signature.getInstance("NONEwithRSA");
      rsa.initSign(key.pair.getPrivate());
      rsa.update(input);
      return rsa.sign();
    }
    Signature ecdsa = Signature.getInstance("NONEwithECDSA");
    ecdsa.initSign(key.pair.getPrivate());
    ecdsa.update(input);
    ASN1Sequence der = ASN1Sequence.getInstance(ecdsa.sign());
    byte[] plain = new byte[64];
    for (int i = 0; i < 2; i++) {
      byte[] value = ASN1Integer.getInstance(der.getObjectAt(i)).getPositiveValue().toByteArray();
      int length = Math.min(value.length, 32);
      System.arraycopy(value, value.length - length, plain, 32 * i + 32 - length, length);
    }
    return plain;
  }

  /** RSA decryption with PKCS#1 v1.5 padding. */
  protected byte[] decipher(Key key, byte[] cryptogram) throws StatusException, GeneralSecurityException {
    useKey(key);
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.DECRYPT_MODE, key.pair.getPrivate());
    try {
      return rsa.doFinal(cryptogram);
    } catch (GeneralSecurityException e) {
      throw new StatusException(0x6A80);
    }
  }

  /** The DigestInfo of a SHA-1/256/384/512 hash value, by its length. */
  protected static byte[] digestInfo(byte[] hash) throws StatusException {
    AlgorithmIdentifier algorithm;
    switch (hash.length) {
    case 20: algorithm = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE); break;
    case 32: algorithm = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE); break;
    case 48: algorithm = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha384, DERNull.INSTANCE); break;
    case 64: algorithm = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512, DERNull.INSTANCE); break;
    default: throw new StatusException(0x6A80);
    }
    try {
      return new DigestInfo(algorithm, hash).getEncoded();
    } catch (java.io.IOException e) {
      throw new StatusException(0x6F00);
    }
  }

  // ---------------------------------------------------------------- encoding

  protected static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
    if (tag > 0xFF) {
      out.write(tag >> 8);
    }
    out.write(tag);
    if (value.length > 0xFF) {
      out.write(0x82);
      out.write(value.length >> 8);
    } else if (value.length > 0x7F) {
      out.write(0x81);
    }
    out.write(value.length);
    out.write(value, 0, value.length);
  }

  protected static byte[] tlv(int tag, byte[] value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    tlv(out, tag, value);
    return out.toByteArray();
  }

  /** EF.GDO: the card number (ICCSN, tag 5A). */
  protected static byte[] gdo(byte[] cardNumber) {
    return tlv(0x5A, cardNumber);
  }

  /** A certificate's DER encoding. */
  protected static byte[] encoded(Key key) {
    try {
      return key.certificate.getEncoded();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
