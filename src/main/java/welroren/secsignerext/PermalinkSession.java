package welroren.secsignerext;

/**
 * The session of someone who signs up through the permalink of a workflow template: no portfolio
 * yet (it is established once the signer's portfolio is started).
 */
public class PermalinkSession extends ExternalSessionContext {

  private final Long templateId;
  private boolean established;

  public PermalinkSession(String sessionId, long orgId, String language, Long templateId) {
    super(sessionId, 0, orgId, language, null, null, null, null);
    this.templateId = templateId;
  }

  public Long getTemplateId() {
    return templateId;
  }

  /** True once the signer's portfolio is started. */
  public boolean isEstablished() {
    return established;
  }
}
