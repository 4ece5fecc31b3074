package welroren.cardsim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

/**
 * The simulated card readers attached (see SimulatedCardProvider), by name.
 */
public class SimulatedReaders extends CardTerminals {

  static final SimulatedReaders TERMINALS = new SimulatedReaders();

  private static final Map<String, SimulatedReader> READERS = new ConcurrentHashMap<>();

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
