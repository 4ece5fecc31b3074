package welroren.secsignersigg;

import org.json.JSONObject;

/**
 * The description of a document that sign-me is asked to sign (its hash and name are added when
 * the process is created, see {@link SignMeRemoteSigner#createProcess}).
 */
public final class SignMeHelper {

  private SignMeHelper() {
  }

  /**
   * The document's signature format, its size, whether it is signed on its own, as a seal, and for
   * an identity.
   */
  public static JSONObject createDocument(byte[] content, SignatureFormat format, boolean singleDocument, boolean seal,
      boolean identity) {
    return new JSONObject().put("format", format.name()).put("size", content.length).put("single", singleDocument)
        .put("seal", seal).put("identity", identity);
  }
}
