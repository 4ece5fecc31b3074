package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignersigg.FormFieldItem;
import welroren.secsignersigg.PdfAccess;
import welroren.secsignersigg.PdfEncryptedException;
import welroren.secsignersigg.PdfFormField;
import welroren.secsignersigg.PdfPage;
import welroren.secsignersigg.PdfPageInfo;
import welroren.secsignersigg.PdfVersion;
import welroren.secsignersigg.PdfVersionList;
import welroren.secsignersigg.SignatureFormField;

/**
 * A PDF document read with Apache PDFBox: its pages, form fields, signatures and revisions
 * (incremental updates). It is signed in two steps: {@link #prepareSignature} adds the signature
 * field (visible as the first annotation setting asks) and returns the bytes the signature covers,
 * {@link #insertSignature} puts the CMS signature in. The pages of another PDF can be inserted into
 * it, and a PDF can be made of lines of text.
 */
public class PdfDocument implements PdfAccess, Iterable<PdfVersion> {

  /** The characters of a line of a text document. */
  private static final int LINE_LENGTH = 85;

  /** Error code of a document that needs a password to be opened. */
  public static final int USER_PASSWORD_MISSING = 1000;

  private byte[] bytes;
  private final PDDocument document;
  private ByteArrayOutputStream signedOutput;
  private ExternalSigningSupport signing;

  public PdfDocument(byte[] content) throws ParseException, PdfEncryptedException {
    bytes = content;
    try {
      document = Loader.loadPDF(content);
    } catch (InvalidPasswordException e) {
      throw new PdfEncryptedException("The PDF document is encrypted: " + e.getMessage(), USER_PASSWORD_MISSING);
    } catch (IOException e) {
      throw (ParseException) new ParseException("Cannot read the PDF document: " + e.getMessage(), 0).initCause(e);
    }
  }

  /** The PDFBox document, for the PDF classes built on it. */
  public PDDocument getDocument() {
    return document;
  }

  /** The bytes of the document, signed once {@link #insertSignature} has been called. */
  public byte[] getBytes() {
    return bytes;
  }

  /** {@link #getBytes()}. */
  public byte[] toByteArray() {
    return bytes;
  }

  /** The title of the document information, null for none. */
  public String getDocumentName() {
    return document.getDocumentInformation().getTitle();
  }

  public boolean isEncrypted() {
    return document.isEncrypted();
  }

  public int getPageCount() {
    return document.getNumberOfPages();
  }

  @Override
  public PdfPage getPage(int index) {
    return index < 0 || index >= getPageCount() ? null : new PdfPage(document.getPage(index));
  }

  /** The width of the first page. */
  public float getWidth() {
    return getPage(0).getWidth();
  }

  /** The height of the first page. */
  public float getHeight() {
    return getPage(0).getHeight();
  }

  public List<PdfPageInfo> getPageInfos() {
    List<PdfPageInfo> infos = new ArrayList<>();
    for (PDPage page : document.getPages()) {
      infos.add(new PdfPageInfo(page));
    }
    return infos;
  }

  /** The first and second entry of the trailer's ID: the document's permanent and changing id. */
  public byte[] getDocumentId() {
    return idEntry(0);
  }

  public byte[] getInstanceId() {
    return idEntry(1);
  }

  private byte[] idEntry(int index) {
    COSArray id = document.getDocument().getTrailer().getCOSArray(COSName.ID);
    return id == null || id.size() <= index ? null : ((COSString) id.getObject(index)).getBytes();
  }

  /** The form fields with a value, each widget as one (signature fields aside). */
  public List<FormFieldItem> getFormFields() {
    List<FormFieldItem> fields = new ArrayList<>();
    PDAcroForm form = document.getDocumentCatalog().getAcroForm();
    if (form != null) {
      for (PDField field : form.getFieldTree()) {
        if (!(field instanceof PDSignatureField)) {
          for (PDAnnotationWidget widget : field.getWidgets()) {
            fields.add(FormFieldItem.of(document, field, widget));
          }
        }
      }
    }
    return fields;
  }

  /** The signature fields that hold no signature yet. */
  public List<SignatureFormField> getSignatureFormFields() {
    List<SignatureFormField> fields = new ArrayList<>();
    for (PDSignatureField field : document.getSignatureFields()) {
      if (field.getSignature() == null && !field.getWidgets().isEmpty()) {
        fields.add(new SignatureFormField(document, field, field.getWidgets().get(0)));
      }
    }
    return fields;
  }

