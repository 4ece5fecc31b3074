package welroren.secsignerext;

/**
 * RIPEMD-160.
 */
public class RipeMd160Hash extends CmsDigest {

  public RipeMd160Hash() {
    super("RIPEMD160", "RIPEMD160withRSA");
  }
}
