package welroren.secsignerext;

/**
 * The archive of the hashes of the signatures made.
 */
public interface HashTreeArchive {

  /** Records a state of the sign unit (101: the card's random generator is ready). */
  void reportStatus(int status);
}
