package welroren.cardsim;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * The TerminalFactory of the simulated readers (see SimulatedCardProvider).
 */
public class SimulatedTerminalFactory extends TerminalFactorySpi {

  public SimulatedTerminalFactory(Object parameters) {
  }

  @Override
  protected CardTerminals engineTerminals() {
    return SimulatedReaders.TERMINALS;
  }
}
