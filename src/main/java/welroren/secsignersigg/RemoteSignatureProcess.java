package welroren.secsignersigg;

import java.util.Map;

import welroren.secsignerext.RequestContext;

/**
 * A signature process whose documents are signed by a remote signature provider: the provider,
 * the provider's process id and request, the state it reported and the result once finished.
 */
public class RemoteSignatureProcess extends SignatureProcess {

  private final Long orgId;
  private Long providerId;
  private String remoteProcessId;
  private SwisscomRequest swisscomRequest;
  private SignMeState state;
  private Map<String, Object> result;
  private Map<String, Object> pendingResult;

  public RemoteSignatureProcess(Long orgId) {
    super(RequestContext.getInstance());
    this.orgId = orgId;
  }

  public Long getProviderId() {
    return providerId;
  }

  public void setProviderId(Long providerId) {
    this.providerId = providerId;
  }

  public String getRemoteProcessId() {
    return remoteProcessId;
  }

  public void setRemoteProcessId(String remoteProcessId) {
    this.remoteProcessId = remoteProcessId;
  }

  public SwisscomRequest getSwisscomRequest() {
    return swisscomRequest;
  }

  public void setSwisscomRequest(SwisscomRequest swisscomRequest) {
    this.swisscomRequest = swisscomRequest;
  }

  /** The last state the sign-me provider reported, null for none. */
  public SignMeState getState() {
    return state;
  }

  public void setState(SignMeState state) {
    this.state = state;
  }

  public Map<String, Object> getResult() {
    return result;
  }

  public void setResult(Map<String, Object> result) {
    this.result = result;
  }

  public void setPendingResult(Map<String, Object> pendingResult) {
    this.pendingResult = pendingResult;
  }

  @Override
  public String toString() {
    return getId() + " (organisation " + orgId + ", remote " + remoteProcessId + ", " + pendingResult + ")";
  }
}
