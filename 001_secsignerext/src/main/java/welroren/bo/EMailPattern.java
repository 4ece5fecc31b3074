package welroren.bo;

/**
 * A mail pattern (table EMailPattern): the subject and message of one pattern type in one language
 * of an organisation's mail group. The message is held as UTF-8 bytes; a new-format pattern is
 * plain text that the HTML renderer lays out, an old-format one is the mail's HTML.
 */
public class EMailPattern {

  private Long id;
  private Long orgId;
  private Long eMailGroupId;
  private Integer typeId;
  private Long languageId;
  private String subject;
  private byte[] message;
  private Boolean newFormat;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Long getEMailGroupId() {
    return eMailGroupId;
  }

  public void setEMailGroupId(Long eMailGroupId) {
    this.eMailGroupId = eMailGroupId;
  }

  public Integer getTypeId() {
    return typeId;
  }

  public void setTypeId(Integer typeId) {
    this.typeId = typeId;
  }

  public Long getLanguageId() {
    return languageId;
  }

  public void setLanguageId(Long languageId) {
    this.languageId = languageId;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public byte[] getMessage() {
    return message;
  }

  public void setMessage(byte[] message) {
    this.message = message;
  }

  public Boolean getNewFormat() {
    return newFormat;
  }

  public void setNewFormat(Boolean newFormat) {
    this.newFormat = newFormat;
  }
}
