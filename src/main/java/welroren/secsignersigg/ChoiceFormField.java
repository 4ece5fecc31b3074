/*
 * Lists a PDF choice field's options, pairing each export value with the display value at the same
 * index.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/**
 * A choice field of a PDF form (combo box or list) with its options.
 */
public class ChoiceFormField extends FormFieldItem {

  ChoiceFormField(PDDocument document, PDField field, PDAnnotationWidget widget) {
    super(document, field, widget);
  }

  public List<ChoiceOption> getOptions() {
    PDChoice choice = (PDChoice) field;
    List<ChoiceOption> options = new ArrayList<>();
    List<String> values = choice.getOptionsExportValues();
    // The count of export values sets the count of options. Option i takes export value i and
    // display value i, so options keep the field's order.
    for (int i = 0; i < values.size(); i++) {
      options.add(new ChoiceOption(values.get(i), choice.getOptionsDisplayValues().get(i)));
    }
    return options;
  }
}
