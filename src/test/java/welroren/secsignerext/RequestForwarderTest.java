package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import welroren.secpki.api.FallbackServer;
import welroren.secpki.api.FallbackServer.Batch;

/**
 * The request forwarder replicating the queue of the running server to the fallback server
 * stand-in. One forwarder thread runs for all tests (it never ends), so they run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RequestForwarderTest {

  static FallbackServer fallback;
  static RequestForwarder forwarder;

  @BeforeAll
  static void start() throws Exception {
    TestServer.start();
    // The fallback already holds the requests up to ID 3.
    fallback = new FallbackServer(4);
    TestServer.properties.setProperty("forward.url", fallback.getUrl());
    TestServer.properties.setProperty("forward.interval", "1");
    TestServer.properties.setProperty("forward.batchSize", "2");
    TestServer.properties.setProperty("forward.retentionDays", "7");
    TestServer.properties.setProperty("forward.login", "replicator");
    long day = 86_400_000L;
    long now = System.currentTimeMillis();
    queue(3, now);
    queue(1, now - 30 * day);
    queue(5, now);
    queue(2, now - 6 * day);
    queue(4, now);
    forwarder = RequestForwarder.startForwarder(RequestContext.getInstance());
    assertTrue(forwarder.isAlive());
  }

  @AfterAll
  @SuppressWarnings("deprecation")
  static void stop() {
    // the forwarder's loop never ends: stop its thread so that it does not poll during later tests
    forwarder.stop();
    fallback.stop();
  }

  @Test
  @Order(1)
  void forwardsInIdOrderFollowingTheCursorAndPurgesOldRequests() throws Exception {
    await(() -> fallback.getBatches().size() == 2 && queuedIds().size() == 4);
    // The fallback answered 4 to the first batch, so request 3 was skipped.
    assertEquals(List.of(new Batch(null, List.of(1L, 2L), "replicator"), new Batch(4L, List.of(4L, 5L), "replicator")),
        fallback.getBatches());
    // After about a thousand passes only the request older than 7 days is purged.
    assertEquals(List.of(2L, 3L, 4L, 5L), queuedIds());
  }

  @Test
  @Order(2)
  void failedPassesGiveTheirConnectionBackAndKeepTheCursor() throws Exception {
    fallback.setAvailable(false);
    queue(6, System.currentTimeMillis());
    // More failed passes than the pool has connections (20): each failed pass rolls back and
    // releases its connection, else the forwarder would wait for one for ever.
    await(() -> fallback.getRefused() > 25);
    fallback.setAvailable(true);
    await(() -> fallback.getBatches().size() == 3);
    assertEquals(new Batch(6L, List.of(6L), "replicator"), fallback.getBatches().get(2));
  }

  @Test
  @Order(3)
  void noForwarderWithoutFallbackServer() {
    TestServer.properties.remove("forward.url");
    try {
      assertNull(RequestForwarder.startForwarder(RequestContext.getInstance()));
    } finally {
      TestServer.properties.setProperty("forward.url", fallback.getUrl());
    }
  }

  static void queue(long id, long created) throws Exception {
    Connection con = RequestContext.getInstance().openConnection();
    try (PreparedStatement st = con.prepareStatement(
        "INSERT INTO SecSignReqQueueE (SecSignReqQueueEID, Type, DateCreated) VALUES (?, 1, ?)")) {
      st.setLong(1, id);
      st.setTimestamp(2, new Timestamp(created));
      st.executeUpdate();
    } finally {
      RequestContext.getInstance().closeConnection(con);
    }
  }

  static List<Long> queuedIds() throws Exception {
    List<Long> ids = new ArrayList<>();
    Connection con = RequestContext.getInstance().openConnection();
    try (ResultSet rs = con.createStatement().executeQuery(
        "SELECT SecSignReqQueueEID FROM SecSignReqQueueE ORDER BY SecSignReqQueueEID")) {
      while (rs.next()) {
        ids.add(rs.getLong(1));
      }
    } finally {
      RequestContext.getInstance().closeConnection(con);
    }
    return ids;
  }

  static void await(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 15_000;
    while (!condition.call()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(20);
    }
  }
}
