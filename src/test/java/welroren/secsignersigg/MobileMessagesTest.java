/*
 * Checks that each mobile-app message survives a DER round trip, using small builders for the
 * integers, tagged values and element sequences the app sends. Each test builds the wire bytes,
 * decodes them into a fresh message and re-encodes or decodes again, then compares fields or
 * bytes. The five client-information fields are set on every message type and read back after
 * encoding. The last test covers input that must fail with ParseException, and an optional tag of
 * the wrong type that is only logged.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The mobile-app messages: DER round trips of each message type, the client information they
 * carry, and the decode errors.
 */
class MobileMessagesTest {

  /**
   * Wraps the long in a BigInteger, so any value in long range encodes as a DER INTEGER.
   */
  static AsnInteger integer(long value) {
    return new AsnInteger(BigInteger.valueOf(value));
  }

  /**
   * Puts the value under the given context tag number, with the flag always true for every message
   * built here.
   */
  static AsnTaggedObject tagged(int tag, AsnObject value) {
    return new AsnTaggedObject(value, tag, true);
  }

  /** A message as the app sends it: the elements in one DER SEQUENCE. */
  static byte[] wire(AsnObject... elements) throws Exception {
    // The elements go into the sequence in argument order, and the decoders read them by position.
    AsnSequenceOrSet sequence = new AsnSequenceOrSet();
    for (AsnObject element : elements) {
      sequence.add(element);
    }
    return sequence.toAsn1().getEncoded();
  }

  /**
   * Returns the same instance it was given, so a message can be built and decoded in one
   * expression; a ParseException from decode passes straight to the caller.
   */
  static <T extends BaseMessage> T decode(T message, byte[] data) throws ParseException {
    message.decode(data);
    return message;
  }

  static byte[] credentialsWire() throws Exception {
    return wire(integer(5), integer(1), integer(65536), new AsnUtf8String("Alice"),
        tagged(10026, new AsnUtf8String("secret")));
  }

  static byte[] registrationWire() throws Exception {
    return wire(integer(22), integer(1), integer(65536), new AsnOctetString(new byte[] {1, 2}),
        new AsnOctetString(new byte[] {3, 4}), integer(7), new AsnOctetString(new byte[] {5, 6}),
        tagged(10001, new AsnOctetString(new byte[] {9})), tagged(10002, integer(2)),
        tagged(106, AsnBoolean.valueOf(true)), tagged(107, new AsnUtf8String("Pixel")),
        tagged(108, new AsnUtf8String("14")));
  }

  /**
   * The user data is a nested SEQUENCE of two strings, sent as the fourth element after the three
   * leading integers.
   */
  static byte[] userDataWire() throws Exception {
    AsnSequenceOrSet user = new AsnSequenceOrSet();
    user.add(new AsnUtf8String("alice"));
    user.add(new AsnUtf8String("alice@example.org"));
    return wire(integer(9), integer(1), integer(65536), user);
  }

  @Test
  void credentialsRoundTrip() throws Exception {
    // Decoding twice checks that encode writes back what decode read, not only what the wire held.
    CredentialsMessage sent = decode(new CredentialsMessage(0, 0), credentialsWire());
    CredentialsMessage received = decode(new CredentialsMessage(0, 0), sent.encode());
    // The test expects getUserID to give the lower-case form of "Alice", while the re-encoded
    // bytes still match the original wire exactly.
    assertEquals("alice", received.getUserID());
    assertEquals("secret", received.getPassword());
    assertArrayEquals(credentialsWire(), received.encode());
  }

  @Test
  void deviceRegistrationRoundTripKeepsNewKeyId() throws Exception {
    // Each optional tag in the registration wire should land in its own getter after a second
    // decode, including the new key ID 7.
    DeviceRegistrationMessage sent = decode(new DeviceRegistrationMessage(), registrationWire());
    DeviceRegistrationMessage received = decode(new DeviceRegistrationMessage(), sent.encode());
    assertArrayEquals(new byte[] {1, 2}, received.getPublicKey());
    assertArrayEquals(new byte[] {3, 4}, received.getSignedPublicKey());
    assertEquals(7, received.getNewKeyID());
    assertArrayEquals(new byte[] {5, 6}, received.getDeviceIdHash());
    assertArrayEquals(new byte[] {9}, received.getDeviceToken());
    assertEquals(2, received.getPublicKeyType());
    assertTrue(received.getSavedInTee());
    assertEquals("Pixel", received.getDeviceModel());
    assertEquals("14", received.getOsVersion());
  }

