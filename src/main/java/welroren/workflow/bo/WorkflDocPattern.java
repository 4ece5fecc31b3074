package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A document pattern of a workflow (table WorkflDocPattern): whether external signers may see and
 * sign its documents.
 */
public class WorkflDocPattern extends BusinessObject {

  private Boolean externalVisible;
  private Boolean externalSignable;

  public boolean isExternalVisible() {
    return Boolean.TRUE.equals(externalVisible);
  }

  public boolean isExternalSignable() {
    return Boolean.TRUE.equals(externalSignable);
  }
}
