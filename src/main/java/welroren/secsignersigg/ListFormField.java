/*
 * Gives list boxes their own item kind; FormFieldItem.of creates it for PDListBox fields, and
 * ChoiceFormField supplies the behaviour.
 */
package welroren.secsignersigg;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/**
 * A list box of a PDF form.
 */
public class ListFormField extends ChoiceFormField {

  ListFormField(PDDocument document, PDField field, PDAnnotationWidget widget) {
    super(document, field, widget);
  }
}
