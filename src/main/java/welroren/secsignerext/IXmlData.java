package welroren.secsignerext;

/**
 * Data of a signed document that can be locked against changes once it has been recorded.
 */
public interface IXmlData {

  void setLocked(boolean locked);
}
