package welroren.workflow.bo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The workflow configuration of an organisation (table WorkflowConf): its settings by name. What
 * the database does not set has the default of the code: a named option is off, a number 0 or
 * none, an address none. The mails read their settings under the names of their getters (e.g.
 * "maxAttachmentSizeMb", "finishAttachDocuments").
 */
public class WorkflowConf {

  private Long orgId;
  private final Map<String, Object> propertyMap = new LinkedHashMap<>();

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  /** The settings by name; the map is the object's own, to add to. */
  public Map<String, Object> getPropertyMap() {
    return propertyMap;
  }

  /** True when the named option is set to "true"; off unless the database turns it on. */
  public boolean isEnabled(String name) {
    return Boolean.parseBoolean(String.valueOf(propertyMap.get(name)));
  }

  // --- the settings of the workflow mails

  /** {@link #isEnabled(String)}. */
  public boolean getBooleanOption(String name) {
    return isEnabled(name);
  }

  public Integer getMaxAttachmentSizeMb() {
    return integer("maxAttachmentSizeMb");
  }

  public Integer getExternalLanguageId() {
    return integer("externalLanguageId");
  }

  public Integer getFinishAttachDocuments() {
    return integer("finishAttachDocuments");
  }

  public Integer getFinishAttachSignatures() {
    return integer("finishAttachSignatures");
  }

  public Integer getFinishAttachReport() {
    return integer("finishAttachReport");
  }

  public Integer getFinishAttachProtocol() {
    return integer("finishAttachProtocol");
  }

  public Integer getCancelAttachDocuments() {
    return integer("cancelAttachDocuments");
  }

  public Integer getCancelAttachSignatures() {
    return integer("cancelAttachSignatures");
  }

  public Integer getCancelAttachReport() {
    return integer("cancelAttachReport");
  }

  public Integer getCancelAttachProtocol() {
    return integer("cancelAttachProtocol");
  }

  public Integer getErrorAttachDocuments() {
    return integer("errorAttachDocuments");
  }

  public Integer getErrorAttachSignatures() {
    return integer("errorAttachSignatures");
  }

  public Integer getErrorAttachReport() {
    return integer("errorAttachReport");
  }

  public Integer getErrorAttachProtocol() {
    return integer("errorAttachProtocol");
  }

  public Integer getDefaultLanguageId() {
    return integer("defaultLanguageId");
  }

  public Integer getDownloadLinkLifetime() {
    return integer("downloadLinkLifetime");
  }

  public int getMaxSignerReminders() {
    Integer value = integer("maxSignerReminders");
    return value == null ? 0 : value;
  }

  public int getSignerReminderInterval() {
    Integer value = integer("signerReminderInterval");
    return value == null ? 0 : value;
  }

  public int getMaxInactiveReminders() {
    Integer value = integer("maxInactiveReminders");
    return value == null ? 0 : value;
  }

  public int getInactiveReminderInterval() {
    Integer value = integer("inactiveReminderInterval");
    return value == null ? 0 : value;
  }

  public boolean isInformExternalAboutEdit() {
    return isEnabled("informExternalAboutEdit");
  }

  public boolean isInformSignerAboutEdit() {
    return isEnabled("informSignerAboutEdit");
  }

  public boolean isShowNeighbourSigners() {
    return isEnabled("showNeighbourSigners");
  }

  public boolean isInformSignersOnFinish() {
    return isEnabled("informSignersOnFinish");
  }

  public boolean isInformSignersOnCancel() {
    return isEnabled("informSignersOnCancel");
  }

  public boolean isInformSignersOnError() {
    return isEnabled("informSignersOnError");
  }

  public boolean isInformExternalsOnFinish() {
    return isEnabled("informExternalsOnFinish");
  }

  public boolean isInformExternalsOnCancel() {
    return isEnabled("informExternalsOnCancel");
  }

