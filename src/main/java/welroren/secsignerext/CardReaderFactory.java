package welroren.secsignerext;

import java.security.Provider;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Gives the card readers over javax.smartcardio: those of the javax.smartcardio provider whose class
 * the system property {@value #PROVIDER_PROPERTY} names (its TerminalFactory), else the platform's
 * PC/SC readers.
 */
public class CardReaderFactory {

  /** The system property naming the class of the javax.smartcardio provider. */
  public static final String PROVIDER_PROPERTY = "secsigner.cardProvider";

  /**
   * The reader of the name.
   *
   * @param readerName the reader's name; null for the first reader
   */
  public CardTerminal getTerminal(String readerName) throws WorkflowException {
    try {
      List<CardTerminal> terminals = createFactory().terminals().list();
      for (CardTerminal terminal : terminals) {
        if (null == readerName || terminal.getName().equals(readerName)) {
          return terminal;
        }
      }
    } catch (CardException e) {
      throw new WorkflowException("Cannot list the card readers: " + e.getMessage(), e);
    }
    throw new WorkflowException("No card reader " + (null == readerName ? "found" : readerName));
  }

  private static TerminalFactory createFactory() throws WorkflowException {
    String providerClass = System.getProperty(PROVIDER_PROPERTY);
    if (null == providerClass) {
      return TerminalFactory.getDefault();
    }
    try {
      Provider provider = (Provider) Class.forName(providerClass).getDeclaredConstructor().newInstance();
      for (Provider.Service service : provider.getServices()) {
        if ("TerminalFactory".equals(service.getType())) {
          return TerminalFactory.getInstance(service.getAlgorithm(), null, provider);
        }
      }
    } catch (ReflectiveOperationException | java.security.NoSuchAlgorithmException e) {
      throw new WorkflowException("Cannot load the card provider " + providerClass + ": " + e.getMessage(), e);
    }
    throw new WorkflowException("The card provider " + providerClass + " has no TerminalFactory");
  }
}
