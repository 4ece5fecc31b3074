package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV text (UTF-8, an optional byte order mark): fields separated by ';' or ',' (the one the
 * first line uses), quoted with '"' where they hold separators, quotes ("") or line breaks.
 */
public final class CsvParser {

  private CsvParser() {
  }

  /** The lines of the data: the first the column names, the others the rows. */
  public static CsvData parse(byte[] data) throws ParseException, IOException {
    String text = new String(data, StandardCharsets.UTF_8).replace("\uFEFF", "");
    int firstLine = text.indexOf('\n') < 0 ? text.length() : text.indexOf('\n');
    char separator = text.substring(0, firstLine).indexOf(';') >= 0 ? ';' : ',';
    List<List<String>> lines = new ArrayList<>();
    List<String> line = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (quoted) {
        if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
          field.append('"');
          i++;
        } else if (c == '"') {
          quoted = false;
        } else {
          field.append(c);
        }
      } else if (c == '"') {
        quoted = true;
      } else if (c == separator) {
        line.add(field.toString().trim());
        field.setLength(0);
      } else if (c == '\n') {
        line.add(field.toString().trim());
        field.setLength(0);
        addLine(lines, line);
        line = new ArrayList<>();
      } else if (c != '\r') {
        field.append(c);
      }
    }
    if (quoted) {
      throw new ParseException("A quoted CSV field is not closed.", text.length());
    }
    line.add(field.toString().trim());
    addLine(lines, line);
    if (lines.isEmpty()) {
      throw new ParseException("The CSV data has no header line.", 0);
    }
    return new CsvData(lines.get(0), lines.subList(1, lines.size()));
  }

  private static void addLine(List<List<String>> lines, List<String> line) {
    if (line.size() > 1 || !line.get(0).isEmpty()) {
      lines.add(line);
    }
  }
}