  public int getSignatureCount() {
    return document.getSignatureDictionaries().size();
  }

  /** The simple (handwritten, ink) signatures on the pages. */
  public int getSimpleSignatureCount() {
    int count = 0;
    try {
      for (PDPage page : document.getPages()) {
        count += (int) page.getAnnotations().stream().filter(a -> "Ink".equals(a.getSubtype())).count();
      }
    } catch (IOException e) {
      throw new PdfException("Cannot read the annotations: " + e.getMessage(), e);
    }
    return count;
  }

  /** The revisions of the document: the original and each incremental update. */
  public PdfVersionList getVersions() {
    return new PdfVersionList(bytes);
  }

  @Override
  public Iterator<PdfVersion> iterator() {
    return getVersions().iterator();
  }

  /**
   * Fills the form fields (read-only if asked), notes the first annotation's signature info in
   * the document information and adds the signature field, visible as the first annotation asks,
   * at the time given. The result is the data the signature covers: the document less the
   * signature's place.
   *
   * @param hashAlgorithm the hash algorithm of the signature as its bit length (256: SHA-256); the
   *          caller hashes the result with it, the preparation does not depend on it
   */
  public byte[] prepareSignature(int hashAlgorithm, Date signingTime, PDFAnnotationDataItem[] annotations,
      PdfFormField[] formFields, boolean formFieldsReadOnly) throws IOException {
    PDAcroForm form = document.getDocumentCatalog().getAcroForm();
    if (formFields != null && form != null) {
      for (PdfFormField formField : formFields) {
        PDField field = form.getField(formField.getName());
        if (field != null) {
          field.setValue(formField.getValue());
          field.setReadOnly(formFieldsReadOnly);
        }
      }
    }
    PDFAnnotationDataItem annotation = annotations == null || annotations.length == 0 ? null : annotations[0];
    Calendar time = Calendar.getInstance();
    time.setTime(signingTime);
    PDSignature signature = new PDSignature();
    signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
    signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
    signature.setSignDate(time);
    try (SignatureOptions options = new SignatureOptions()) {
      options.setPreferredSignatureSize(Math.max(32768, signatureSize));
      if (annotation != null) {
        String[] keys = annotation.getSignatureInfoKeys();
        for (int i = 0; keys != null && i < keys.length; i++) {
          document.getDocumentInformation().setCustomMetadataValue(keys[i], annotation.getSignatureInfoValues()[i]);
        }
        signature.setReason(annotation.getPdfSigReason());
        signature.setLocation(annotation.getPdfSigLocation());
        signature.setName(annotation.getPdfSigContactInfo());
        if (annotation.getPdfDisplayAnnotation()) {
          addVisibleSignature(signature, options, annotation, form);
        }
      }
      // the same time makes the same document id, so a second preparation covers the same bytes
      document.setDocumentId(signingTime.getTime());
      document.addSignature(signature, options);
      signedOutput = new ByteArrayOutputStream();
      signing = document.saveIncrementalForExternalSigning(signedOutput);
      try (InputStream content = signing.getContent()) {
        return content.readAllBytes();
      }
    }
  }

  /** Puts the CMS signature into the place {@link #prepareSignature} made for it. */
  @Override
  public void insertSignature(byte[] signature) {
    try {
      signing.setSignature(signature);
    } catch (IOException e) {
      throw new PdfException("Cannot insert the signature: " + e.getMessage(), e);
    }
    bytes = signedOutput.toByteArray();
  }

