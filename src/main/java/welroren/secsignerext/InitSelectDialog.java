/*
 * Lays out the side selection panel for hardware initialisation at a fixed width, with a select
 * area 90 pixels tall. If the image resource "gfx/n_init_1_on.gif" exists, one image button fills
 * that area. Otherwise three text buttons (smart card, connector config, init) are stacked inside
 * it. A mouse listener on the connector button opens the connector configuration dialog by its id.
 */
package welroren.secsignerext;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class InitSelectDialog extends SelectPanel
{
  /**
   * This button is created eagerly so that something can always be added to buttonPanel, even when
   * the text-button branch is skipped.
   */
  private ImageButton initSelectButton = new ImageButton();
  /**
   * Stays null in the image branch and when the button height is too large. The null check below
   * relies on this.
   */
  private ImageButton connectorConfigButton;
  private ImageButton smartcardButton;
  
  protected InitSelectDialog(int cardCount, boolean twofactor, boolean encrypt) {
    super(cardCount, twofactor, encrypt);
  }
  
  @Override
  public void layoutContents()
  {
    super.layoutContents();
    
    ButtonFactory butFactory = getContext().getGui().getButtonFactory();
    
    JarResource reso = butFactory.getResources();
    
    setLayout(null);
    
    setSize(206, Math.max(
      getContext().getWindowHeight(), 450));
    
    ButtonConfig butConfig = getContext().getGui().getButtonConfig();
    
    int sh = 90;
    
    // yb is the configured button height, and the smart-card button takes exactly that height at
    // the top.
    int yb = butConfig.getButtonHeight();
    // Without the image resource, text buttons are built instead
    if (null == reso.getEntry("gfx/n_init_1_on.gif")) {
      // If the button height is 70 or more, nothing is left for the init button once the 20-pixel
      // config button is placed. Only the default, unconfigured initSelectButton is then added.
      if (sh <= yb + 20) {
        Log.error("Cannot create select element for hardware initialisation': Init height 0 too small.");
      } else {
        // The smart-card button is placed on buttonPanel but not registered through addButton,
        // unlike the other two buttons.
        smartcardButton = butFactory.createButton(0, getLabel(93070027), 166, yb);
        smartcardButton.setBounds(0, 0, 166, yb);
        buttonPanel.add(smartcardButton);
        
        int h = 20;
        
        connectorConfigButton = butFactory.createButton(1, "Konnektor Konfig.", 166, h);
        
        connectorConfigButton.setBounds(0, yb, 166, h);
        buttonPanel.add(connectorConfigButton);
        
        initSelectButton = butFactory.createButton(2, 
        
          getLabel(91000042), 166, sh - yb - h);
        initSelectButton.setBounds(0, yb + h, 166, sh - yb - h);
        initSelectButton.setActive(true);
      }
    } else {
      initSelectButton.setResources(reso);
      initSelectButton.setImage("gfx/n_init_1_on.gif");
      initSelectButton.setBounds(0, 0, 166, sh);
    }
    buttonPanel.add(initSelectButton);
    
    // Button indexes are assigned in order, so the init button is at index 1 when the connector
    // button exists and at index 0 otherwise.
    int bi = 0;
    
    if (connectorConfigButton != null)
    {
      ConnectorClickListener mouseInputListener = new ConnectorClickListener();
      connectorConfigButton.addMouseListener(mouseInputListener);
      addButton(bi++, connectorConfigButton);
    }
    addButton(bi, initSelectButton);
    
    // The buttons are placed relative to the window height. For example, a window height of 500
    // gives lb = 304, and the placement starts at 314.
    int lb = getContext().getWindowHeight() - 196;
    selectHeight = sh;
    placeButtons(lb + 10, sh, true);
  }
  
  class ConnectorClickListener extends MouseAdapter { ConnectorClickListener() {}
    
    @Override
    public void mouseClicked(MouseEvent event) {
      // The source check ensures that only a click on the connector button opens the dialog.
      // "DlgConnectorConfig" is the id that DialogFactory.createDialog maps to the connector
      // configuration dialog.
      if (event.getSource() == connectorConfigButton) {
        InitSelectDialog.this.showDialog("DlgConnectorConfig");
      }
    } }
}
