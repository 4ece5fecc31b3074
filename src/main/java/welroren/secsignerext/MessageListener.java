package welroren.secsignerext;

/**
 * Shows the user what a card is doing while it takes time, e.g. during PACE.
 */
public interface MessageListener {

  void showStatus(String message);

  void closeWindow();
}
