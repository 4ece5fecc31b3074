package welroren.secsignerext;

import java.util.Date;

/**
 * Date arithmetic.
 */
public final class DateUtil {

  private DateUtil() {
  }

  /** The time that lies the number of days from now; negative days lie in the past. */
  public static Date relativeToNow(int days) {
    return new Date(System.currentTimeMillis() + days * 86_400_000L);
  }

  /** The time that lies the number of seconds from now. */
  public static Date addSeconds(int seconds) {
    return new Date(System.currentTimeMillis() + seconds * 1000L);
  }

  /** The time that lies the number of days after the date. */
  public static Date addInterval(Date date, int days) {
    return new Date(date.getTime() + days * 86_400_000L);
  }

  // --- the signing services (RemoteSignatureService.setSignatureInfo)

  /** The time in ISO 8601 (UTC), e.g. 2024-01-31T12:00:00Z. */
  public static String format(Date date) {
    return date.toInstant().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
  }
}
