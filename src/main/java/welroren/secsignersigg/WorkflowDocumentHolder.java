package welroren.secsignersigg;

/**
 * A workflow document as the signing services read it: its file name, the signed file's name and
 * its key in caches (see {@link WorkflowDocumentStore} for the content).
 */
public interface WorkflowDocumentHolder {

  String getFileName();

  String getSignatureFileName();

  String getKey();
}
