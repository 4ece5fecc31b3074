package welroren.secsignersigg;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;

import welroren.secsignerext.PadesDocument;
import welroren.secsignerext.StringUtil;
import welroren.secsignerext.XmlParser;

/**
 * The string helpers of this package's handlers; they are {@link StringUtil}'s.
 */
public class HtmlTemplateUtils extends StringUtil {

  // --- the signing services (RemoteSignatureService): the kind of a document and the pages

  /** True for a PDF document. */
  public static boolean isPdf(byte[] data) {
    return PadesDocument.isPdf(data);
  }

  /** True for a well-formed XML document; the charset is not needed. */
  public static boolean isXml(byte[] data, String charset) {
    String start = data == null ? "" : new String(data, 0, Math.min(data.length, 64), StandardCharsets.UTF_8).replace("\ufeff", "").trim();
    if (!start.startsWith("<")) {
      return false;
    }
    try {
      XmlParser.parse(data);
      return true;
    } catch (ParseException e) {
      return false;
    }
  }

  /** True for text in the charset without control characters other than tab and line ends. */
  public static boolean isText(byte[] data, String charset) {
    try {
      String text = Charset.forName(charset).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(data)).toString();
      return text.chars().noneMatch(c -> c < 0x20 && c != '\t' && c != '\r' && c != '\n');
    } catch (CharacterCodingException | NullPointerException | IllegalArgumentException e) {
      return false;
    }
  }

  /** True for a CMS signed data (DER ContentInfo). */
  public static boolean isSignedData(byte[] data) {
    try {
      return data != null && data.length > 0 && data[0] == 0x30
          && ContentInfo.getInstance(ASN1Primitive.fromByteArray(data)).getContentType().equals(CMSObjectIdentifiers.signedData);
    } catch (Exception e) {
      return false;
    }
  }

  /** True for an SVG image; the charset is not needed. */
  public static boolean isVectorGraphic(byte[] data, String charset) {
    return data != null && new String(data, StandardCharsets.UTF_8).contains("<svg");
  }

  /** Replaces each key of the map in the page by its value (HTML-escaped; null by nothing). */
  public static void replaceTemplate(StringBuilder page, Map<String, Object> values) {
    Map<String, String> texts = new HashMap<>();
    values.forEach((key, value) -> texts.put(key, value == null ? null : String.valueOf(value)));
    replacePlaceholders(page, texts, true);
  }
}
