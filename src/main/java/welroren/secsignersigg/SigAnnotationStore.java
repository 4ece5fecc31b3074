package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.SigAnnotation;
import welroren.secsignerext.RequestContext;

/**
 * Reads the signature annotation settings of organisations (table SigAnnotation).
 */
public class SigAnnotationStore extends SignatureStoreBase {

  private SigAnnotationStore(RequestContext context) {
    super(context, null);
  }

  /**
   * The settings of the annotation type of the organisation, null for none.
   *
   * @param language not used: the settings are the same in every language
   */
  public static SigAnnotation load(int annotationType, String language, Long orgId, RequestContext context,
      Connection connection) throws HttpException, SQLException {
    SigAnnotation pattern = new SigAnnotation();
    pattern.setTypeId(Long.valueOf(annotationType));
    pattern.setOrgId(orgId);
    return new SigAnnotationStore(context).first(pattern, connection);
  }
}
