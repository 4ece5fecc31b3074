package welroren.cardsim;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

/**
 * A simulated card reader (see SimulatedCardProvider): it holds at most one simulated card. A
 * comfort reader has a PIN pad, whose entries are what was typed with {@link #type}, and runs PACE
 * with its card (EXECUTE_PACE of PC/SC part 10).
 */
public class SimulatedReader extends CardTerminal {

  private final String name;
  private final boolean comfort;
  private volatile SimulatedCard card;
  private final Deque<String> keypad = new ArrayDeque<>();

  SimulatedReader(String name, boolean comfort) {
    this.name = name;
    this.comfort = comfort;
  }

  /** Inserts the card, replacing the one held; it starts from its reset state. */
  public void insert(SimulatedCard newCard) {
    newCard.reset();
    card = newCard;
    SimulatedReaders.changed();
  }

  public void remove() {
    card = null;
    SimulatedReaders.changed();
  }

  /** What the user types at the PIN pad next, one entry per PIN asked for. */
  public synchronized void type(String... entries) {
    keypad.addAll(Arrays.asList(entries));
  }

  /** The next entry typed; null when nothing was typed (the reader times out). */
  synchronized String nextEntry() {
    return keypad.poll();
  }

  boolean isComfort() {
    return comfort;
  }

  SimulatedCard card() {
    return card;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean isCardPresent() {
    return null != card;
  }

  @Override
  public Card connect(String protocol) throws CardException {
    SimulatedCard inserted = card;
    if (null == inserted) {
      throw new CardNotPresentException("No card in " + name);
    }
    return new SimulatedConnection(this, inserted);
  }

  @Override
  public boolean waitForCardPresent(long timeout) throws CardException {
    return waitFor(true, timeout);
  }

  @Override
  public boolean waitForCardAbsent(long timeout) throws CardException {
    return waitFor(false, timeout);
  }

  private boolean waitFor(boolean present, long timeout) throws CardException {
    long end = 0 == timeout ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
    while (isCardPresent() != present) {
      long left = end - System.currentTimeMillis();
      if (left <= 0) {
        return false;
      }
      SimulatedReaders.TERMINALS.waitForChange(Math.min(left, 100));
    }
    return true;
  }
}
