/*
 * Holds a TLS 1.3 NewSessionTicket and converts it both ways: one constructor takes the fields to
 * send, the other parses a received body, and writeTo encodes the fields as a handshake message of
 * type 4. Early_data (type 42) is the only extension read or written; maxEarlyDataSize carries it,
 * with -1 meaning absent.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The TLS 1.3 NewSessionTicket (type 4) that a server sends after the handshake.
 */
public class NewSessionTicketMessage extends HandshakeMessageParser {

  private final long lifetime;
  private final long ageAdd;
  private final byte[] nonce;
  private final byte[] ticket;
  /**
   * Stays -1 when a parsed body has no early_data extension.
   */
  private long maxEarlyDataSize = -1;

  /**
   * @param maxEarlyDataSize the early_data limit to announce; -1 for none
   */
  public NewSessionTicketMessage(long lifetime, long ageAdd, byte[] nonce, byte[] ticket,
      long maxEarlyDataSize) {
    this.lifetime = lifetime;
    this.ageAdd = ageAdd;
    this.nonce = nonce;
    this.ticket = ticket;
    this.maxEarlyDataSize = maxEarlyDataSize;
  }

  /** Reads a received NewSessionTicket body. */
  NewSessionTicketMessage(ByteBuffer in) {
    // The 0xffffffffL mask keeps the 32-bit field unsigned, so a value with its top bit set stays
    // positive.
    lifetime = getInt(in, 4) & 0xffffffffL;
    ageAdd = getInt(in, 4) & 0xffffffffL;
    nonce = getVector(in, 1);
    ticket = getVector(in, 2);
    ByteBuffer extensions = ByteBuffer.wrap(getVector(in, 2));
    while (extensions.hasRemaining()) {
      int type = getInt(extensions, 2);
      // Each extension's vector is read before its type is checked, so an unknown type is skipped
      // whole and the loop stays aligned.
      ByteBuffer e = ByteBuffer.wrap(getVector(extensions, 2));
      if (type == 42) { // early_data
        maxEarlyDataSize = getInt(e, 4) & 0xffffffffL;
      }
    }
  }

  public void writeTo(OutputStream os) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    putInt(body, 4, lifetime);
    putInt(body, 4, ageAdd);
    putVector(body, 1, nonce);
    putVector(body, 2, ticket);
    ByteArrayOutputStream ext = new ByteArrayOutputStream();
    // With a negative size the extension list is empty, but its zero 2-byte length is still
    // written.
    if (maxEarlyDataSize >= 0) {
      ByteArrayOutputStream size = new ByteArrayOutputStream();
      putInt(size, 4, maxEarlyDataSize);
      putExtension(ext, 42, size.toByteArray());
    }
    putVector(body, 2, ext.toByteArray());
    writeMessage(os, 4, body.toByteArray());
  }

  /** The lifetime in seconds. */
  public long getLifetime() {
    return lifetime;
  }

  public byte[] getNonce() {
    return nonce;
  }

  public byte[] getTicket() {
    return ticket;
  }

  /** The early_data limit; -1 if the ticket allows none. */
  public long getMaxEarlyDataSize() {
    return maxEarlyDataSize;
  }
}
