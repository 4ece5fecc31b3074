package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Checks the metadata that a request submits with an action on a portfolio, entries
 * {"key": name, "value": value}: each entry needs a key, and each name that the organisation's
 * workflow configuration lists as mandatory ("mandatoryMetaData", names separated by commas) a
 * value.
 */
@ServiceComponent
public class SubmitMetaDataChecker {

  @Injectable
  private WorkflowConfigProvider configs;

  @Injectable
  private ServiceFactory session;

  /** Refuses metadata that break the rules with 400. */
  public void checkMetaData(List<Map<String, Object>> metadata, Long portfolioId) throws ApiException, SQLException {
    for (Map<String, Object> entry : metadata) {
      if (StringUtil.isBlank(ContextMapUtil.getString(entry, "key"))) {
        throw new ApiException("Metadata of portfolio " + portfolioId + " without key: " + entry, 400);
      }
    }
    Object mandatory = configs.getConfig(session.getOrgId()).getPropertyMap().get("mandatoryMetaData");
    for (String name : StringUtil.split(mandatory == null ? "" : String.valueOf(mandatory), ',')) {
      if (!name.isBlank() && metadata.stream().noneMatch(entry -> name.trim().equals(entry.get("key"))
          && !StringUtil.isBlank(ContextMapUtil.getString(entry, "value")))) {
        throw new ApiException("The metadata '" + name.trim() + "' of portfolio " + portfolioId + " is missing.", 400);
      }
    }
  }
}
