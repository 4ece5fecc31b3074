package welroren.secsignersigg;

/**
 * Shell of the DocuSign signature appliance: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class DocusignAppliance {

  public DocusignAppliance(String url) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public byte[] sign(byte[] hash, DefaultDigester digester, String username, String password) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
