package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import welroren.secsignerext.HandlerCall;
import welroren.secsignerext.HandlerCall.Answer;

/**
 * Mobile auth behind its licence check (its processing after the check is called directly): the
 * app's credentials message goes to the mobile-app handler, whose response message comes back with
 * status 200.
 */
class MobileAuthTest {

  /** The response message to the app's credentials. */
  static byte[] login(String user, String password) throws Exception {
    byte[] message = MobileMessagesTest.wire(MobileMessagesTest.integer(5), MobileMessagesTest.integer(1),
        MobileMessagesTest.integer(65536), new AsnUtf8String(user),
        MobileMessagesTest.tagged(10026, new AsnUtf8String(password)));
    ByteArrayOutputStream request = new ByteArrayOutputStream();
    request.write(("POST /mobileauth HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/gzip;secsignmobile=v1\r\n"
        + "Content-Length: " + message.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    request.write(message);
    Answer answer = HandlerCall.run(request.toByteArray(), MobileAuthRequest::new, "proxyHttpRequest", false);
    assertEquals(200, answer.status());
    assertEquals("application/gzip;secsignmobile=v1", answer.header("content-type"));
    return answer.body().getBytes(StandardCharsets.ISO_8859_1);
  }

  @Test
  void credentialsGoToTheMobileAppServer() throws Exception {
    assertArrayEquals(new ServerResponse(0).encode(), login("Alice", "pw"));
    assertArrayEquals(new ServerResponse(5).encode(), login("alice", "wrong"));
    assertArrayEquals(new ServerResponse(21).encode(), login("nobody", "pw"));
  }
}
