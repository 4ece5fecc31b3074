package welroren.secsignerext;

import java.util.Date;

import welroren.common.GeneralOptions;

/**
 * The signature clearance of a threaded sign unit: once its PIN is verified the unit is cleared to
 * sign, for the minutes given (unless the clearance is kept) or until it is released, e.g. when the
 * count of signatures runs out or the card is removed; then the card is locked, which starts the
 * clearance of the next PIN entry.
 */
public class ClearanceThread extends Thread implements ClearanceCallback {

  private final SignUnit unit;
  private final long millis;
  private final Date expiry;
  private final boolean keepClearance;
  private boolean released;
  private boolean cancelled;

  /**
   * @param minutes the minutes of the clearance
   * @param expiry the earliest expiry of the unit's certificates, which limits the minutes
   * @param keepClearance the clearance lasts until it is released
   */
  public ClearanceThread(SignUnit unit, int minutes, Date expiry, boolean keepClearance, GeneralOptions options) {
    this.unit = unit;
    this.millis = 60000L * minutes;
    this.expiry = expiry;
    this.keepClearance = keepClearance;
    setDaemon(true);
    setName("Clearance-" + getId());
  }

  @Override
  public void run() {
    unit.setClearanceCallback(this);
    try {
      synchronized (this) {
        while (!released && !cancelled && !unit.isPinVerified()) {
          wait(200);
        }
        if (!released && !cancelled) {
          unit.setClearedToSign();
          long end = System.currentTimeMillis() + millis;
          if (null != expiry) {
            end = Math.min(end, expiry.getTime());
          }
          for (long left = end - System.currentTimeMillis(); !released && !cancelled && (keepClearance || left > 0);
              left = end - System.currentTimeMillis()) {
            wait(keepClearance ? 0 : left);
          }
        }
      }
    } catch (InterruptedException e) {
      Log.info("Signature clearance of " + unit + " interrupted");
    }
    unit.clearClearanceThread();
    if (!cancelled) {
      try {
        unit.lockCard();
      } catch (Exception e) {
        Log.error(e, "Cannot lock the card of " + unit);
      }
    }
  }

  @Override
  public synchronized void release() {
    released = true;
    notifyAll();
  }

  /** Ends the clearance without locking the card. */
  public synchronized void cancel() {
    cancelled = true;
    notifyAll();
  }
}
