package welroren.secsignerext;

/**
 * The look of the desktop signer: the factory of its side panels' buttons and their sizes.
 */
public class SecSignerGui {

  private final ButtonFactory buttonFactory;
  private final ButtonConfig buttonConfig;

  public SecSignerGui(ButtonFactory buttonFactory, ButtonConfig buttonConfig) {
    this.buttonFactory = buttonFactory;
    this.buttonConfig = buttonConfig;
  }

  public ButtonFactory getButtonFactory() {
    return buttonFactory;
  }

  public ButtonConfig getButtonConfig() {
    return buttonConfig;
  }
}
