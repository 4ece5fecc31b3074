package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A bulk signing process (table BulkSignProcess): the signers it was started with, as the JSON
 * object of the CSV import (one entry per signer).
 */
public class BulkSignProcess extends BusinessObject {

  private String signers;

  public String getSigners() {
    return signers;
  }

  public void setSigners(String signers) {
    this.signers = signers;
  }
}
