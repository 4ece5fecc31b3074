package welroren.secsignerext;

/**
 * Ends a sign unit's signature clearance early, e.g. when its count runs out or its card is removed.
 */
public interface ClearanceCallback {

  void release();
}