  public boolean isInformExternalsOnError() {
    return isEnabled("informExternalsOnError");
  }

  public boolean isInformStarterOnFinish() {
    return isEnabled("informStarterOnFinish");
  }

  public boolean isInformStarterOnCancel() {
    return isEnabled("informStarterOnCancel");
  }

  public boolean isInformStarterOnError() {
    return isEnabled("informStarterOnError");
  }

  public boolean isUseUsernameAsEmail() {
    return isEnabled("useUsernameAsEmail");
  }

  public boolean isRoleInDashboardUrl() {
    return isEnabled("roleInDashboardUrl");
  }

  public Boolean getSendDownloadLink() {
    return isEnabled("sendDownloadLink");
  }

  public Boolean getFinishMailAddDocuments() {
    return isEnabled("finishMailAddDocuments");
  }

  public Boolean getFinishMailAddSignatures() {
    return isEnabled("finishMailAddSignatures");
  }

  public Boolean getFinishMailAddReport() {
    return isEnabled("finishMailAddReport");
  }

  public Boolean getFinishMailAddProtocol() {
    return isEnabled("finishMailAddProtocol");
  }

  public Boolean getClosuresEnabled() {
    return isEnabled("closuresEnabled");
  }

  public String getMailAddressOnFinish() {
    Object value = propertyMap.get("mailAddressOnFinish");
    return value == null ? null : String.valueOf(value);
  }

  public String getMailAddressOnCancel() {
    Object value = propertyMap.get("mailAddressOnCancel");
    return value == null ? null : String.valueOf(value);
  }

  public String getMailAddressOnError() {
    Object value = propertyMap.get("mailAddressOnError");
    return value == null ? null : String.valueOf(value);
  }

  // --- templates (WorkflowTemplateResource)

  /** True when the workflows of the organisation must have names of their own. */
  public Boolean getUniqueWorkflowNames() {
    return isEnabled("uniqueWorkflowNames");
  }

  // --- refusal and invalidation

  /** Whether external signers may invalidate documents. */
  public Boolean getInvalidateExtUser() {
    return isEnabled("invalidateExtUser");
  }

  /** Whether signers with an account may invalidate documents. */
  public Boolean getInvalidateUser() {
    return isEnabled("invalidateUser");
  }

  public Boolean getInvalidateReasonMandatory() {
    return isEnabled("invalidateReasonMandatory");
  }

  public Boolean getDeclineReasonMandatory() {
    return isEnabled("declineReasonMandatory");
  }

  // --- the signing services (RemoteSignatureService)

  /** Seconds by which the signing time of remote signatures lies ahead; 0 for none. */
  public int getRemoteSignatureDelay() {
    Integer delay = integer("remoteSignatureDelay");
    return delay == null ? 0 : delay;
  }

  /** The hash algorithm of PDF signatures as its bit length ("hashAlgorithm"; 256: SHA-256). */
  public int getHashAlgorithm() {
    Integer bits = integer("hashAlgorithm");
    return bits == null ? 256 : bits;
  }

  /** True when the automatic signature positions of documents are looked for. */
  public boolean isAutoSignaturePositionsEnabled() {
    return isEnabled("autoSignaturePositions");
  }

  /** The setting of the name as text, null when not set. */
  public String getSetting(String name) {
    Object value = propertyMap.get(name);
    return value == null ? null : String.valueOf(value);
  }

  private Integer integer(String name) {
    Object value = propertyMap.get(name);
    return value == null || String.valueOf(value).isBlank() ? null : Integer.valueOf(String.valueOf(value).trim());
  }

  // --- the external signer's wizard

  /** True when the action type is enabled ("actionType.&lt;code&gt;"). */
  public boolean isAvailable(int code) {
    return isEnabled("actionType." + code);
  }

  /** True when external signers may skip their identification. */
  public boolean isIdentificationSkippable() {
    return isEnabled("identificationSkippable");
  }
}
