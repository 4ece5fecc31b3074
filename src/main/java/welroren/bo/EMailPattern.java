package welroren.bo;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A mail pattern (table EMailPattern): the subject and message of one pattern type in one language
 * of an organisation's mail group. The message is passed as UTF-8 bytes and kept as the text of
 * its column; a new-format pattern is plain text that the HTML renderer lays out, an old-format one
 * is the mail's HTML. The description is shared by the languages of a type in a group. As a query
 * by example, its non-null fields select the patterns with equal columns.
 */
public class EMailPattern extends BusinessObject {

  private Long orgId;
  private Long eMailGroupId;
  private Integer typeId;
  private Long languageId;
  private String subject;
  private String message;
  private Boolean newFormat;
  private String description;
  private Boolean multipartAlternative;
  private Boolean modified;
  private Date updateDate;
  private Long updateUserId;

  /** The id column of table EMailPattern. */
  @Override
  public String idColumn() {
    return "Id";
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
    return message == null ? null : message.getBytes(StandardCharsets.UTF_8);
  }

  public void setMessage(byte[] message) {
    this.message = message == null ? null : new String(message, StandardCharsets.UTF_8);
  }

  public Boolean getNewFormat() {
    return newFormat;
  }

  public void setNewFormat(Boolean newFormat) {
    this.newFormat = newFormat;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Boolean getMultipartAlternative() {
    return multipartAlternative;
  }

  public void setMultipartAlternative(Boolean multipartAlternative) {
    this.multipartAlternative = multipartAlternative;
  }

  public void setModified(Boolean modified) {
    this.modified = modified;
  }

  public void setUpdateDate(Date updateDate) {
    this.updateDate = updateDate;
  }

  public void setUpdateUserId(Long updateUserId) {
    this.updateUserId = updateUserId;
  }
}
