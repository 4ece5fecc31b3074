/*
 * Produces random strings by filling 64 bytes from the request's Random and encoding them with
 * Base64Util; both methods build their output the same way.
 */
package welroren.secsignersigg;

import java.util.Random;

import welroren.secsignerext.RequestContext;

public class RandomTokenGenerator {

  public RandomTokenGenerator() {
    super();
  }

  public static String generateChallenge() {
    Random random = RequestContext.getRandom();
    byte[] bytes = new byte[64];
    random.nextBytes(bytes);
    return Base64Util.encode(bytes);
  }

  public static String generateToken() {
    Random random = RequestContext.getRandom();
    byte[] bytes = new byte[64];
    random.nextBytes(bytes);
    return Base64Util.encode(bytes);
  }

}
