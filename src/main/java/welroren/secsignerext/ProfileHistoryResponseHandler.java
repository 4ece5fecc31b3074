package welroren.secsignerext;

import java.sql.Connection;

/**
 * The answer of the profile history: status 200 with the resource's JSON body.
 */
public class ProfileHistoryResponseHandler extends ResponseHandler {

  public ProfileHistoryResponseHandler(RestResourceBase resource, Connection con) {
    super(200, resource.buildResponse(), "application/json");
  }
}
