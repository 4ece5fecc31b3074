/*
 * Reads one revision of a PDF document and records its non-widget annotations and its named,
 * non-signature form field values as state maps keyed by position or name. Each revision keeps the
 * one before it, so PdfVersionChanges can compare the two sets of maps key by key; the changes are
 * built at the end of the constructor, once both maps are filled.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

import welroren.secsignerext.PdfException;

/**
 * A revision of a PDF document (0: the original) with what it changed against the revision before
 * it (see {@link PdfVersionChanges}).
 */
public class PdfVersion {

  private final int number;
  private final PdfVersion previous;
  private final COSDictionary trailer;
  /** Key (page and object number, or field name) to what the revision holds there. */
  private final Map<String, Object[]> annotations = new LinkedHashMap<>();
  /**
   * Same array layout as annotations: index 0 is the state compared between revisions, 1 the
   * PDFBox object, 2 the page counted from 1.
   */
  private final Map<String, Object[]> fields = new LinkedHashMap<>();
  private PdfVersionChanges changes;

  /**
   * end is the offset after this revision's end-of-file marker; only the bytes before it are
   * parsed, so later updates are not seen.
   */
  PdfVersion(int number, byte[] pdf, int end, PdfVersion previous) {
    this.number = number;
    this.previous = previous;
    try {
      // the revision's document stays open: its trailer resolves its objects from it
      PDDocument document = Loader.loadPDF(Arrays.copyOf(pdf, end));
      trailer = document.getDocument().getTrailer();
      int pageNumber = 0;
      for (PDPage page : document.getPages()) {
        pageNumber++;
        for (PDAnnotation annotation : page.getAnnotations()) {
          if (!"Widget".equals(annotation.getSubtype())) {
            // An annotation object 12 on page 2 gives the key "2/12"; a direct annotation with no
            // object key uses its annotation name instead.
            String key = pageNumber + "/" + (annotation.getCOSObject().getKey() == null
                ? annotation.getAnnotationName() : annotation.getCOSObject().getKey().getNumber());
            // Index 0 is the dictionary as text, so a change to any of its entries makes it differ
            // from the previous revision's state.
            annotations.put(key, new Object[] {annotation.getCOSObject().toString(), annotation, pageNumber});
          }
        }
      }
      PDAcroForm form = document.getDocumentCatalog().getAcroForm();
      if (form != null) {
        for (PDField field : form.getFieldTree()) {
          if (!(field instanceof PDSignatureField) && field.getFullyQualifiedName() != null) {
            // Page of the field's first widget, counted from 1; 0 when the field has no widget or
            // that widget names no page.
            int page = field.getWidgets().isEmpty() || field.getWidgets().get(0).getPage() == null ? 0
                : document.getPages().indexOf(field.getWidgets().get(0).getPage()) + 1;
            fields.put(field.getFullyQualifiedName(), new Object[] {field.getValueAsString(), field, page});
          }
        }
      }
      // Must come last: PdfVersionChanges reads this revision's maps and those of the previous
      // one.
      changes = new PdfVersionChanges(this);
    } catch (IOException e) {
      throw new PdfException("Cannot read revision " + number + " of the PDF document: " + e.getMessage(), e);
    }
  }

  public int getVersionNumber() {
    return number;
  }

  /** The trailer of the revision. */
  public PdfObject getTrailer() {
    return new PdfObject(trailer);
  }

  /**
   * True when the comparison found at least one signature, annotation or field change.
   */
  public boolean hasChanges() {
    return !changes.getSimpleSignatures().isEmpty() || !changes.getAnnotations().isEmpty()
        || !changes.getFormFields().isEmpty();
  }

  public PdfVersionChanges getChanges() {
    return changes;
  }

  Map<String, Object[]> getAnnotationStates() {
    return annotations;
  }

  Map<String, Object[]> getFieldStates() {
    return fields;
  }

  PdfVersion getPrevious() {
    return previous;
  }
}