  @Override
  public void close(boolean quiet) {
    try {
      document.close();
    } catch (IOException e) {
      if (!quiet) {
        throw new PdfException("Cannot close the document: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Inserts the pages of the PDF before the page of the index (0: before the first page, the page
   * count: after the last). An index outside the pages or an encrypted document gives a
   * PdfException.
   */
  public void insertPages(byte[] pdf, int index) throws PdfException, IOException {
    if (document.isEncrypted()) {
      throw new PdfException("The pages cannot be inserted into an encrypted PDF document.", null);
    }
    PDPageTree pages = document.getPages();
    int count = pages.getCount();
    if (index < 0 || index > count) {
      throw new PdfException("The PDF document of " + count + " pages has no page index " + index + ".", null);
    }
    try (PDDocument source = Loader.loadPDF(pdf)) {
      PDPage next = index < count ? pages.get(index) : null;
      for (PDPage page : source.getPages()) {
        PDPage imported = document.importPage(page);
        if (next != null) {
          pages.remove(imported);
          pages.insertBefore(imported, next);
        }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      document.save(out);
      bytes = out.toByteArray();
    }
  }

  /**
   * A PDF of A4 pages with the lines of text (Helvetica, 11 pt), long lines broken; a character
   * that the font cannot show becomes '?'.
   */
  public static byte[] createTextDocument(List<String> lines) throws IOException {
    try (PDDocument document = new PDDocument()) {
      PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
      float margin = 56;
      float leading = 15;
      PDPageContentStream content = null;
      float y = 0;
      try {
        for (String line : breakLines(lines)) {
          if (content == null || y < margin) {
            if (content != null) {
              content.endText();
              content.close();
            }
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            content = new PDPageContentStream(document, page);
            content.beginText();
            content.setFont(font, 11);
            content.setLeading(leading);
            y = page.getMediaBox().getHeight() - margin;
            content.newLineAtOffset(margin, y);
          }
          content.showText(showable(font, line));
          content.newLine();
          y -= leading;
        }
      } finally {
        if (content != null) {
          content.endText();
          content.close();
        }
      }
      if (document.getNumberOfPages() == 0) {
        document.addPage(new PDPage(PDRectangle.A4));
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      document.save(out);
      return out.toByteArray();
    }
  }

  /** The lines broken at spaces (or anywhere) into lines of at most LINE_LENGTH characters. */
  private static List<String> breakLines(List<String> lines) {
    List<String> broken = new ArrayList<>();
    for (String line : lines) {
      String rest = line == null ? "" : line.replaceAll("\\s", " ");
      while (rest.length() > LINE_LENGTH) {
        int cut = rest.lastIndexOf(' ', LINE_LENGTH);
        cut = cut <= 0 ? LINE_LENGTH : cut;
        broken.add(rest.substring(0, cut));
        rest = rest.substring(cut).trim();
      }
      broken.add(rest);
    }
    return broken;
  }

  /** The text with '?' for each character that the font cannot encode. */
  private static String showable(PDType1Font font, String text) throws IOException {
    StringBuilder shown = new StringBuilder();
    for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
      String c = new String(Character.toChars(text.codePointAt(i)));
      try {
        font.encode(c);
        shown.append(c);
      } catch (IllegalArgumentException e) {
        shown.append('?');
      }
    }
    return shown.toString();
  }

  /**
   * Places the signature: in the empty signature field the annotation names, else at its position
   * (page, left, top from the top of the page; in percent if set), else at the corner of the
   * first page its position code names (1 top left, 2 top centre, 3 top right, 4 bottom left,
   * 5 bottom centre, 6 bottom right). The appearance shows the user's signature image and the
   * texts the annotation asks for.
   */
  private void addVisibleSignature(PDSignature signature, SignatureOptions options, PDFAnnotationDataItem item,
      PDAcroForm form) throws IOException {
    int pageIndex = 0;
    PDRectangle rect = null;
    PDField named = form == null || item.getPdfSigPositionInFormField() == null ? null
        : form.getField(item.getPdfSigPositionInFormField());
    if (named instanceof PDSignatureField) {
      PDAnnotationWidget widget = named.getWidgets().get(0);
      rect = widget.getRectangle();
      pageIndex = Math.max(0, document.getPages().indexOf(widget.getPage()));
      named.getCOSObject().setItem(COSName.V, signature);
    }
    PDRectangle media = document.getPage(pageIndex).getMediaBox();
    float width = item.getPdfSigWidth() == null ? 200 : item.getPdfSigWidth();
    float height = item.getPdfSigHeight() == null ? 60 : item.getPdfSigHeight();
    int[] position = item.getPdfSigPositionArray();
    if (rect == null && position != null) {
      pageIndex = Math.min(Math.max(position[0], 0), getPageCount() - 1);
      media = document.getPage(pageIndex).getMediaBox();
      float left = item.getPdfSignaturePositionUsesPercent() ? media.getWidth() * position[1] / 100 : position[1];
      float top = item.getPdfSignaturePositionUsesPercent() ? media.getHeight() * position[2] / 100 : position[2];
      rect = new PDRectangle(left, media.getHeight() - top - height, width, height);
    } else if (rect == null) {
      int code = item.getPdfSigPosition() == null ? 6 : item.getPdfSigPosition();
      float x = (code - 1) % 3 == 0 ? 20 : (code - 1) % 3 == 1 ? (media.getWidth() - width) / 2 : media.getWidth() - width - 20;
      rect = new PDRectangle(x, code <= 3 ? media.getHeight() - height - 20 : 20, width, height);
    }
    options.setVisualSignature(appearance(media, rect, item, signature.getSignDate().getTime()));
    options.setPage(pageIndex);
  }

  /** A one-page document whose signature field has the appearance, as PDFBox takes it. */
  private static InputStream appearance(PDRectangle media, PDRectangle rect, PDFAnnotationDataItem item, Date time)
      throws IOException {
    try (PDDocument template = new PDDocument()) {
      PDPage page = new PDPage(media);
      template.addPage(page);
      PDAcroForm form = new PDAcroForm(template);
      template.getDocumentCatalog().setAcroForm(form);
      PDSignatureField field = new PDSignatureField(form);
      PDAnnotationWidget widget = field.getWidgets().get(0);
      form.setSignaturesExist(true);
      form.setAppendOnly(true);
      form.getCOSObject().setDirect(true);
      form.getFields().add(field);
      widget.setRectangle(rect);
      PDFormXObject xobject = new PDFormXObject(new PDStream(template));
      xobject.setResources(new PDResources());
      xobject.setFormType(1);
      xobject.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
      PDAppearanceDictionary appearance = new PDAppearanceDictionary();
      appearance.getCOSObject().setDirect(true);
      PDAppearanceStream stream = new PDAppearanceStream(xobject.getCOSObject());
      appearance.setNormalAppearance(stream);
      widget.setAppearance(appearance);
      try (PDPageContentStream content = new PDPageContentStream(template, stream)) {
        float textLeft = 4;
        byte[] image = item.getPdfSigUserSignatureImage();
        if (image != null) {
          BufferedImage picture = javax.imageio.ImageIO.read(new ByteArrayInputStream(image));
          if (picture != null) {
            float scale = Math.min(rect.getHeight() / picture.getHeight(), rect.getWidth() / 2 / picture.getWidth());
            content.drawImage(LosslessFactory.createFromImage(template, picture), 2, 2,
                picture.getWidth() * scale, picture.getHeight() * scale);
            textLeft += picture.getWidth() * scale;
          }
        }
        float size = item.getPdfSigFontSize() == null ? 9 : item.getPdfSigFontSize();
        content.beginText();
        content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), size);
        content.newLineAtOffset(textLeft, rect.getHeight() - size - 2);
        for (String line : item.getAppearanceLines(time)) {
          content.showText(line.replaceAll("[^\\x20-\\x7e\\xa0-\\xff]", "?"));
          content.newLineAtOffset(0, -size - 1);
        }
        content.endText();
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      template.save(out);
      return new ByteArrayInputStream(out.toByteArray());
    }
  }

  // The signing unit's calls (SignUnit): the file name, a PDF/A check, closing, and the
  // preparation of a signature of the size the unit estimates.

  private String fileName;
  private int signatureSize;

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  /**
   * Checks that the document claims PDF/A conformance (pdfaid in its XMP metadata) and is not
   * encrypted, which PDF/A forbids.
   *
   * @param errors receives a {@link PdfError} for each finding
   * @return true when there is none
   */
  public boolean validate(List<Object> errors) {
    String name = fileName == null ? "The document" : fileName;
    if (document.isEncrypted()) {
      errors.add(new PdfError(name + " is encrypted. "));
    }
    try {
      PDMetadata metadata = document.getDocumentCatalog().getMetadata();
      if (metadata == null || !new String(metadata.toByteArray(), StandardCharsets.UTF_8).contains("pdfaid:part")) {
        errors.add(new PdfError(name + " does not claim PDF/A conformance. "));
      }
    } catch (IOException e) {
      errors.add(new PdfError(name + " has unreadable metadata: " + e.getMessage() + " "));
    }
    return errors.isEmpty();
  }

  public void close() {
    close(true);
  }

  /**
   * {@link #prepareSignature} with SHA-256 and a place for a signature of at least the size.
   *
   * @param formFields the values of the form fields set
   * @param locked the form fields become read-only
   */
  public byte[] insertSignature(int size, Date signingTime, PDFAnnotationDataItem[] annotations, PdfFormField[] formFields,
      boolean locked) throws IOException {
    signatureSize = size;
    return prepareSignature(256, signingTime, annotations, formFields, locked);
  }
}
