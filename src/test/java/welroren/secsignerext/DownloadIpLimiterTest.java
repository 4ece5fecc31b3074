/*
 * Checks a download limiter set to two addresses per link. A third address on the same link is
 * refused with error code 1070009 and stays refused. A known address, and the same address on
 * another link, still pass. Once the limiter, which is also a thread, has been started and
 * interrupted, the test polls until the third address is admitted again.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;

class DownloadIpLimiterTest {

  @Test
  void linkIsRefusedFromTooManyAddressesUntilTheDailyReset() throws Exception {
    PropertyUtil p = new PropertyUtil();
    // With a limit of two, a and b fill the link, so c is the first address over it.
    p.setProperty("download.maxIpsPerLink", "2");
    DownloadIpLimiter limiter = new DownloadIpLimiter(new PoolSettings(p));
    InetAddress a = InetAddress.getByName("10.0.0.1");
    InetAddress b = InetAddress.getByName("10.0.0.2");
    InetAddress c = InetAddress.getByName("10.0.0.3");
    limiter.checkAndRegisterDownload("link", "owner", a);
    limiter.checkAndRegisterDownload("link", "owner", b);
    IpLimitException refused = assertThrows(IpLimitException.class,
        () -> limiter.checkAndRegisterDownload("link", "owner", c));
    assertEquals(1070009, refused.getErrorCode());
    // a refused address stays refused when it tries again
    assertThrows(IpLimitException.class, () -> limiter.checkAndRegisterDownload("link", "owner", c));
    // a known address and another link still pass
    limiter.checkAndRegisterDownload("link", "owner", a);
    // The limit counts per link: c, refused on "link", passes on "other".
    limiter.checkAndRegisterDownload("other", "owner", c);

    // the reset runs when the daily wait ends (cut short here)
    limiter.setDaemon(true);
    // Daemon status must be set before start(), and it keeps a thread that is still waiting from
    // holding the test JVM open.
    limiter.start();
    // Interrupting ends the wait early, so the reset runs on the limiter's own thread while the
    // test goes on and is visible only later.
    limiter.interrupt();
    // Polls every 20 ms for up to five seconds because the reset is asynchronous; on timeout the
    // last refusal is rethrown so the failure shows its cause.
    long end = System.currentTimeMillis() + 5000;
    while (true) {
      try {
        limiter.checkAndRegisterDownload("link", "owner", c);
        break;
      } catch (IpLimitException e) {
        if (System.currentTimeMillis() > end) {
          throw e;
        }
        Thread.sleep(20);
      }
    }
  }
}
