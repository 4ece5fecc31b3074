/*
 * Wraps a PDF form text field and its widget, adding whether PDFBox marks the field multiline.
 */
package welroren.secsignersigg;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/**
 * A text field of a PDF form.
 */
public class TextFormField extends FormFieldItem {

  TextFormField(PDDocument document, PDField field, PDAnnotationWidget widget) {
    super(document, field, widget);
  }

  public boolean isMultiline() {
    // The cast holds only for fields built from a PDTextField; other field types throw
    // ClassCastException.
    return ((PDTextField) field).isMultiline();
  }
}
