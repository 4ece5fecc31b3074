package welroren.secsignersigg;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A socket over given streams, for a mobile HTTP thread that serves a request received otherwise:
 * the request is read from the input stream, the answer written into the output stream.
 */
public class HttpRequestProcessor extends Socket
{

  private final InputStream inputStream;
  private final OutputStream outputStream;

  public HttpRequestProcessor( InputStream p_rInputStream, OutputStream p_rOutputStream )
  {
    inputStream = p_rInputStream;
    outputStream = p_rOutputStream;
  }

  @Override
  public InputStream getInputStream()
  {
    return inputStream;
  }

  @Override
  public OutputStream getOutputStream()
  {
    return outputStream;
  }
}
