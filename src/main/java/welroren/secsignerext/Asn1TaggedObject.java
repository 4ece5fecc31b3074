/*
 * Wraps a value under a context-specific tag; super gets null, so the Bouncy Castle form is built
 * only when toAsn1 is called.
 */
package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * A context-specific tagged ASN.1 value, e.g. [0] EXPLICIT content.
 */
public class Asn1TaggedObject extends Asn1Object {

  private final Asn1Object object;
  private final int tag;
  private final boolean implicit;

  public Asn1TaggedObject(Asn1Object object, int tag, boolean implicit) {
    super(null);
    this.object = object;
    this.tag = tag;
    this.implicit = implicit;
  }

  /** The tagged value. */
  public Asn1Object getObject() {
    return object;
  }

  @Override
  public ASN1Encodable toAsn1() {
    // DERTaggedObject's first argument means explicit, hence the negation; the inner form is
    // rebuilt on every call.
    return new DERTaggedObject(!implicit, tag, object.toAsn1());
  }
}
