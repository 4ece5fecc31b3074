package welroren.secsignersigg;

import java.util.Date;
import java.util.List;

/**
 * Shell of a signature process at sign-me: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class SignMeProcess {

  public String getId() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public String getUrl() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public Date getValidUntil() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public List<SignMeSignature> getSignatures() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public SignMeHash getOcspResponse() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public SignMeHash getCaChain() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
