package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A queued SecSign ID request (table SecSignReqQueueE, id column SecSignReqQueueEID), replicated to
 * the fallback server; as a query by example it selects such rows.
 */
public class SecSignReqQueueE extends BusinessObject {

  private Integer type;
  private Date dateCreated;

  public int getType() {
    return type;
  }

  public Date getDateCreated() {
    return dateCreated;
  }
}
