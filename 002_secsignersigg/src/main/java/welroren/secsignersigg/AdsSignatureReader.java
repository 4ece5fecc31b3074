package welroren.secsignersigg;

import java.io.IOException;

/**
 * Shell of the CMS signature a provider returns: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class AdsSignatureReader {

  public AdsSignatureReader(byte[] signature) throws IOException {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public EncodedCertificate2 getSignerCertificate(int index) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public byte[] getSignatureValue(int index) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
