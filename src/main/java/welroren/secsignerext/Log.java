/*
 * Every logging method ends in write, which compares the line's level with the one shared Config
 * and, if it passes, prints under a lock on System.err. Exceptions go through exception, which
 * turns the stack trace into a single message at the error level. Many methods are only aliases of
 * exception, error, warning or verbose.
 */
package welroren.secsignerext;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The server's logger: writes each line with time, level and thread to the standard error stream.
 * The level is a number; the higher it is, the more is written (see the LEVEL_* constants).
 */
public final class Log {

  public static final int LEVEL_ERROR = 10;
  public static final int LEVEL_WARNING = 20;
  public static final int LEVEL_NOTICE = 25;
  public static final int LEVEL_INFO = 30;
  public static final int LEVEL_DEBUG = 40;
  public static final int LEVEL_PROTOCOL = 50;
  public static final int LEVEL_VERBOSE = 60;
  public static final int LEVEL_TRACE = 70;

  /** The log configuration: the level up to which lines are written. */
  public static final class Config {
    /**
     * Volatile, so a level set on one thread is seen by writers on all threads without locking;
     * the default 30 drops debug (40) and higher.
     */
    private volatile int level = LEVEL_INFO;

    public int getLevel() {
      return level;
    }

    public void setLevel(int level) {
      this.level = level;
    }
  }

  private static final Config config = new Config();

  private Log() {
  }

  public static Config getConfig() {
    return config;
  }

  private static void write(int level, String name, Object message) {
    // Example: at level 30, debug's 40 is greater and returns, while error's 10 is written.
    if (level > config.level) {
      return;
    }
    // A new SimpleDateFormat on each call, because one shared instance is not thread-safe.
    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    PrintStream out = System.err;
    // Locking on the stream keeps each line whole when several threads log at once.
    synchronized (out) {
      out.println(time + " " + name + " [" + Thread.currentThread().getName() + "] " + message);
    }
  }

  public static void error(Object message) {
    // A Throwable passed as the message is logged as its stack trace rather than its toString.
    if (message instanceof Throwable) {
      exception((Throwable) message);
    } else {
      write(LEVEL_ERROR, "ERROR", message);
    }
  }

  public static void error(Throwable e, String message) {
    write(LEVEL_ERROR, "ERROR", message);
    exception(e);
  }

  public static void warning(String message) {
    write(LEVEL_WARNING, "WARN", message);
  }

  public static void warn(String message) {
    warning(message);
  }

  public static void notice(String message) {
    write(LEVEL_NOTICE, "NOTICE", message);
  }

  public static void info(String message) {
    write(LEVEL_INFO, "INFO", message);
  }

  public static void debug(String message) {
    write(LEVEL_DEBUG, "DEBUG", message);
  }

  public static void protocol(String message) {
    write(LEVEL_PROTOCOL, "PROTO", message);
  }

  public static void verbose(String message) {
    write(LEVEL_VERBOSE, "VERBOSE", message);
  }

  public static void trace(String message) {
    write(LEVEL_TRACE, "TRACE", message);
  }

  /** Writes the stack trace of the exception at the error level; null writes nothing. */
  public static void exception(Throwable e) {
    // The level is checked first, so a suppressed error never renders its trace.
    if (e == null || LEVEL_ERROR > config.level) {
      return;
    }
    java.io.StringWriter trace = new java.io.StringWriter();
    e.printStackTrace(new java.io.PrintWriter(trace));
    // trim drops printStackTrace's final line break; the trace's inner breaks stay within this one
    // entry.
    write(LEVEL_ERROR, "EXCEPTION", trace.toString().trim());
  }

  public static void exception(Throwable e, String context) {
    // The context line is written first, then the trace.
    write(LEVEL_ERROR, "ERROR", context);
    exception(e);
  }

  public static void exceptionWithContext(Throwable e, String context) {
    exception(e, context);
  }

  public static void log(Throwable e) {
    exception(e);
  }

  public static void stackTrace(Throwable e) {
    exception(e);
  }

  public static void printStackTrace(Throwable e) {
    exception(e);
  }

  public static void logException(Throwable e) {
    exception(e);
  }

  public static void errorWithMessage(Throwable e, String message) {
    exception(e, message);
  }

  public static void fine(String message) {
    verbose(message);
  }
}
