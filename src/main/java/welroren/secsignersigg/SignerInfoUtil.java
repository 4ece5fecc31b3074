package welroren.secsignersigg;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * Sets the signer's text of a PDF signature annotation by its contact info type: 1 the name,
 * 2 title, first and last name, 3 the name and position, 4 the name, position, department and
 * company.
 */
public final class SignerInfoUtil {

  private SignerInfoUtil() {
  }

  public static void setSignerInfo(PDFAnnotationDataItem item, int infoType, String email, String name, String title,
      String firstName, String lastName, String position, String department, String company) {
    String[] parts;
    switch (infoType) {
      case 2:
        parts = new String[] {title, firstName, lastName};
        break;
      case 3:
        parts = new String[] {name, position};
        break;
      case 4:
        parts = new String[] {name, position, department, company};
        break;
      default:
        parts = new String[] {name};
    }
    item.setPdfSigContactInfo(Arrays.stream(parts).filter(Objects::nonNull).filter(s -> !s.isEmpty())
        .collect(Collectors.joining(infoType == 2 ? " " : ", ")));
  }
}
