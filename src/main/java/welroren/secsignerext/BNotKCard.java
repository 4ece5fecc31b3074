package welroren.secsignerext;

import java.util.Random;

/**
 * A card that signs with a remote signature service (BNotK): the user chooses one of its
 * certificates, and a batch of requests is signed in one call.
 */
public interface BNotKCard {

  void setPinCallback(PinCallback pinCallback);

  /** The certificates the service offers for the card's holder. */
  CertSelection[] selectCertificates(Random random) throws SignException;

  /** Signs the hashes of the requests with the chosen certificate's key. */
  void signBatch(SignRequest[] requests, CertSelection certificate, Digest digest, Random random) throws SignException;
}
