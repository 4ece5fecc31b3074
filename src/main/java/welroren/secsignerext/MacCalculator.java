package welroren.secsignerext;

import java.util.Arrays;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES-CMAC with a key of secure messaging.
 */
public class MacCalculator {

  private final AesKey key;

  public MacCalculator(AesKey key) {
    this.key = key;
  }

  /** The MAC of the data, cut to the length. */
  public byte[] computeMac(byte[] data, int length) {
    CMac mac = new CMac(AESEngine.newInstance());
    mac.init(new KeyParameter(key.getKey()));
    mac.update(data, 0, data.length);
    byte[] out = new byte[mac.getMacSize()];
    mac.doFinal(out, 0);
    return Arrays.copyOf(out, length);
  }
}
