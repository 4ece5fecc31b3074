package welroren.secsignerext;

import java.security.SecureRandom;

/**
 * The source of random bytes of a TLS endpoint: hello randoms, session ids, ephemeral keys.
 */
public class RandomSource extends SecureRandom {

  private static final long serialVersionUID = 1L;
}
