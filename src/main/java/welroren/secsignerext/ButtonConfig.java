package welroren.secsignerext;

/**
 * The sizes of the buttons in the signer's side panels.
 */
public class ButtonConfig {

  private final int buttonHeight;

  public ButtonConfig(int buttonHeight) {
    this.buttonHeight = buttonHeight;
  }

  /** The height of a text button, in pixels. */
  public int getButtonHeight() {
    return buttonHeight;
  }
}
