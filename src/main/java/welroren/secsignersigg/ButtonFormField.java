package welroren.secsignersigg;

import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/**
 * A button of a PDF form: push button, check box or radio button.
 */
public class ButtonFormField extends FormFieldItem {

  ButtonFormField(PDDocument document, PDField field, PDAnnotationWidget widget) {
    super(document, field, widget);
  }

  /** "push", "radio" or "checkbox". */
  public String getButtonType() {
    PDButton button = (PDButton) field;
    return button.isPushButton() ? "push" : button.isRadioButton() ? "radio" : "checkbox";
  }

  /** True when the field's default value is one of its on states. */
  public boolean hasDefaultOnState() {
    return getDefaultOnState() != null;
  }

  /** The on state that is the field's default value, null for none. */
  public Object getDefaultOnState() {
    PDButton button = (PDButton) field;
    Set<String> onValues = button.getOnValues();
    return onValues.contains(button.getDefaultValue()) ? button.getDefaultValue() : null;
  }
}
