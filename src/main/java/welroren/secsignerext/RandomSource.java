package welroren.secsignerext;

import java.security.SecureRandom;

/**
 * The source of random bytes of a TLS endpoint (hello randoms, session ids, ephemeral keys) and of
 * a sign unit (seeded by its card).
 */
public class RandomSource extends SecureRandom {

  private static final long serialVersionUID = 1L;

  public RandomSource() {
  }

  /** Seeded with 32 bytes of the source as well. */
  public RandomSource(EntropySource source) throws WorkflowException {
    for (int i = 0; i < 4; i++) {
      setSeed(source.nextBytes());
    }
  }
}
