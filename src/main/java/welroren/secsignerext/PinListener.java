package welroren.secsignerext;

/**
 * Follows the steps of reading a card inserted (certificates read, their outcome).
 */
public interface PinListener {

  /**
   * @param state 0: a step starts; 1: it succeeded; 2: it failed
   * @param text the step, or null
   */
  void logDebug(int state, String text);
}
