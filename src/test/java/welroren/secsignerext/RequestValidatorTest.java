/*
 * Tests RequestValidator.validateRequest with requests built from raw HTTP text, so parameters go
 * through the same RequestParams parsing as on the server. Each test checks either the integer the
 * validator returns for a valid request or the error code of the ApiException it throws. SESSION
 * is passed in every case but the login, which is validated without a session.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The validator of the legacy 'request=' API, fed with requests parsed from HTTP text.
 */
class RequestValidatorTest {

  static final ServiceFactory SESSION = new ServiceFactory("s1", 1, "alice", 150, 1, "en", Set.of("*"), false);

  /** Parses a request as the server does: request line and headers, then the body. */
  static RequestParams parse(String httpText) throws Exception {
    InputStream in = new ByteArrayInputStream(httpText.getBytes(StandardCharsets.UTF_8));
    // The constructor reads the request line and headers from the stream and readBody then takes
    // what is left, so both must use the one stream in this order.
    RequestParams params = new RequestParams(in);
    params.readBody(in);
    return params;
  }

  static RequestParams get(String query) throws Exception {
    // The query travels in the request line, and the empty line ends the headers with no body
    // after it.
    return parse("GET /api?" + query + " HTTP/1.1\r\nHost: localhost\r\n\r\n");
  }

  static int validate(RequestParams params, ServiceFactory session) throws Exception {
    return RequestValidator.validateRequest(params, session, InetAddress.getLoopbackAddress());
  }

  static void assertCode(int code, String query) {
    // Fails unless an ApiException is thrown; if its code differs, the exception message is shown
    // in the failure.
    ApiException e = assertThrows(ApiException.class, () -> validate(get(query), SESSION));
    assertEquals(code, e.getErrorCode(), e.getMessage());
  }

  @Test
  void validRequestsGiveTheirCodes() throws Exception {
    String body = "secsignid=alice";
    // Content-Length is body.length(), which equals the byte count only because the body is ASCII;
    // the form body carries a parameter while the request name stays in the query.
    RequestParams login = parse("POST /api?request=Login HTTP/1.1\r\nHost: localhost\r\n"
        + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
    assertEquals(3000, validate(login, null));
    assertEquals(6205, validate(get("request=RenameFolder&secsignid=alice&secret=s&folderid=123_4567&name=Docs"), SESSION));
  }

  @Test
  void missingOrMalformedParameterGivesItsCode() {
    assertCode(1000009, "request=GetFolders&folderid=1&name=x");
    assertCode(1000007, "request=GetFolders&secsignid=alice%2Cbob&secret=s");
  }

  @Test
  void noRequestParameterGivesMinusOne() throws Exception {
    // A request with no request parameter is not rejected: the validator answers -1.
    assertEquals(-1, validate(get("lang=de"), SESSION));
  }

  @Test
  void booleanParametersTakeTrueOrFalse() throws Exception {
    assertEquals(6106, validate(get("request=DeleteDocument&secsignid=alice&secret=s&fileid=7&markasdeleted=true"), SESSION));
    // 'yes' is neither true nor false, so the same request that passed above now fails with code
    // 0.
    assertCode(0, "request=DeleteDocument&secsignid=alice&secret=s&fileid=7&markasdeleted=yes");
  }

  @Test
  void numericParameterWithoutRequestNameIsTakenAsPortalTimestamp() {
    // A numeric parameter name holding a time five seconds in the past gives one code, while a
    // time a minute ahead or a non-number gives another.
    assertCode(1000012, "secsignid=alice&1=" + (System.currentTimeMillis() - 5000));
    assertCode(1000009, "secsignid=alice&1=" + (System.currentTimeMillis() + 60000));
    assertCode(1000009, "secsignid=alice&1=soon");
  }
}
