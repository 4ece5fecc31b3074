package welroren.secsignersigg;

/**
 * The transforms of XML signature references.
 */
public final class XmlTransforms {

  private XmlTransforms() {
  }

  /** The transform a reference starts with. */
  public enum XmlTransformType {
    /** Enveloped signature: the signature element itself is left out. */
    ENVELOPED_SIG
  }
}
