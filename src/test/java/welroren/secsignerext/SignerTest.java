/*
 * Runs the desktop signer over simulated readers and cards. Each card test inserts a simulated
 * card into a named reader and opens a session with SignerMain.open. The test then either drives
 * the AWT dialogs or calls the session's PIN methods directly. Dialog tests are skipped without a
 * display; they find components by label or name and dispatch events to them. Every listener
 * callback is appended to the shared heard list, so the assertions check both which callbacks came
 * and where they fall in it.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.cardsim.CardOsSimCard;
import welroren.cardsim.GematikSimCard;
import welroren.cardsim.SimulatedCardProvider;
import welroren.cardsim.SimulatedReaders;

/**
 * The desktop signer as SignerMain joins it: its dialogs (where there is a display), its session
 * over the simulated cards and the card reader its controller watches.
 */
class SignerTest {

  /** What the signer's listener heard: "cancel", or "confirm" with the values. */
  final List<Object> heard = new ArrayList<>();

  /**
   * Records "confirm" followed by its three arrays, four entries in all, so after one confirm the
   * next callback lands at index 4. The arrays are stored as passed, which lets a test compare
   * them by identity.
   */
  final SecSignerListener listener = new SecSignerListener() {
    @Override
    public void onCancel() {
      heard.add("cancel");
    }

    @Override
    public void onConfirm(byte[] pin, byte[] newPin, byte[] puk) {
      heard.add("confirm");
      heard.add(pin);
      heard.add(newPin);
      heard.add(puk);
    }
  };

  /**
   * Runs once before any test, so every CardReaderFactory lookup in this class resolves readers
   * through the simulated provider.
   */
  @BeforeAll
  static void provider() {
    System.setProperty(CardReaderFactory.PROVIDER_PROPERTY, SimulatedCardProvider.class.getName());
  }

  /**
   * The tests below show how this card's values are used. "12345" is accepted by
   * changeTransportPin, "111111" is changed through PIN index 1, and "12345678" is the old value
   * changePin takes with both unblock flags set.
   */
  static GematikSimCard hba() {
    return new GematikSimCard("111111", "12345", true, "12345678", 1);
  }

  static byte[] bytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Polls up to 50 times at 100 ms, about five seconds, for the controller's background card
   * events. The final assert fails the test if the condition never held.
   */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  /** The signer's window shown; null when none is. */
  static SecSignerDialog shown() {
    // Window.getWindows also lists hidden and disposed windows, so only a showing SecSignerDialog
    // counts; the first one found is returned.
    for (Window window : Window.getWindows()) {
      if (window instanceof SecSignerDialog && window.isShowing()) {
        return (SecSignerDialog) window;
      }
    }
    return null;
  }

  /**
   * Searches depth first, testing each component before descending into it. A Button is matched by
   * its label and any other component by its name; a null text matches the first visible component
   * of the type.
   */
  static <T extends Component> T find(Container container, Class<T> type, String text) {
    for (Component c : container.getComponents()) {
      if (type.isInstance(c) && c.isVisible() && (null == text || text.equals(c instanceof Button ? ((Button) c).getLabel() : c.getName()))) {
        return type.cast(c);
      }
      T inner = c instanceof Container ? find((Container) c, type, text) : null;
      if (null != inner) {
        return inner;
      }
    }
    return null;
  }

