/*
 * Shows an About dialog that lists a fixed build string and then the version of every registered
 * GCLAPlugin, one per line, with a button that opens online help. A single shared instance backs
 * every menu item that getMenuPresenter creates.
 */
package gcla.actions;

import gcla.model.GCLAContext;
import gcla.plugin.spi.GCLAPlugin;
import gcla.util.Utilities;
import gcla.util.Version;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public final class AboutAction extends AbstractAction {

  // Singleton instance
  private static final AboutAction INSTANCE = new AboutAction();

  // Private constructor
  private AboutAction() {
    super("About");
  }

 // JMenuItem menu (visible) presentation
  public static JComponent getMenuPresenter() {
    // Each call builds a new menu item, but all of them share the one action, so its name and
    // enabled state are common to every menu.
    return new JMenuItem(INSTANCE);
  }

  private static final String onlineHelpURL = "https://docs.vendor.example/help/overview.htm";
  private static final String openOnlineHelp = "Open Online Help";

  @Override
  public void actionPerformed(ActionEvent e) {
    ImageIcon icon = new ImageIcon(getClass().getResource("/gcla/resources/azlogo.48x48.png"));
    StringBuilder sb = new StringBuilder(Version.VERSION);
    // Plugins are found through the global lookup; if getVersion throws, the message is logged and
    // that plugin is skipped, so one failing plugin never stops the dialog from opening.
    for (GCLAPlugin plugin : GCLAContext.getLookup().lookupAll(GCLAPlugin.class)) {
      try {
        String version = plugin.getVersion();
        sb.append('\n').append(version);
      } catch (Exception ex) {
        Logger.getLogger(AboutAction.class.getName()).warning(ex.getMessage());
      }
    }
    Utilities.showMessageWithURL("About", sb.toString(), openOnlineHelp, onlineHelpURL,
            JOptionPane.INFORMATION_MESSAGE, icon);
  }
  
}
