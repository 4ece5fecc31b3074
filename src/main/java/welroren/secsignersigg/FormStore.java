/*
 * Adds nothing beyond the constructor; every storage operation comes from SignatureStoreBase,
 * given the context and user.
 */
package welroren.secsignersigg;

import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;

/**
 * Stores forms (table Form).
 */
public class FormStore extends SignatureStoreBase {

  public FormStore(RequestContext context, UserSession user) {
    super(context, user);
  }
}
