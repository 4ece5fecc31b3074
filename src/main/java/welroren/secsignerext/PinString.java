package welroren.secsignerext;

/**
 * A PIN or PUK of an ID card as typed: ten digits are the PUK (PACE password 4), shorter values
 * the PIN (PACE password 3). Null is a PIN entered at the reader.
 */
public class PinString extends SecretInput {

  public PinString(String value) {
    super(null != value && 10 == value.length() ? "PUK" : "PIN", value,
        null != value && 10 == value.length() ? 4 : 3);
  }
}
