package welroren.secsignerext;

import java.util.Objects;

/**
 * A file a mail carried: the document's id, the file name and its kind; equal keys are one file.
 */
public class NotificationKey<I, N, T> {

  private final I documentId;
  private final N name;
  private final T type;

  public NotificationKey(I documentId, N name, T type) {
    this.documentId = documentId;
    this.name = name;
    this.type = type;
  }

  public I getDocumentId() {
    return documentId;
  }

  public N getName() {
    return name;
  }

  public T getType() {
    return type;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof NotificationKey)) {
      return false;
    }
    NotificationKey<?, ?, ?> other = (NotificationKey<?, ?, ?>) o;
    return Objects.equals(documentId, other.documentId) && Objects.equals(name, other.name)
        && Objects.equals(type, other.type);
  }

  @Override
  public int hashCode() {
    return Objects.hash(documentId, name, type);
  }
}
