package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * Fills the settings of visible PDF signatures from the signer's certificate.
 */
public final class PdfAnnotationUtil {

  private PdfAnnotationUtil() {
  }

  /**
   * Sets the contact info the appearance shows: of type 1 the name, 2 the name and organisation, 3
   * also the address, 4 also the telephone. What the certificate does not give is left out.
   */
  public static void applyContactInfo(PDFAnnotationDataItem item, int typeId, String name, String organization,
      String phone, String street, String city, String state, String postalCode, String country) {
    List<String> parts = new ArrayList<>();
    parts.add(name);
    if (typeId >= 2) {
      parts.add(organization);
    }
    if (typeId >= 3) {
      parts.add(street);
      parts.add(null == postalCode ? city : null == city ? postalCode : postalCode + " " + city);
      parts.add(state);
      parts.add(country);
    }
    if (typeId >= 4) {
      parts.add(phone);
    }
    parts.removeIf(part -> null == part || part.isEmpty());
    item.setPdfSigContactInfo(String.join(", ", parts));
  }
}
