package welroren.secsignerext;

/**
 * Told of the cards inserted in and removed from a sign unit's reader.
 */
public interface SignListener {

  void onCardInserted(SignUnit unit, CardChannel card, PinListener pinListener);

  void onCardRemoved();
}
