package welroren.secsignerext;

import java.beans.PropertyVetoException;
import java.sql.Connection;

/**
 * Told by a {@link CardSession} of the cards inserted in and removed from its reader.
 */
public interface CardEventListener {

  /**
   * A card was inserted.
   *
   * @param card its driver; null when the card is not supported
   * @param con the database connection of the session, or null
   */
  void onCardInserted(CardChannel card, PinListener pinListener, Connection con)
      throws PropertyVetoException, WorkflowException;

  void onCardRemoved();
}
