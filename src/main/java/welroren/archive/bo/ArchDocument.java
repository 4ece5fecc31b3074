package welroren.archive.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A document of an archived portfolio (table ArchDocument): its file, the verification report of
 * its signatures (a PDF, null for none) and its options as JSON text (the download count).
 */
public class ArchDocument extends BusinessObject {

  private Long archPortfolioId;
  private String fileName;
  private byte[] content;
  private byte[] report;
  private String options;

  public Long getPortfolioId() {
    return archPortfolioId;
  }

  public String getFileName() {
    return fileName;
  }

  public byte[] getContent() {
    return content;
  }

  public byte[] getReport() {
    return report;
  }

  public String getOptions() {
    return options;
  }

  public void setOptions(String options) {
    this.options = options;
  }
}
