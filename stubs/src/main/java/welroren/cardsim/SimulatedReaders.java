package welroren.cardsim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

/**
 * The simulated card readers attached (see SimulatedCardProvider), by name. From the start one
 * reader holds a card of each kind the stand-in simulates (see the README for their PINs).
 */
public class SimulatedReaders extends CardTerminals {

  static final SimulatedReaders TERMINALS = new SimulatedReaders();

  private static final Map<String, SimulatedReader> READERS = new ConcurrentHashMap<>();

  static {
    reader("D-TRUST 4.1 reader", false).insert(new DTrustSimCard("D-TRUST Card 4.1 Std. RSA 2cc",
        new byte[] {0x02, 0x76, 0x00, 0x01, 0x11, 0x60, 1, 2, 3, 4}, false, false, "123456", null));
    reader("D-TRUST 5.1 PIN pad reader", true).insert(new DTrustSimCard("D-TRUST Card 5.1 Std. RSA 2cc",
        new byte[] {0x02, 0x76, 0x00, 0x01, 0, 0, 1, 2, 3, 4}, true, false, "123456", "12345"));
    reader("HBA reader", false).insert(new GematikSimCard("111111", "222222", false, "12345678", 1));
    reader("ID card PIN pad reader", true).insert(new NpaSimCard("123456", "654321", "1234567890", "112233"));
    reader("eA light CardOS reader", false).insert(new CardOsSimCard("1234", true));
  }

  /**
   * The reader of the name, attached now if it is not yet.
   *
   * @param comfort a reader with PIN pad that runs PACE
   */
  public static SimulatedReader reader(String name, boolean comfort) {
    return READERS.computeIfAbsent(name, n -> new SimulatedReader(n, comfort));
  }

  @Override
  public List<CardTerminal> list(State state) throws CardException {
    List<CardTerminal> result = new ArrayList<>();
    for (SimulatedReader reader : READERS.values()) {
      boolean present = reader.isCardPresent();
      if (State.ALL == state || State.CARD_PRESENT == state && present || State.CARD_ABSENT == state && !present) {
        result.add(reader);
      }
    }
    result.sort((a, b) -> a.getName().compareTo(b.getName()));
    return result;
  }

  /** Counts the cards inserted and removed; waited on for changes. */
  private static long changes;

  static synchronized void changed() {
    changes++;
    SimulatedReaders.class.notifyAll();
  }

  @Override
  public boolean waitForChange(long timeout) throws CardException {
    synchronized (SimulatedReaders.class) {
      long seen = changes;
      try {
        SimulatedReaders.class.wait(timeout);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new CardException("Interrupted");
      }
      return changes != seen;
    }
  }
}