  /**
   * Dispatching ACTION_PERFORMED straight to the button runs its action listeners on the test
   * thread. If no such button is showing, the lookup yields null and the test fails on it.
   */
  static void click(String label) {
    Button button = find(shown(), Button.class, label);
    button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, label));
  }

  /**
   * Uses the transport PIN "12345" with "Change PIN", so the next step is a ChangePinDialog and
   * the listener stays silent.
   */
  @Test
  void initDialogOpensTheConnectorAndPinDialogsAndCancelEnds() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    SimulatedReaders.reader("Signer window reader", false).insert(hba());
    SecSignerSession session = SignerMain.open("Signer window reader", listener);
    session.showView(new DialogFactory(session).createDialog("DlgInitSmartcard"));
    assertInstanceOf(InitSmartcardDialog.class, shown());
    // the side panel shows the image of the GUI resources, so it has no text buttons
    assertTrue(null != find(shown(), InitSelectDialog.class, null) && null == find(shown(), ImageButton.class, "button1"));

    click("Card reader");
    assertInstanceOf(ConnectorConfigDialog.class, shown());
    click("OK");
    assertInstanceOf(InitSmartcardDialog.class, shown());
    click("Card info");
    assertTrue(find(shown(), TextArea.class, null).getText().startsWith("Heilberufsausweis"));
    click("OK");
    assertInstanceOf(InitSmartcardDialog.class, shown());

    // Opening the change dialog must not confirm anything; heard is still empty here.
    click("Change PIN");
    find(shown(), TextField.class, null).setText("12345");
    click("OK");
    assertInstanceOf(ChangePinDialog.class, shown());
    assertTrue(heard.isEmpty());

    // A fresh init dialog is shown because the previous one was replaced by the change dialog.
    session.showView(new DialogFactory(session).createDialog("DlgInitSmartcard"));
    click("Enter PIN");
    find(shown(), TextField.class, null).setText("222222");
    click("OK");
    assertNull(shown());
    assertEquals("confirm", heard.get(0));
    assertArrayEquals(bytes("222222"), (byte[]) heard.get(1));

    // After the confirm filled indices 0 to 3, the cancel lands at index 4, and cancelling
    // releases the card, so getSmartCardMgr throws.
    session.showView(new DialogFactory(session).createDialog("DlgInitSmartcard"));
    click("Cancel");
    assertNull(shown());
    assertEquals("cancel", heard.get(4));
    assertThrows(WorkflowException.class, () -> session.getController().getSmartCardMgr());
  }

  /**
   * A jar with no entries gives the ButtonFactory no side-panel image, so the panel falls back to
   * the ImageButton "button1". A mouse click on it opens the connector dialog.
   */
  @Test
  void sidePanelWithoutItsImageOffersTheConnector() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    ByteArrayOutputStream empty = new ByteArrayOutputStream();
    new JarOutputStream(empty).close();
    SecSignerSession session = new SecSignerSession(new SecSignerController(new SecSignerGui(new ButtonFactory(
        new JarResource(empty.toByteArray())), new ButtonConfig(30)), 450), listener);
    session.showView(new DialogFactory(session).createDialog("DlgInitSmartcard"));
    ImageButton connector = find(shown(), ImageButton.class, "button1");
    // The button reacts to MOUSE_CLICKED rather than an action event, so a mouse event is
    // dispatched here.
    connector.dispatchEvent(new MouseEvent(connector, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    assertInstanceOf(ConnectorConfigDialog.class, shown());
    click("Cancel");
    // Cancelling the connector dialog here reaches the listener as the only callback.
    assertEquals(List.of("cancel"), heard);
  }

  /**
   * The dialog is built without a session; with 6 and 8 passed, a five-digit entry leaves getPin
   * null while six digits are kept.
   */
  @Test
  void pinDialogOfACardKeepsAnEntryOfItsLength() {
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    PinEntryDialog dialog = new DialogFactory(null).create(null, 6, 8, "Signature PIN", true, false, true);
    TextField field = find(dialog, TextField.class, null);
    field.setText("12345");
    dialog.confirm();
    assertNull(dialog.getPin());
    field.setText("123456");
    dialog.confirm();
    assertEquals("123456", dialog.getPin());
  }

  /**
   * Traces the signature PIN counter. A wrong old PIN reports 2 retries, two more wrong tries
   * bring it to 0, and the unblock call resets it to 3. That call passes the PUK with both flags
   * set and an empty new PIN, and the PIN "333333" still checks afterwards.
   */
  @Test
  void sessionChangesUnblocksAndReplacesTransportPinsOnTheCard() throws Exception {
    SimulatedReaders.reader("Signer PIN reader", false).insert(hba());
    SecSignerSession session = SignerMain.open("Signer PIN reader", listener);
    GematikCard card = (GematikCard) session.getController().getSmartCardMgr();
    assertTrue(session.isTransportPinLocked());
    // A wrong transport PIN is refused with a WorkflowException and leaves the lock in place.
    assertThrows(WorkflowException.class, () -> session.changeTransportPin("54321", "222222"));
    session.changeTransportPin("12345", "222222");
    assertFalse(session.isTransportPinLocked());

    session.changePin(0, "222222", "333333", false, false);
    card.checkSignatureInput(bytes("333333"));
    assertEquals(2, assertThrows(WorkflowException.class,
        () -> session.changePin(0, "999999", "444444", false, false)).getRetryCount());
    // Any exception type is accepted here, since the last wrong tries may fail differently once
    // the counter is low.
    for (int i = 0; i < 2; i++) {
      assertThrows(Exception.class, () -> session.changePin(0, "999999", "444444", false, false));
    }
    assertEquals(0, card.readSignaturePinRetries());
    session.changePin(0, "12345678", "", true, true);
    assertEquals(3, card.readSignaturePinRetries());
    card.checkSignatureInput(bytes("333333"));

    // the card PIN as the utility PIN
    session.changePin(1, "111111", "555555", false, false);
    card.verifyPin(bytes("555555"));
  }

  /**
   * On this card, index 0 without the unblock flags and the transport PIN change are refused with
   * WorkflowException. Index 1 instead fails on the card itself with CardStatusException. Only the
   * PUK path with both flags sets the new PIN.
   */
  @Test
  void cardsWithoutThePinOperationRefuseIt() throws Exception {
    SimulatedReaders.reader("Signer CardOS reader", false).insert(new CardOsSimCard("1234"));
    SecSignerSession session = SignerMain.open("Signer CardOS reader", listener);
    CardOsPin cardOs = (CardOsPin) session.getController().getSmartCardMgr();
    // Sets up the card with "135790" as the PIN and "24680135" as the value the unblock path
    // takes.
    cardOs.authenticate(bytes("1234"), bytes("135790"), bytes("24680135"));
    assertThrows(WorkflowException.class, () -> session.changePin(0, "135790", "246802", false, false));
    assertThrows(WorkflowException.class, () -> session.changeTransportPin("12345", "246802"));
    assertThrows(CardStatusException.class, () -> session.changePin(1, "135790", "246802", false, false));
    session.changePin(0, "24680135", "246802", true, true);
    cardOs.verifyPin(bytes("246802"));
    assertTrue(cardOs.isVerified());
  }

  /** The CardOS card the start attaches takes the README's PIN. */
  @Test
  void startsCardOsCardTakesItsPin() throws Exception {
    // No card is inserted by this test; the reader and its card come from SignerMain.open's own
    // setup.
    SecSignerSession session = SignerMain.open("eA light CardOS reader", listener);
    ((CardOsPin) session.getController().getSmartCardMgr()).verifyPin(bytes("1234"));
  }

  /**
   * Connecting to an empty reader gives a null manager and a counter of -1. Inserting the card
   * fills the PIN name once the controller has seen it, and removing the card clears the name and
   * resets the limit to -1.
   */
  @Test
  void controllerSeesTheCardInsertedAndRemoved() throws Exception {
    SecSignerSession session = SignerMain.open("Signer reader", listener);
    // a reader that is not there: no card manager, and the transport PIN counts as locked
    assertThrows(WorkflowException.class, () -> session.getController().getSmartCardMgr());
    assertTrue(session.isTransportPinLocked());

    SimulatedReaders.reader("Signer reader", false);
    // Connecting is explicit here because the reader only exists after the first open failed to
    // find it.
    session.getController().connect("Signer reader");
    assertNull(session.getController().getSmartCardMgr());
    assertEquals(-1, session.getPinCounter(0));
    SimulatedReaders.reader("Signer reader", false).insert(hba());
    // Card events arrive asynchronously, so the test waits for the PIN name rather than asserting
    // at once.
    await(() -> null != session.getPinName(0));
    // PIN.QES still holds its transport PIN (62 C1): not active yet
    assertFalse(session.isPinActive(0));
    assertEquals(Messages.get(92000212), session.getPinName(0));
    assertEquals(3, session.getPinLimit(0));
    SimulatedReaders.reader("Signer reader", false).remove();
    await(() -> null == session.getPinName(0));
    assertFalse(session.isPinActive(0));
    assertEquals(-1, session.getPinLimit(0));
  }

  @Test
  void confirmAndCancelReachTheListener() throws Exception {
    // onOk passes its arrays through unchanged, so the PUK in heard is the same instance.
    SimulatedReaders.reader("Signer cancel reader", false).insert(hba());
    SecSignerSession session = SignerMain.open("Signer cancel reader", listener);
    byte[] puk = bytes("12345678");
    session.onOk(null, null, puk);
    assertEquals(List.of("confirm"), heard.subList(0, 1));
    assertSame(puk, heard.get(3));
    assertTrue(null != session.getController().getSmartCardMgr());
    // cancel both notifies the listener and drops the card manager.
    session.cancel();
    assertEquals("cancel", heard.get(4));
    assertThrows(WorkflowException.class, () -> session.getController().getSmartCardMgr());
  }
}
