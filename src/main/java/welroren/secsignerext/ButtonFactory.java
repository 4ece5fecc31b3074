package welroren.secsignerext;

/**
 * Makes the text buttons of the signer's side panels and holds the GUI resources: an archive whose
 * entries are the buttons' images (gfx/...).
 */
public class ButtonFactory {

  private final JarResource resources;

  public ButtonFactory(JarResource resources) {
    this.resources = resources;
  }

  public JarResource getResources() {
    return resources;
  }

  /**
   * A button showing the label.
   *
   * @param index its place among the buttons of its panel, which names it
   */
  public ImageButton createButton(int index, String label, int width, int height) {
    ImageButton button = new ImageButton(label);
    button.setName("button" + index);
    button.setSize(width, height);
    return button;
  }
}
