package welroren.secsignerext;

/**
 * The options of a PACE run beyond the password: a certificate holder authorization template (CHAT)
 * that asks for eID rights. The default asks for none (PIN management and eSign).
 */
public class PaceOptions {

  /** The options as data objects of MSE SET AT; empty for the default. */
  public byte[] getBytes() {
    return new byte[0];
  }
}
