package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * A PDF document held as its bytes, read and written with Apache PDFBox: the pages of another PDF
 * can be inserted into it, and a PDF can be made of lines of text.
 */
public class PdfDocument {

  /** The characters of a line of a text document. */
  private static final int LINE_LENGTH = 85;

  private byte[] data;

  /** The document of the bytes; bytes that are no PDF give a ParseException. */
  public PdfDocument(byte[] data) throws ParseException {
    if (!PadesDocument.isPdf(data)) {
      throw new ParseException("The data is no PDF document.", 0);
    }
    this.data = data;
  }

  /**
   * Inserts the pages of the PDF before the page of the index (0: before the first page, the page
   * count: after the last). An index outside the pages or an encrypted document gives a
   * PdfException.
   */
  public void insertPages(byte[] pdf, int index) throws PdfException, IOException {
    try (PDDocument document = Loader.loadPDF(data); PDDocument source = Loader.loadPDF(pdf)) {
      if (document.isEncrypted()) {
        throw new PdfException("The pages cannot be inserted into an encrypted PDF document.");
      }
      PDPageTree pages = document.getPages();
      int count = pages.getCount();
      if (index < 0 || index > count) {
        throw new PdfException("The PDF document of " + count + " pages has no page index " + index + ".");
      }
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
      data = out.toByteArray();
    }
  }

  public byte[] toByteArray() {
    return data;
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
}
