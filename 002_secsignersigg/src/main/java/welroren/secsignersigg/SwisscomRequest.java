package welroren.secsignersigg;

/**
 * Shell of a request to the Swisscom signing service: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class SwisscomRequest {

  public String getRequestId() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public String getRedirectUrl() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public String getResponseId() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public boolean isCompleted() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public Object getAuthenticationMethods() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public Object getSelectedAuthMethod() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public SwisscomDocument[] getDocuments() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public boolean isCancelled() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public boolean isTimedOut() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public String getError() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
