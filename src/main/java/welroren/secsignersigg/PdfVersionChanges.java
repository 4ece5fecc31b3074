/*
 * Compares the annotation and field state maps of a revision with those of the revision before it,
 * key by key, and turns each entry that is new or whose state differs into a dictionary of Prop_
 * entries. Ink annotations become simple signatures, other annotations become annotation changes,
 * and field values become form field changes. Entries that exist only in the earlier revision
 * produce no change.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/**
 * What a revision of a PDF document added or changed against the revision before it: simple
 * (handwritten, ink) signatures, other annotations and form field values. Each change is a
 * dictionary of Prop_ entries (Prop_Name, Prop_Type, Prop_Page, Prop_Date, Prop_Signer,
 * Prop_SignDate, Prop_Content, Prop_NameTU, Prop_Value); Prop_ModUpdate marks a change of
 * something that was there before.
 */
public class PdfVersionChanges {

  private final List<PdfObject> simpleSignatures = new ArrayList<>();
  private final List<PdfObject> annotations = new ArrayList<>();
  private final List<PdfObject> formFields = new ArrayList<>();

  PdfVersionChanges(PdfVersion version) {
    PdfVersion previous = version.getPrevious();
    for (Map.Entry<String, Object[]> e : version.getAnnotationStates().entrySet()) {
      // For the original revision previous is null, so every annotation counts as added.
      Object[] before = previous == null ? null : previous.getAnnotationStates().get(e.getKey());
      // Compares the dictionary texts stored at index 0; a key that is new or has different text
      // is a change.
      if (before == null || !before[0].equals(e.getValue()[0])) {
        PDAnnotation annotation = (PDAnnotation) e.getValue()[1];
        // Prop_ModUpdate is set only when the key existed in the previous revision; index 2
        // supplies the page.
        COSDictionary change = change(before != null, e.getValue()[2]);
        if ("Ink".equals(annotation.getSubtype())) {
          // The signer is the popup title of a markup annotation, or empty when the annotation is
          // not markup or has no title.
          String author = annotation instanceof PDAnnotationMarkup ? ((PDAnnotationMarkup) annotation).getTitlePopup() : null;
          change.setString("Prop_Signer", Objects.toString(author, ""));
          change.setString("Prop_SignDate", Objects.toString(annotation.getModifiedDate(), ""));
          change.setString("Prop_Content", Objects.toString(annotation.getContents(), ""));
          simpleSignatures.add(new PdfObject(change));
        } else {
          change.setString("Prop_Name", Objects.toString(annotation.getAnnotationName(), ""));
          change.setString("Prop_Type", annotation.getSubtype());
          change.setString("Prop_Date", Objects.toString(annotation.getModifiedDate(), ""));
          annotations.add(new PdfObject(change));
        }
      }
    }
    for (Map.Entry<String, Object[]> e : version.getFieldStates().entrySet()) {
      Object[] before = previous == null ? null : previous.getFieldStates().get(e.getKey());
      // Objects.equals is used because a field value can be null; a field that was null and is now
      // "yes" counts as changed.
      if (before == null || !Objects.equals(before[0], e.getValue()[0])) {
        PDField field = (PDField) e.getValue()[1];
        COSDictionary change = change(before != null, e.getValue()[2]);
        change.setString("Prop_Name", e.getKey());
        change.setString("Prop_NameTU", Objects.toString(field.getAlternateFieldName(), ""));
        change.setString("Prop_Value", Objects.toString(e.getValue()[0], ""));
        // Prop_Date is the time this comparison runs, not a date read from the document.
        change.setDate("Prop_Date", Calendar.getInstance());
        formFields.add(new PdfObject(change));
      }
    }
  }

  private static COSDictionary change(boolean update, Object page) {
    COSDictionary change = new COSDictionary();
    if (update) {
      change.setBoolean("Prop_ModUpdate", true);
    }
    // The page is stored as text: page 3 becomes "3", and a field without a widget page gives "0".
    change.setString("Prop_Page", String.valueOf(page));
    return change;
  }

  public List<PdfObject> getSimpleSignatures() {
    return simpleSignatures;
  }

  public List<PdfObject> getAnnotations() {
    return annotations;
  }

  public List<PdfObject> getFormFields() {
    return formFields;
  }
}
