package welroren.secpki.api;

import welroren.mobile.bo.SecSignReqQueueE;

/**
 * Stand-in for the PKI API's replication request (outside this project): a batch of queued
 * SecSign ID requests for the fallback server, the application's login there and the queue ID the
 * server asked for last.
 */
public class ReplicationRequest {

  SecSignReqQueueE[] requests;
  String login;
  String password;
  String secret;
  Long startId;

  public void setRequests(SecSignReqQueueE[] requests) {
    this.requests = requests;
  }

  public void setApplicationPINAuthentication(String login, String password, String secret) {
    this.login = login;
    this.password = password;
    this.secret = secret;
  }

  public void setStartId(Long startId) {
    this.startId = startId;
  }
}
