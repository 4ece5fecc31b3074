/*
 * Runs a PDFBox text extraction whose writeString hook searches each text run for the two markers.
 * Each hit becomes a position whose bounds span its first to last glyph. The extracted text is
 * thrown away and only the positions are kept.
 */
package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import welroren.secsignerext.PdfDocument;
import welroren.secsignerext.RequestContext;
import welroren.workflow.bo.WorkflowContext;

/**
 * Finds the automatic signature positions of a PDF document: the markers "[[signature]]" and
 * "[[seal]]" in the text of its pages.
 */
public final class AutoSignatureFinder {

  private static final String[] MARKERS = {"[[signature]]", "[[seal]]"};

  private AutoSignatureFinder() {
  }

  /** The positions in page order; the description, context and organisation are for the log. */
  public static List<AutoSignaturePosition> find(PdfDocument document, String description, WorkflowContext context,
      Long orgId, RequestContext appContext, Connection connection) throws IOException {
    List<AutoSignaturePosition> positions = new ArrayList<>();
    // counts[m] numbers the hits of marker m across the whole document from 0; the third
    // "[[seal]]" gets index 2.
    int[] counts = new int[MARKERS.length];
    PDFTextStripper stripper = new PDFTextStripper() {
      @Override
      protected void writeString(String text, List<TextPosition> letters) throws IOException {
        for (int m = 0; m < MARKERS.length; m++) {
          // The search ends at the first hit whose glyphs do not all lie in letters, so the get
          // calls below stay in range.
          for (int i = text.indexOf(MARKERS[m]); i >= 0 && i + MARKERS[m].length() <= letters.size();
              i = text.indexOf(MARKERS[m], i + 1)) {
            TextPosition first = letters.get(i);
            TextPosition last = letters.get(i + MARKERS[m].length() - 1);
            float pageHeight = getCurrentPage().getMediaBox().getHeight();
            // The y axis is flipped to count from the bottom: on a page 842 high, a first glyph at
            // y 100 gives 742.
            Rectangle2D bounds = new Rectangle2D.Float(first.getXDirAdj(), pageHeight - first.getYDirAdj(),
                last.getXDirAdj() + last.getWidthDirAdj() - first.getXDirAdj(), first.getHeightDir());
            // Non-word characters are removed, so "[[signature]]" becomes "signature". The page
            // counts from 0, and m == 1 marks the seal marker.
            positions.add(new AutoSignaturePosition(MARKERS[m].replaceAll("\\W", ""), counts[m]++,
                getCurrentPageNo() - 1, bounds, pageHeight, text.substring(0, i).trim(), m == 1));
          }
        }
      }
    };
    stripper.writeText(document.getDocument(), new StringWriter());
    return positions;
  }
}
