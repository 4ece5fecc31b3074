package welroren.secsignersigg;

import java.util.Random;

public class RandomTokenGenerator {

  public RandomTokenGenerator() {
    super();
  }

  public static String generateChallenge() {
    Random random = AppContext.getRandom();
    byte[] bytes = new byte[64];
    random.nextBytes(bytes);
    return Base64Util.encode(bytes);
  }

  public static String generateToken() {
    Random random = AppContext.getRandom();
    byte[] bytes = new byte[64];
    random.nextBytes(bytes);
    return Base64Util.encode(bytes);
  }

}
