/*
 * Base action that runs the subclass's performActionImpl and catches any exception it throws, so
 * failures are logged and never reach the Swing event handler.
 */
package gcla.actions;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

public abstract class GCLAAction extends AbstractAction {

  @Override
  public void actionPerformed(ActionEvent e) {
      try {
          performActionImpl();
      } catch (Exception ex) {
          // The null message leaves the record carrying only the exception and its stack trace.
          Logger.getLogger(GCLAAction.class.getName()).log(Level.SEVERE, null, ex);
      }
  }

  /**
   * This method should be implemented to specify what happens when the action is fired.
   * @throws Exception if something goes wrong
   */
  protected abstract void performActionImpl() throws Exception;
}
