package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what is written to it into its target. The output is the random initialisation vector
 * followed by the ciphertext and, at close, the authentication tag. The target can be changed
 * between writes, so that one ciphertext is spread over several targets.
 */
public class ProtectedOutputStream extends OutputStream {

  private OutputStream target;
  private final Cipher cipher;
  private byte[] pendingIv;
  private final boolean closeTarget;

  /**
   * @param target the first target; null when it is set later
   * @param writeIv writes the initialisation vector before the ciphertext
   * @param closeTarget closes the target when this stream is closed
   */
  public ProtectedOutputStream(OutputStream target, CipherKey params, byte[] key, boolean writeIv, boolean closeTarget)
      throws GeneralSecurityException {
    this.target = target;
    this.closeTarget = closeTarget;
    byte[] iv = new byte[params.getIvLength()];
    RequestContext.getRandom().nextBytes(iv);
    cipher = Cipher.getInstance(params.getTransformation());
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, params.getKeyAlgorithm()),
        new GCMParameterSpec(params.getTagBits(), iv));
    pendingIv = writeIv ? iv : null;
  }

  public void setTarget(OutputStream target) {
    this.target = target;
  }

  private void out(byte[] data) throws IOException {
    if (pendingIv != null) {
      target.write(pendingIv);
      pendingIv = null;
    }
    if (data != null) {
      target.write(data);
    }
  }

  @Override
  public void write(int b) throws IOException {
    write(new byte[] {(byte) b}, 0, 1);
  }

  @Override
  public void write(byte[] data, int offset, int length) throws IOException {
    out(cipher.update(data, offset, length));
  }

  /** Writes the end of the ciphertext with the tag; the target stays open unless asked. */
  @Override
  public void close() throws IOException {
    try {
      out(cipher.doFinal());
    } catch (GeneralSecurityException e) {
      throw new IOException("Cannot finish the encryption: " + e.getMessage(), e);
    }
    if (closeTarget) {
      target.close();
    }
  }
}
