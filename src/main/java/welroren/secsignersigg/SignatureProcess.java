package welroren.secsignersigg;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import welroren.secsignerext.RequestContext;

/**
 * A signature process: the documents to sign in one go, the user it is bound to (only that user
 * may use it) and, for local signing, the uploaded soft key with its password. Its id is given when
 * it is registered in the process store.
 */
public class SignatureProcess {

  private String id;
  private Long boundUserId;
  private List<DocumentItem> documents = new ArrayList<>();
  private byte[] encryptedSoftkey;
  private String softkeyPassword;

  /** A process of the application the context belongs to. */
  public SignatureProcess(RequestContext context) {
  }

  public String getId() {
    return id;
  }

  void setId(String id) {
    this.id = id;
  }

  /** The user the process is bound to, null for none. */
  public Long getBoundUserId() {
    return boundUserId;
  }

  public void setUserId(Long userId) {
    this.boundUserId = userId;
  }

  public List<DocumentItem> getDocuments() {
    return documents;
  }

  /** The documents; each gets its index as item id. */
  public void setDocuments(List<DocumentItem> documents) {
    this.documents = documents;
    for (int i = 0; i < documents.size(); i++) {
      documents.get(i).setItemId(Long.valueOf(i));
    }
  }

  public DocumentItem getDocument(int index) {
    return documents.get(index);
  }

  /** The document with the item id, null for none. */
  public DocumentItem getDocumentItem(Long itemId) {
    return documents.stream().filter(d -> Objects.equals(d.getItemId(), itemId)).findFirst().orElse(null);
  }

  public int getDocumentCount() {
    return documents.size();
  }

  public byte[] getEncryptedSoftkey() {
    return encryptedSoftkey;
  }

  public void setEncryptedSoftkey(byte[] encryptedSoftkey) {
    this.encryptedSoftkey = encryptedSoftkey;
  }

  /** The password of the soft key (see {@link #getSoftkeyPassword()}). */
  public void setPassword(String password) {
    this.softkeyPassword = password;
  }

  public String getSoftkeyPassword() {
    return softkeyPassword;
  }

  /** The workflow action of the process: that of its first document (0 for none). */
  public Integer getActionType(Connection connection) {
    return documents.isEmpty() ? 0 : documents.get(0).getActionType();
  }

  /** The portfolio steps the documents are signed for, each once. */
  public List<WorkflowItemRef> getItemRefs() {
    List<WorkflowItemRef> refs = new ArrayList<>();
    documents.stream().map(DocumentItem::getItemRef).filter(Objects::nonNull).distinct().forEach(refs::add);
    return refs;
  }
}
