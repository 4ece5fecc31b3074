package welroren.secsignersigg;

import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;

/**
 * Stores the fields of forms (table Field).
 */
public class FormFieldStore extends SignatureStoreBase {

  public FormFieldStore(RequestContext context, UserSession user) {
    super(context, user);
  }
}
