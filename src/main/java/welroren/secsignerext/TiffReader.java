/*
 * Checks the TIFF header, follows the chain of image file directories from the header's first
 * offset, and keeps the buffer in the file's byte order with each directory offset as a
 * TiffDocument for getDocument.
 */
package welroren.secsignerext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a TIFF file: its byte order and the image file directories (IFDs) of its pages.
 */
public class TiffReader {

  private TiffDocument document;

  public void read(byte[] data) throws ParseException {
    if (data.length < 8 || data[0] != data[1] || (data[0] != 'I' && data[0] != 'M')) {
      throw new ParseException("No TIFF header", 0);
    }
    ByteBuffer buffer = ByteBuffer.wrap(data).order('I' == data[0] ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    if (42 != buffer.getShort(2)) {
      throw new ParseException("No TIFF file", 2);
    }
    List<Integer> pages = new ArrayList<>();
    // A directory is a 2-byte entry count, 12-byte entries, then the next offset; at 8 with 3
    // entries, the next is read at 8+2+36=46, and offset 0 ends the chain.
    for (int offset = buffer.getInt(4); 0 != offset; offset = buffer.getInt(offset + 2 + 12 * buffer.getShort(offset))) {
      // Refusing an offset already seen stops a looping chain.
      if (offset < 8 || offset + 2 > data.length || pages.contains(offset)) {
        throw new ParseException("Bad IFD offset " + offset, offset);
      }
      pages.add(offset);
    }
    document = new TiffDocument(buffer, pages);
  }

  public TiffDocument getDocument() {
    return document;
  }
}
