package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the certificates of a PEM text. The base64 between the BEGIN and END markers may be in lines
 * of any length, and the END marker may follow it on the same line.
 */
public final class PemReader {

  private static final Pattern CERTIFICATE =
      Pattern.compile("-----BEGIN CERTIFICATE-----(.*?)-----END CERTIFICATE-----", Pattern.DOTALL);

  private PemReader() {
  }

  /** The certificates of the text, in order. */
  public static PemEntry[] parseCertificates(String pem) {
    List<PemEntry> entries = new ArrayList<>();
    Matcher matcher = CERTIFICATE.matcher(pem);
    while (matcher.find()) {
      entries.add(new PemEntry(Base64.getMimeDecoder().decode(matcher.group(1))));
    }
    return entries.toArray(new PemEntry[0]);
  }
}
