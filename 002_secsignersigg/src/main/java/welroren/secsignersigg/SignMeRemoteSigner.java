package welroren.secsignersigg;

import java.util.List;
import welroren.secpki.bo.RemoteSigProv;

/**
 * Shell of the sign-me client of a provider: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class SignMeRemoteSigner {

  public static SignMeRemoteSigner create(RemoteSigProv provider) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public static String buildIdentityId(String issuer, String serialNumber) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public SignMeProcess createProcess(String username, Object options, List<DocumentItem> documents, SignMeRedirect redirect) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public SignMeProcess createIdentityProcess(String identityId, Object options, List<DocumentItem> documents, SignMeRedirect redirect) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public byte[] getProcessAuthData(String username, String processId) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public void authenticate(byte[] signature) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public void cancel(String processId) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public SignMeProcess getProcess(String processId, boolean withSignatures, boolean withDocuments, boolean withCertificates) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
