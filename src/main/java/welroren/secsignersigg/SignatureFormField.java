/*
 * Wraps a PDF form's signature field and its widget, passing all three arguments unchanged to the
 * FormFieldItem constructor.
 */
package welroren.secsignersigg;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/**
 * A signature field of a PDF form.
 */
public class SignatureFormField extends FormFieldItem {

  public SignatureFormField(PDDocument document, PDField field, PDAnnotationWidget widget) {
    super(document, field, widget);
  }
}
