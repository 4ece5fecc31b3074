package welroren.secsignerext;

import java.awt.Color;
import java.awt.Panel;
import java.util.HashMap;
import java.util.Map;

/**
 * The side panel of the signer's dialogs: its select buttons lie in a button panel that placeButtons
 * places; addButton numbers them for setSelection, which marks one active.
 */
public class SelectPanel extends Panel {

  private static final long serialVersionUID = 1L;

  /** The number of sign units of the controller. */
  protected final int cardCount;
  /** Whether the dialog offers two-factor authentication. */
  protected final boolean twofactor;
  /** Whether the dialog offers encryption. */
  protected final boolean encrypt;
  protected DialogFactoryBase factory;
  protected SecSignerSession session;
  /** Holds the select buttons. */
  protected Panel buttonPanel;
  /** The height of the select buttons' area, in pixels. */
  protected int selectHeight;
  private final Map<Integer, ImageButton> buttons = new HashMap<>();

  protected SelectPanel(int cardCount, boolean twofactor, boolean encrypt) {
    this.cardCount = cardCount;
    this.twofactor = twofactor;
    this.encrypt = encrypt;
    setBackground(new Color(0xDCE3EC));
  }

  public void setFactory(DialogFactoryBase factory) {
    this.factory = factory;
  }

  public void setSession(SecSignerSession session) {
    this.session = session;
  }

  /** The controller the dialogs work for: their look and window height. */
  protected SecSignerController getContext() {
    return session.getController();
  }

  /** Lays the panel out anew, from an empty button panel. */
  public void layoutContents() {
    removeAll();
    buttons.clear();
    buttonPanel = new Panel(null);
    add(buttonPanel);
  }

  /** Numbers a select button for setSelection. */
  protected void addButton(int index, ImageButton button) {
    buttons.put(index, button);
  }

  /** Places the button panel (166 pixels wide) at y, centred in the side panel. */
  protected void placeButtons(int y, int height, boolean visible) {
    buttonPanel.setBounds((getWidth() - 166) / 2, y, 166, height);
    buttonPanel.setVisible(visible);
  }

  /** Marks the select button of the index active; an index without a button marks none. */
  public void setSelection(int index) {
    ImageButton button = buttons.get(index);
    if (null != button) {
      button.setActive(true);
    }
  }

  protected String getLabel(int id) {
    return Messages.get(id);
  }

  /** Shows the dialog of the id in place of the one shown. */
  protected void showDialog(String dialogId) {
    session.showView(factory.createDialog(dialogId));
  }
}
