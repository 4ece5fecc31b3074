package welroren.secsignerext;

/**
 * The result of a REST resource: status, body and its MIME type.
 */
public class ResponseHandler {

  private final int status;
  private final StringBuilder body;
  private final String mimeType;

  public ResponseHandler(int status, StringBuilder body, String mimeType) {
    this.status = status;
    this.body = body;
    this.mimeType = mimeType;
  }

  public int getStatus() {
    return status;
  }

  public StringBuilder getBody() {
    return body;
  }

  public String getMimeType() {
    return mimeType;
  }
}
