package welroren.secsignerext;

import welroren.pintan.bo.PinTanAdmin;

/**
 * Gives the PIN rules of an organisation.
 */
public final class PinTanAdminFactory {

  private PinTanAdminFactory() {
  }

  /**
   * The PIN rules with the id for the organisation: the default rules (see {@link PinTanAdmin}),
   * since no organisation stores rules of its own here.
   */
  public static PinTanAdmin createAdmin(int id, Long orgId) {
    return new PinTanAdmin();
  }
}
