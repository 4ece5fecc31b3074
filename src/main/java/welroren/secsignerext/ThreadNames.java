package welroren.secsignerext;

/**
 * Short names for threads in log lines and thread names.
 */
public final class ThreadNames {

  private ThreadNames() {
  }

  /** The id of the given thread as text. */
  public static String idOf(Thread thread) {
    return String.valueOf(thread.getId());
  }

  /** The name of the calling thread. */
  public static String current() {
    return Thread.currentThread().getName();
  }
}
