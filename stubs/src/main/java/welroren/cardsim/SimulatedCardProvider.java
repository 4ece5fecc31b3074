package welroren.cardsim;

import java.security.Provider;

/**
 * Stand-in for the smart-card readers and cards of the desktop signer, which cannot be had here: a
 * javax.smartcardio provider whose TerminalFactory ("SimulatedCards") lists the simulated readers of
 * {@link SimulatedReaders}. A reader holds a simulated card (CardOS, D-Trust 4.x and 5.x, gematik,
 * ID card) that answers the command APDUs from the state it holds; a comfort reader has a PIN pad
 * (typed by {@link SimulatedReader#type}) and runs PACE with its card. The program chooses this
 * provider with the system property secsigner.cardProvider=welroren.cardsim.SimulatedCardProvider.
 */
public class SimulatedCardProvider extends Provider {

  private static final long serialVersionUID = 1L;

  public SimulatedCardProvider() {
    super("SimulatedCards", "1.0", "Simulated card readers and smart cards");
    put("TerminalFactory.SimulatedCards", SimulatedTerminalFactory.class.getName());
  }
}
