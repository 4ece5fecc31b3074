package welroren.secsignersigg;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/**
 * A widget of a form field of a PDF document: the field's name, type (the field type: Tx, Btn, Ch,
 * Sig) and value, and where the widget is (page from 0, -1 when unknown, and rectangle).
 */
public class FormFieldItem {

  protected final PDField field;
  private final int page;
  private final Rect rect;

  protected FormFieldItem(PDDocument document, PDField field, PDAnnotationWidget widget) {
    this.field = field;
    this.page = widget.getPage() == null ? -1 : document.getPages().indexOf(widget.getPage());
    this.rect = new Rect(widget.getRectangle());
  }

  /** The item of the field's kind. */
  public static FormFieldItem of(PDDocument document, PDField field, PDAnnotationWidget widget) {
    if (field instanceof PDTextField) {
      return new TextFormField(document, field, widget);
    } else if (field instanceof PDComboBox) {
      return new ComboFormField(document, field, widget);
    } else if (field instanceof PDListBox) {
      return new ListFormField(document, field, widget);
    } else if (field instanceof PDButton) {
      return new ButtonFormField(document, field, widget);
    }
    return new FormFieldItem(document, field, widget);
  }

  public String getName() {
    return field.getFullyQualifiedName();
  }

  public int getPage() {
    return page;
  }

  public Rect getRect() {
    return rect;
  }

  public String getType() {
    return field.getFieldType();
  }

  /** True when the field has a value entry. */
  public boolean hasValue() {
    return field.getCOSObject().getDictionaryObject(COSName.V) != null;
  }

  /** True when the field's value is not empty. */
  public boolean isSetValue() {
    return getValue() != null && !getValue().isEmpty();
  }

  public String getValue() {
    return field.getValueAsString();
  }
}
