package welroren.secsignersigg;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;

/**
 * A dictionary of a PDF document. Its values are given (references resolved) as PdfObject for a
 * dictionary, {@link PdfString} for a string, the name for a name, the number for a number, and
 * as text otherwise.
 */
public class PdfObject {

  private final COSDictionary dictionary;

  public PdfObject(COSDictionary dictionary) {
    this.dictionary = dictionary;
  }

  public Object get(String key) {
    COSBase value = dictionary.getDictionaryObject(key);
    if (value instanceof COSDictionary) {
      return new PdfObject((COSDictionary) value);
    } else if (value instanceof COSString) {
      return new PdfString(((COSString) value).getString());
    } else if (value instanceof COSName) {
      return ((COSName) value).getName();
    } else if (value instanceof COSNumber) {
      return ((COSNumber) value).longValue();
    }
    return value == null ? null : value.toString();
  }

  /** The value of the key, with references resolved. */
  public Object resolve(String key) {
    return get(key);
  }

  public boolean containsKey(String key) {
    return dictionary.containsKey(key);
  }

  public Set<String> getKeys() {
    Set<String> keys = new LinkedHashSet<>();
    dictionary.keySet().forEach(name -> keys.add(name.getName()));
    return keys;
  }
}
