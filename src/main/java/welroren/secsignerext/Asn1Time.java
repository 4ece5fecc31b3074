package welroren.secsignerext;

import java.util.Date;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERUTCTime;

/**
 * An ASN.1 time.
 */
public class Asn1Time extends Asn1Object {

  /**
   * @param generalized true: GeneralizedTime, false: UTCTime
   */
  public Asn1Time(Date time, boolean generalized) {
    super(generalized ? new DERGeneralizedTime(time) : new DERUTCTime(time));
  }
}
