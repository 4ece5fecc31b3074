package welroren.secsignerext;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

/**
 * A button of the signer's side panels that draws itself: an image of the GUI resources or, without
 * one, its label; an active button is drawn highlighted. Its clicks reach its mouse listeners.
 */
public class ImageButton extends Component {

  private static final long serialVersionUID = 1L;

  private String label;
  private JarResource resources;
  private Image image;
  private boolean active;

  public ImageButton() {
  }

  public ImageButton(String label) {
    this.label = label;
  }

  /** The archive that setImage takes the image from. */
  public void setResources(JarResource resources) {
    this.resources = resources;
  }

  /** Shows the image of the resources' entry instead of the label; an entry they lack shows none. */
  public void setImage(String entryName) {
    byte[] bytes = resources.getEntry(entryName);
    image = null == bytes ? null : Toolkit.getDefaultToolkit().createImage(bytes);
    repaint();
  }

  public void setActive(boolean active) {
    this.active = active;
    repaint();
  }

  @Override
  public void paint(Graphics g) {
    g.setColor(active ? new Color(0xC6D9F1) : new Color(0xF0F0F0));
    g.fillRect(0, 0, getWidth(), getHeight());
    if (null != image) {
      g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
    } else if (null != label) {
      g.setColor(Color.BLACK);
      FontMetrics metrics = g.getFontMetrics();
      g.drawString(label, (getWidth() - metrics.stringWidth(label)) / 2,
          (getHeight() + metrics.getAscent() - metrics.getDescent()) / 2);
    }
    g.setColor(Color.GRAY);
    g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
  }
}
