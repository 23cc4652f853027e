/*
 * Defines three shared actions, next, previous and clear, over the singleton selection model, plus
 * helpers that build toolbar buttons and bind the keystrokes in a component's action and input
 * maps. Each action computes its enabled state from the model in isEnabled. A change listener that
 * each action registers on creation copies that value into the stored flag, so buttons update as
 * the selection moves.
 */
package gcla.actions;

import gcla.model.GCLAElementSelectionModel;

import gclog.util.Utilities;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Actions that move or clear the selection of the shared {@link GCLAElementSelectionModel}. Each
 * action carries its own keystroke and enables itself according to the model state.
 */
public final class ItemSelectionActions {

  private ItemSelectionActions() {
  }

  /**
   * This must stay declared before the action constants. Static fields initialize in source order,
   * and each action's constructor registers a listener on this model, which would otherwise still
   * be null.
   */
  private static final GCLAElementSelectionModel model = GCLAElementSelectionModel.getInstance();

  /**
   * Shift+Right moves to the next item; the name "next" also picks the icon resource next.png and
   * feeds the tooltip text.
   */
  public static final AbstractAction NEXT = new ItemSelectionAction(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_DOWN_MASK), "next") {

    @Override
    public void actionPerformed(ActionEvent e) {
      model.selectNext();
    }

    /**
     * @return true when the model has a next item
     */
    @Override
    public boolean isEnabled() {
      // Because isEnabled is overridden, every query reads the model directly, so the answer is
      // current even before the next change event arrives.
      return model.hasNext();
    }
  };

  public static final AbstractAction PREVIOUS = new ItemSelectionAction(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK), "previous") {

    @Override
    public void actionPerformed(ActionEvent e) {
      model.selectPrevious();
    }

    /**
     * @return true when the model has a previous item
     */
    @Override
    public boolean isEnabled() {
      return model.hasPrevious();
    }
  };

  /**
   * Escape is bound with no modifiers, so the modifier mask is 0.
   */
  public static final AbstractAction CLEAR = new ItemSelectionAction(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clear") {

    @Override
    public void actionPerformed(ActionEvent e) {
      model.clearSelection();
    }

    /**
     *
     * @return true whenever an item is selected, else false
     */
    @Override
    public boolean isEnabled() {
      return model.getSelectedElement() != null;
    }
  };

  /**
   * Use this method to create an action presenter (button) for the bound action object.
   *
   * @param action the AbstractAction object
   * @return the button configured for given action
   * @exception IllegalArgumentException thrown when the action is not one of the actions of this class
   */
  public static AbstractButton getToolbarPresenter(AbstractAction action) throws IllegalArgumentException {

    // Only the private subclass carries a keystroke and a name, so any other action is rejected.
    if (!(action instanceof ItemSelectionAction)) {
      throw new IllegalArgumentException();
    } else {
      ItemSelectionAction selectionAction = (ItemSelectionAction) action;
      JButton result = new JButton(selectionAction);
      // The icon path is the action's name plus .png under the resources folder, for example
      // previous.png for PREVIOUS.
      result.setIcon(new ImageIcon(ItemSelectionActions.class.getResource("/gcla/resources/" + selectionAction.name + ".png")));
      // The key text is the modifier names, a plus sign and the key name; for NEXT with an English
      // locale this gives Shift+Right.
      String keyText = KeyEvent.getKeyModifiersText(selectionAction.keyStroke.getModifiers()) + "+" + KeyEvent.getKeyText(selectionAction.keyStroke.getKeyCode());

      result.setToolTipText("Select " + Utilities.toCamelCase(selectionAction.name) + " Item (" + keyText + ")");
      result.setPreferredSize(new Dimension(52, 44));
      // The button starts from the action's live state; it changes again only when the action
      // later reports an enabled property change.
      result.setEnabled(selectionAction.isEnabled());
      result.putClientProperty("autoscale", Boolean.TRUE);
      return result;
    }
  }

  /**
   * Returns the keyboard accelerator of the action.
   *
   * @param action the action
   * @return the keystroke bound to the action
   * @exception IllegalArgumentException thrown when the action is not one of the actions of this class
   */
  public static KeyStroke getKeystroke(AbstractAction action) throws IllegalArgumentException {

    if (!(action instanceof ItemSelectionAction)) {
      throw new IllegalArgumentException();
    } else {
      ItemSelectionAction selectionAction = (ItemSelectionAction) action;
      return selectionAction.keyStroke;
    }

  }

  /**
   * Populate the action map and input map.
   *
   * @param actionMap the action map to register the actions in
   * @param inputMap the input map to bind the keystrokes in
   */
  public static void registerActions(final ActionMap actionMap, final InputMap inputMap) {

    // The string keys link the two maps: each keystroke in the input map finds its action through
    // the same string, so the keys here must match those used below pair by pair.
    actionMap.put("selectNext", ItemSelectionActions.NEXT);
    actionMap.put("selectPrev", ItemSelectionActions.PREVIOUS);
    actionMap.put("clearSelection", ItemSelectionActions.CLEAR);

    // getKeystroke cannot throw for these three constants because all of them are
    // ItemSelectionAction instances.
    inputMap.put(ItemSelectionActions.getKeystroke(ItemSelectionActions.NEXT), "selectNext");
    inputMap.put(ItemSelectionActions.getKeystroke(ItemSelectionActions.PREVIOUS), "selectPrev");
    inputMap.put(ItemSelectionActions.getKeystroke(ItemSelectionActions.CLEAR), "clearSelection");

  }

  /**
   * Base of the selection actions; refreshes its enabled state whenever the selection model changes.
   */
  private static abstract class ItemSelectionAction extends AbstractAction {

    /**
     * The keyStroke that invokes this action.
     */
    private final KeyStroke keyStroke;
    /**
     * The name of this action, used for its icon resource and tooltip.
     */
    private final String name;

    /**
     * @param keyStroke the keystroke that invokes this action
     * @param name the name of this action
     */
    public ItemSelectionAction(KeyStroke keyStroke, String name) {
      this.name = name;
      this.keyStroke = keyStroke;
      // The listener is added once per action and never removed, so the model keeps every action
      // reachable.
      model.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          // isEnabled reads the live model state, and setEnabled stores it and fires an enabled
          // property change when it differs from the stored flag; that change is what updates the
          // bound buttons.
          ItemSelectionAction.this.setEnabled(ItemSelectionAction.this.isEnabled());
        }
      });
      // The stored flag starts true; it takes the live state now, so the first change that
      // enables the action fires the property change.
      setEnabled(isEnabled());
    }
  }
}
