package welroren.secsignersigg;

import java.io.IOException;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Shell of the Swisscom signing and sealing requests: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class SwisscomApi {

  public static final int DEFAULT_MODE = 0;

  public static SwisscomApi create(SwisscomSession session, RemoteSigProv provider) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public SwisscomRequest createSignatureRequest(String acr, String text, int mode, SwisscomDocument[] documents, DefaultDigester digester, boolean singleDocument, String processId) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public SwisscomRequest createSealRequest(String acr, boolean mobileApp, String text, SwisscomDocument[] documents, boolean signingUnit, DefaultDigester digester, String bindingMessage, String bindingMessageFormat) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public String requestLoginHint(SwisscomRequest request, Object authMethod) throws IOException {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public void pollStatus(SwisscomRequest request) throws IOException {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
