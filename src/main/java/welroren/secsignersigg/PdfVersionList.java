package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The revisions of a PDF document: the original and each incremental update, each ending with
 * an end-of-file marker; the last one is the whole document.
 */
public class PdfVersionList implements Iterable<PdfVersion> {

  private static final byte[] EOF = "%%EOF".getBytes(StandardCharsets.US_ASCII);

  private final List<PdfVersion> versions = new ArrayList<>();

  public PdfVersionList(byte[] pdf) {
    List<Integer> ends = ends(pdf);
    for (int i = 0; i < ends.size(); i++) {
      versions.add(new PdfVersion(i, pdf, i == ends.size() - 1 ? pdf.length : ends.get(i),
          i == 0 ? null : versions.get(i - 1)));
    }
  }

  @Override
  public Iterator<PdfVersion> iterator() {
    return versions.iterator();
  }

  /** The number of the revision whose end (with its line end) is at the offset or after it. */
  public static int versionOf(byte[] pdf, long offset) {
    List<Integer> ends = ends(pdf);
    for (int i = 0; i < ends.size(); i++) {
      if (ends.get(i) + 2 >= offset) {
        return i;
      }
    }
    return ends.size() - 1;
  }

  /** The offsets after each end-of-file marker. */
  private static List<Integer> ends(byte[] pdf) {
    List<Integer> ends = new ArrayList<>();
    for (int i = 0; i <= pdf.length - EOF.length; i++) {
      int j = 0;
      while (j < EOF.length && pdf[i + j] == EOF[j]) {
        j++;
      }
      if (j == EOF.length) {
        ends.add(i + EOF.length);
      }
    }
    if (ends.isEmpty()) {
      ends.add(pdf.length);
    }
    return ends;
  }
}
