package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC over what is written to it: the first block written is the initialisation vector, the
 * rest is encrypted (or decrypted) into the target at {@link #finish()}.
 */
public class EncryptOutputStream extends OutputStream {

  private final OutputStream target;
  private final AesKey key;
  private final boolean encrypt;
  private final boolean padding;
  private final ByteArrayOutputStream input = new ByteArrayOutputStream();

  /**
   * @param encrypt true to encrypt, false to decrypt
   * @param padding ISO 7816-4 padding (80 00 ..) added when encrypting, removed when decrypting
   */
  public EncryptOutputStream(OutputStream target, AesKey key, boolean encrypt, boolean padding) {
    this.target = target;
    this.key = key;
    this.encrypt = encrypt;
    this.padding = padding;
  }

  @Override
  public void write(int b) {
    input.write(b);
  }

  @Override
  public void write(byte[] data, int offset, int length) {
    input.write(data, offset, length);
  }

  /** Writes the result into the target; data that is not in whole blocks throws. */
  public void finish() throws IOException {
    byte[] all = input.toByteArray();
    int block = key.getBlockLength();
    if (all.length < block) {
      throw new IOException("No initialisation vector");
    }
    byte[] data = java.util.Arrays.copyOfRange(all, block, all.length);
    if (encrypt && padding) {
      data = SecureMessagingState.pad(data);
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
      cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key.getKey(), "AES"),
          new IvParameterSpec(java.util.Arrays.copyOf(all, block)));
      byte[] result = cipher.doFinal(data);
      target.write(!encrypt && padding ? SecureMessagingState.unpad(result) : result);
    } catch (GeneralSecurityException e) {
      throw new IOException("AES-CBC failed: " + e.getMessage(), e);
    }
  }
}