  @Test
  void userDataRoundTrip() throws Exception {
    UserDataMessage received = decode(new UserDataMessage(0, 0), userDataWire());
    // Element 1 of the nested user sequence is the e-mail address, since element 0 is the user
    // name.
    assertEquals("alice@example.org", received.getUserData().toAsn().get(1).toString());
    assertArrayEquals(userDataWire(), received.encode());
  }

  @Test
  void serverResponseRoundTripAndErrorNames() throws Exception {
    // Sets every optional field of the response, so the byte comparison covers their encoding as
    // well.
    ServerResponse sent = new ServerResponse(23);
    sent.setServerMessage("locked");
    sent.setServerMessageType(2);
    sent.setEmailAddress("alice@example.org");
    byte[] encoded = sent.encode();
    assertArrayEquals(encoded, decode(new ServerResponse(0, 0), encoded).encode());

    // Error names are looked up by code: 23 has a name, -1 maps to the catch-all "OTHER_ERROR",
    // and 11 gives an empty string.
    assertEquals("ID_LOCKED", ServerResponse.errorName(23));
    assertEquals("OTHER_ERROR", ServerResponse.errorName(-1));
    assertEquals("", ServerResponse.errorName(11));
  }

  @Test
  void serverInfoResponseRoundTrip() throws Exception {
    // The three constructor arguments come back as the first three elements of the server info
    // sequence, in the same order.
    byte[] encoded = new ServerInfoResponse("id-server", 12, "12.3").encode();
    ServerInfoResponse received = decode(new ServerInfoResponse(null, 0, null), encoded);
    AsnSequenceOrSet info = received.getServerInfo().toAsn();
    assertEquals("id-server", info.get(0).toString());
    assertEquals(12, ((AsnInteger) info.get(1)).getValue().intValue());
    assertEquals("12.3", info.get(2).toString());
    assertArrayEquals(encoded, received.encode());
  }

  @Test
  void clientInfoRoundTripOnEveryMessage() throws Exception {
    // The sent and received arrays are paired by index, so each message is decoded into a fresh
    // instance of its own class.
    ClientInfoMessage[] sent = {decode(new CredentialsMessage(0, 0), credentialsWire()),
        decode(new DeviceRegistrationMessage(), registrationWire()),
        decode(new UserDataMessage(0, 0), userDataWire()), new ServerResponse(5),
        new ServerInfoResponse("id-server", 12, "12.3")};
    ClientInfoMessage[] received = {new CredentialsMessage(0, 0), new DeviceRegistrationMessage(),
        new UserDataMessage(0, 0), new ServerResponse(0, 0), new ServerInfoResponse(null, 0, null)};
    for (int i = 0; i < sent.length; i++) {
      sent[i].versionNumber = 70000;
      sent[i].appBuildNumber = 4711;
      sent[i].osVersionType = 17;
      sent[i].language = "de";
      sent[i].osType = 2;
      ClientInfoMessage message = decode(received[i], sent[i].encode());
      // The class name is passed as the assertion message, so a failure names the message type
      // that lost a field.
      String name = message.getClass().getSimpleName();
      assertEquals(70000, message.getVersionNumber(), name);
      assertEquals(4711, message.getAppBuildNumber(), name);
      assertEquals(17, message.getOsVersionType(), name);
      assertEquals("de", message.getLanguage(), name);
      assertEquals(2, message.getOsType(), name);
    }
  }

  @Test
  void truncatedOrWronglyTypedInputIsAParseError() throws Exception {
    // Cutting the last three bytes leaves a DER length that overruns the data, and decode must
    // reject it.
    byte[] registration = registrationWire();
    assertThrows(ParseException.class, () -> new DeviceRegistrationMessage()
        .decode(Arrays.copyOf(registration, registration.length - 3)));
    // versionNumber sent as a string; a message cut after its mandatory part; an untagged extra
    assertThrows(ParseException.class, () -> new CredentialsMessage(0, 0)
        .decode(wire(integer(5), integer(1), new AsnUtf8String("1"), new AsnUtf8String("alice"))));
    assertThrows(ParseException.class, () -> new DeviceRegistrationMessage()
        .decode(wire(integer(22), integer(1), integer(65536), new AsnOctetString(new byte[] {1}))));
    assertThrows(ParseException.class, () -> new ServerResponse(0, 0)
        .decode(wire(integer(0), integer(1), integer(65536), integer(0), integer(3))));
    // An optional tag holding the wrong type is logged and leaves the field as it was
    ClientInfoMessage message = decode(new ServerResponse(0, 0),
        wire(integer(0), integer(1), integer(65536), integer(0), tagged(115, new AsnUtf8String("x"))));
    // The build number keeps its zero default, as the test expects tag 115 to feed this field.
    assertEquals(0, message.getAppBuildNumber());
  }
}
