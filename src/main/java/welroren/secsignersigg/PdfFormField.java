package welroren.secsignersigg;

import welroren.pdf.formfield.PDFFormFieldDataItem;

/**
 * A form field value of a workflow document's form instance, filled in when the document is
 * signed; the PDF layer takes it as its {@link PDFFormFieldDataItem}.
 */
public class PdfFormField extends PDFFormFieldDataItem {

  public PdfFormField(String name, String value) {
    super(name, value);
  }
}
