/*
 * Builds the application's single main window: a top row with a logo and toolbar, a left column
 * that stacks the graph selector above the table selector, and a content area on the right that
 * shows the graph or table picked there, or an open-file button when nothing is chosen. The
 * frame's lookup merges the lookup of whatever content is shown with those of the two selector
 * panels, and lookup listeners registered when the window is shown swap the content whenever
 * either selection changes. The constructor must run initComponents before building the lookup and
 * before initMenu and initToolbar, because those use the panels, the menu bar and the buttons
 * panel that initComponents creates. Window bounds are read from the configuration at start and
 * written back on every move or resize. The title follows the current GC log in the global
 * context, and files dropped onto the window are opened through the open-file action.
 */
package gcla.ui;

import gcla.actions.AboutAction;
import gcla.actions.ItemSelectionActions;
import gcla.actions.MarksActions;
import gcla.actions.NewWindowAction;
import gcla.actions.OpenFileAction;
import gcla.actions.SearchTextActions;
import gcla.actions.SnapshotAction;
import gcla.actions.ViewGCLogAction;
import gcla.actions.ViewGCLogSummaryAction;
import gcla.actions.spi.MenuEntriesProvider;
import gcla.api.GCLAConfig;
import gcla.graphs.GraphDefinition;
import gcla.model.GCLAContext;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.GCLog;
import gcla.model.GraphsSelectorModel;
import gcla.tables.TableDefinition;
import gcla.util.GCLogFilesSupport;
import gcla.util.jfreechart.UndoSupport;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.lookup.ProxyLookup;

/**
 * The top-level frame.
 */
public final class MainFrame extends JFrame implements Lookup.Provider {

  /** Singleton instance. */
  private static MainFrame instance;

  /** The aggregate Lookup. */
  private final Lookup lookup;

  /**
   * Stands for the content currently shown; setContentPanel replaces its delegates, so the frame's
   * lookup exposes whatever the shown graph or table publishes, or nothing while the open-file
   * button is displayed.
   */
  private final ProxyLookupImpl proxyLookup = new ProxyLookupImpl();

  /** Used for listening to changes of the current GCLog. */
  private final Lookup.Result<GCLog> gcLogLookupResult;

  /**
   * Result over the aggregate lookup; once the frame is shown, any change to it is treated as a
   * change in the graph selection.
   */
  private final Lookup.Result<GraphDefinition> graphSelectionResult;

  /**
   * Counterpart of graphSelectionResult, used for the table selection.
   */
  private final Lookup.Result<TableDefinition> tableSelectionResult;

  // GUI Components

  /** Toolbar. */
  private JPanel buttons;

  /** Main panel which displays the content (graphs, tables); */
  private JPanel contentPanel;

  /** Panel in top-left corner showing the graph categories and selected graphs */
  private GraphSelectionPanel graphSelectionPanel;

  /**
   * Centers the open-file button in the content area; setContentPanel puts it back whenever it is
   * given null.
   */
  private JPanel openFileButtonPanel;

  /** Panel in bottom-left corner showing the GC log summary/tabular data. */
  private TableSelectionPanel tableSelectionPanel;

  /**
   * Creates the frame lazily on first use; the EDT check keeps every access to the unsynchronized
   * static field on one thread, and any other thread gets an InternalError.
   */
  public static MainFrame get() {
    if (!SwingUtilities.isEventDispatchThread()) {
      throw new InternalError("Should be accessed from EDT only");
    }
    if (instance == null) {
      instance = new MainFrame();
    }
    return instance;
  }

  private MainFrame() {
    // Component events are enabled explicitly so processComponentEvent receives shown and hidden
    // events even before any component listener exists.
    enableEvents(AWTEvent.COMPONENT_EVENT_MASK);

    initComponents();

    setIconImages(
        Arrays.asList(
            new ImageIcon(MainFrame.class.getResource("/gcla/resources/azlogo.32x32.png")).getImage(),
            new ImageIcon(MainFrame.class.getResource("/gcla/resources/azlogo.48x48.png")).getImage(),
            new ImageIcon(MainFrame.class.getResource("/gcla/resources/azlogo.128x128.png")).getImage()));

    // The content delegate comes first, ahead of the graph selector and then the table selector,
    // so a query that matches several sources gets the content's object.
    lookup =
        new ProxyLookup(
            proxyLookup, graphSelectionPanel.getLookup(), tableSelectionPanel.getLookup());

    // initMenu fills the empty menu bar installed by initComponents, and initToolbar adds to the
    // buttons panel made there and passes the lookup assigned just above, so neither call can move
    // earlier.
    initMenu();
    initToolbar();
    bindActions();

    graphSelectionPanel.setPeerPanel(tableSelectionPanel);
    tableSelectionPanel.setPeerPanel(graphSelectionPanel);

    graphSelectionResult = lookup.lookupResult(GraphDefinition.class);
    tableSelectionResult = lookup.lookupResult(TableDefinition.class);
    // The log result comes from the global context rather than the frame's lookup, because the
    // title depends on the loaded log, not on the selection.
    gcLogLookupResult = GCLAContext.lookupResult(GCLog.class);

    setupDragNDrop();

    // Set the window size

    Rectangle bounds = decodeRectangle(GCLAConfig.getProperty("WindowBounds"));
    // decodeRectangle returns null when the property is missing or malformed; the default then
    // places the window by screen percentages, e.g. on a 1920x1080 screen integer division gives x
    // 153, y 43, width 1536 and height 864.
    if (bounds == null) {
      // set some sane defaults
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      Dimension dim = toolkit.getScreenSize();
      bounds =
          new Rectangle(
              dim.width * 8 / 100,
              dim.height * 4 / 100,
              dim.width * 80 / 100,
              dim.height * 80 / 100);
    }

    setBounds(bounds);
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // Each move or resize stores the current bounds, e.g. 153,43,1536,864 as "153x43x1536x864",
    // which the next constructor run reads back through decodeRectangle.
    addComponentListener(
        new ComponentAdapter() {
          @Override
          public void componentResized(ComponentEvent e) {
            GCLAConfig.setProperty("WindowBounds", encodeRectangle(getBounds()));
          }

          @Override
          public void componentMoved(ComponentEvent e) {
            GCLAConfig.setProperty("WindowBounds", encodeRectangle(getBounds()));
          }
        });
  }

  private void setupDragNDrop() throws HeadlessException {
    setDropTarget(new DropTarget(getRootPane(), new DropTargetHandler()));
  }

  @Override
  public Lookup getLookup() {
    return lookup;
  }

  /**
   * Builds the widget tree; the graph and table panels and the content panel must exist before the
   * constructor builds the lookup from them.
   */
  private void initComponents() {
    setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

    JPanel centerPanel = new JPanel();
    graphSelectionPanel = new GraphSelectionPanel();
    tableSelectionPanel = new TableSelectionPanel();
    contentPanel = new JPanel();

    centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    centerPanel.setLayout(new BorderLayout());

    JSplitPane topSplitPane = new JSplitPane();
    topSplitPane.setBorder(null);
    // A zero divider size gives the top row no draggable divider; its position is driven from
    // vSplitPane through synchronizeSplitPanels, so the logo column stays as wide as the selector
    // column below.
    topSplitPane.setDividerSize(0);

    JLabel logo = new JLabel();
    logo.setIcon(new ImageIcon(getClass().getResource("/gcla/resources/logo.png")));
    logo.putClientProperty("autoscale", Boolean.TRUE);

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(logo, BorderLayout.CENTER);
    topSplitPane.setLeftComponent(panel);
    topSplitPane.setRightComponent(createToolbar());
    centerPanel.add(topSplitPane, BorderLayout.PAGE_START);

    JSplitPane vSplitPane = new PersistentJSplitPane("vSplitPane");
    vSplitPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
    vSplitPane.setDividerSize(6);
    // vSplitPane is listed first, so its divider location is copied onto topSplitPane at start,
    // and after that moving either one moves the other.
    synchronizeSplitPanels(vSplitPane, topSplitPane);

    JSplitPane hSplitPane = new PersistentJSplitPane("hSplitPane", Integer.MAX_VALUE);
    hSplitPane.setBorder(null);
    hSplitPane.setDividerSize(6);
    hSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    // A resize weight of 1.0 gives all extra height to the graph selector on top, so the table
    // selector keeps its height when the window grows.
    hSplitPane.setResizeWeight(1.0);

    graphSelectionPanel.setPeerPanel(tableSelectionPanel);
    hSplitPane.setTopComponent(graphSelectionPanel);

    // A minimum height of 0 lets the divider push the table selector down until it is hidden.
    tableSelectionPanel.setMinimumSize(new java.awt.Dimension(13, 0));
    tableSelectionPanel.setPeerPanel(graphSelectionPanel);
    hSplitPane.setBottomComponent(tableSelectionPanel);

    JPanel leftPanel = new JPanel(new BorderLayout());
    leftPanel.add(hSplitPane, BorderLayout.CENTER);
    vSplitPane.setLeftComponent(leftPanel);

    contentPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
    contentPanel.setLayout(new BorderLayout());
    openFileButtonPanel = new JPanel(new GridBagLayout());
    openFileButtonPanel.add(new OpenFileButton(), new GridBagConstraints());
    contentPanel.add(openFileButtonPanel, BorderLayout.CENTER);
    vSplitPane.setRightComponent(contentPanel);
    // Makes the content panel report the split pane as its accessible parent for assistive tools.
    contentPanel.getAccessibleContext().setAccessibleParent(vSplitPane);

    // The selector column cannot be dragged narrower than the logo image, and the top divider
    // starts at the logo's preferred width.
    hSplitPane.setMinimumSize(new Dimension(logo.getIcon().getIconWidth(), 0));
    topSplitPane.setDividerLocation(logo.getPreferredSize().width);

    centerPanel.add(vSplitPane, BorderLayout.CENTER);

    // Make sure info panel is always visible and of the same size.
    InfoPanel infoPanel = new InfoPanel();
    infoPanel.setBorder(BorderFactory.createLineBorder(new Color(128, 128, 128)));
    infoPanel.setPreferredSize(new Dimension(2, 50));
    centerPanel.add(infoPanel, BorderLayout.PAGE_END);
    int fontHeight = infoPanel.getFont().getSize();
    // Replaces the provisional 2x50 size with a height of four font sizes, e.g. 48 pixels for a
    // 12-point font; the width is ignored because BorderLayout stretches PAGE_END components
    // across the panel.
    infoPanel.setPreferredSize(new Dimension(Integer.MAX_VALUE, fontHeight * 4));

    getContentPane().add(centerPanel, BorderLayout.CENTER);
    getContentPane().add(new StatusBar(), BorderLayout.PAGE_END);
    // Installs an empty menu bar that initMenu fills later.
    setJMenuBar(new JMenuBar());
  }

  @Override
  protected void processComponentEvent(ComponentEvent e) {
    // Showing the frame registers the selection and log listeners and hiding it calls
    // unregisterListeners; the super call keeps delivering the event to component listeners such
    // as the one added in addNotify.
    int id = e.getID();

    switch (id) {
      case ComponentEvent.COMPONENT_SHOWN:
        registerListeners();
        break;

      case ComponentEvent.COMPONENT_HIDDEN:
        unregisterListeners();
        break;
    }

    super.processComponentEvent(e);
  }

  private void registerListeners() {
    // The selected graph is read from the selector panel's own lookup; when the selection is
    // cleared the result is null and the current content stays.
    graphSelectionResult.addLookupListener(
        new LookupListener() {
          @Override
          public void resultChanged(LookupEvent le) {
            // We are notified of any change in the selection state.
            // Get the selected graph from the lookup.

            GraphDefinition gd = graphSelectionPanel.getLookup().lookup(GraphDefinition.class);
            if (gd != null) {
              // Create the graph on-the-fly and add it to the content panel.
              setContentPanel(GraphPanel.create(gd));
            }
          }
        });
    tableSelectionResult.addLookupListener(
        new LookupListener() {
          @Override
          public void resultChanged(LookupEvent le) {
            // We are notified of any change in the selection state.
            // Get the selected table definition from the lookup and
            // add a new instance of that definition to the content panel
            // after the content panel was cleared.

            TableDefinition td = tableSelectionPanel.getLookup().lookup(TableDefinition.class);
            if (td != null) {
              setContentPanel(TablePanel.create(td));
            }
          }
        });

    GCLogListener logListener = new GCLogListener();
    gcLogLookupResult.addLookupListener(logListener);
    // Called once directly so the title reflects a log already in the context before any change is
    // reported.
    logListener.resultChanged(null);
  }

  /** Called whenever the MainFrame is hidden. */
  private void unregisterListeners() {}

  /**
   * Null restores the open-file button and empties the content delegate of the lookup; revalidate
   * and repaint make the swapped child appear in a window that is already on screen.
   */
  public void setContentPanel(ContentPanel content) {
    contentPanel.removeAll();
    contentPanel.add(
        content == null ? this.openFileButtonPanel : content, java.awt.BorderLayout.CENTER);
    contentPanel.revalidate();
    contentPanel.repaint();
    proxyLookup.set(content == null ? Lookup.EMPTY : content.getLookup());
  }

  /** Synchronize divider positions between all provided containers. */
  private void synchronizeSplitPanels(final JSplitPane... panes) {
    // Copies a new divider location from the pane that moved to all others; setting it on another
    // pane fires that pane's event again, but the repeat carries the same value and a property
    // change with equal old and new values is not fired, so the echo stops there.
    PropertyChangeListener listener =
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent e) {
            Object source = e.getSource();
            int location = (Integer) e.getNewValue();
            for (JSplitPane pane : panes) {
              if (source != pane) {
                pane.setDividerLocation(location);
              }
            }
          }
        };

    // The first pane's location is the starting value for all, so callers must pass at least one
    // pane and put the leading one first.
    int location = panes[0].getDividerLocation();
    for (JSplitPane pane : panes) {
      pane.setDividerLocation(location);
    }

    for (JSplitPane pane : panes) {
      pane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, listener);
    }
  }

  /** Initialize the menu system. */
  private void initMenu() {
    // The platform menu shortcut modifier, e.g. Ctrl on most systems and Command on macOS.
    int MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

    JMenuBar menuBar = getJMenuBar();

    JMenu fileMenu = new JMenu("File");
    JMenuItem newWindowMenuItem = new JMenuItem("New Window");
    newWindowMenuItem.addActionListener(NewWindowAction.getAction());
    newWindowMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, MASK));
    fileMenu.add(newWindowMenuItem);

    fileMenu.add(new JPopupMenu.Separator());

    JMenuItem openFileMenuItem = new JMenuItem("Open File...");
    openFileMenuItem.setToolTipText("Open a Zing VM GC log file");
    openFileMenuItem.addActionListener(OpenFileAction.getAction(null));
    openFileMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, MASK));
    fileMenu.add(openFileMenuItem);

    JMenuItem quitMenuItem = new JMenuItem("Quit");
    quitMenuItem.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            System.exit(0);
          }
        });
    quitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, MASK));
    fileMenu.add(quitMenuItem);

    menuBar.add(fileMenu);

    // Index 3 follows New Window, the separator and Open File, so the recent-files entry lands
    // just above Quit.
    fileMenu.insert(new RecentFilesSelector(), 3);

    /*
     * Add a menu for setting user preferences.
     */
    JMenu viewMenu = new JMenu("View");
    viewMenu.add(new DisplayTimeUnitsSelector());
    JMenu graphsSelectorMenu = new JMenu("Graphs");
    graphsSelectorMenu.add(GraphsSelectorModel.allGraphs);
    graphsSelectorMenu.add(GraphsSelectorModel.favoriteGraphs);
    viewMenu.add(graphsSelectorMenu);
    menuBar.add(viewMenu);

    JMenu editMenu = new JMenu("Edit");
    editMenu.add(UndoSupport.getMenuPresenter(UndoSupport.UNDO));
    editMenu.add(UndoSupport.getMenuPresenter(UndoSupport.REDO));
    editMenu.add(new JPopupMenu.Separator());
    editMenu.add(SearchTextActions.getMenuPresenter(SearchTextActions.FIND));
    editMenu.add(SearchTextActions.getMenuPresenter(SearchTextActions.FIND_NEXT));
    editMenu.add(SearchTextActions.getMenuPresenter(SearchTextActions.FIND_PREV));
    editMenu.add(MarksActions.getMenuPresenter());
    menuBar.add(editMenu);

    JMenu helpMenu = new JMenu("Help");
    helpMenu.add(AboutAction.getMenuPresenter());
    menuBar.add(helpMenu);

    Collection<? extends MenuEntriesProvider> providers =
        GCLAContext.getLookup().lookupAll(MenuEntriesProvider.class);

    // Runs after the built-in menus exist, so an entry whose path names an existing menu such as
    // "Edit" is added to it rather than to a duplicate; the position is the index inside that
    // menu.
    for (MenuEntriesProvider mep : providers) {
      for (MenuEntriesProvider.MenuEntry e : mep.getEntries()) {
        JMenu menu = findOrCreateMenu(e.getPath());
        menu.insert(e.getMenuItem(), e.getPosition());
      }
    }
  }

  /**
   * Find the menu with the provided path. Menus that do not exist are created on the fly and
   * added to their parent.
   *
   * @param path The path to use, such as "File/Open" or "Edit/Undo"
   * @return The menu
   */
  private JMenu findOrCreateMenu(String path) {
    // Walks the path one segment at a time, e.g. "Tools/Extra" without a Tools menu creates Tools
    // on the menu bar and then Extra inside it; matching is by exact menu text and the first match
    // wins.
    Container container = getJMenuBar();

    for (String text : path.split("/")) {
      boolean found = false;

      // A JMenu keeps its items in its popup, so getMenuComponents is needed there, while the menu
      // bar's own children come from getComponents.
      for (Component component : (container instanceof JMenu)
          ? ((JMenu) container).getMenuComponents() : container.getComponents()) {
        if (component instanceof JMenu) {
          JMenu m = (JMenu) component;
          if (text.equals(m.getText())) {
            container = m;
            found = true;
            break;
          }
        }
      }

      if (!found) {
        JMenu m = new JMenu(text);
        container.add(m);
        container = m;
      }
    }

    // After the loop the container is the menu named by the last path segment.
    return (JMenu) container;
  }

  /** Bind global actions such as key-strokes. */
  private void bindActions() {
    // Bindings sit on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they fire wherever
    // the focus is inside the window.
    JComponent pane = getRootPane();

    ActionMap actionMap = pane.getActionMap();
    InputMap inputMap = pane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    ItemSelectionActions.registerActions(actionMap, inputMap);
    MarksActions.registerActions(actionMap, inputMap);

    // Delegates to the view GC log action, enabled only while an element is selected

    AbstractAction jumpToGCLogAction =
        new AbstractAction() {

          // Key bindings check isEnabled before dispatching, so Shift+Enter does nothing while no
          // element is selected.
          @Override
          public void actionPerformed(ActionEvent e) {
            ViewGCLogAction.getAction().actionPerformed(e);
          }

          @Override
          public boolean isEnabled() {
            return GCLAElementSelectionModel.getInstance().getSelectedElement() != null;
          }
        };

    pane.registerKeyboardAction(
        jumpToGCLogAction,
        "viewGCLog",
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    // A bare slash opens the find action from anywhere in the window.
    pane.registerKeyboardAction(
        SearchTextActions.FIND,
        "find",
        KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  /**
   * Parses four integers separated by "x", e.g. "100x50x800x600" gives a rectangle at 100,50 sized
   * 800 by 600; a wrong number of parts or a non-integer part yields null, and null input also
   * yields null.
   */
  private Rectangle decodeRectangle(String str) {
    if (str != null) {
      try {
        String[] split = str.split("x");
        if (split.length != 4) {
          return null;
        }
        return new Rectangle(
            Integer.parseInt(split[0]),
            Integer.parseInt(split[1]),
            Integer.parseInt(split[2]),
            Integer.parseInt(split[3]));
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  private String encodeRectangle(Rectangle rect) {
    return rect.x + "x" + rect.y + "x" + rect.width + "x" + rect.height;
  }

  /**
   * The time selection panel sits centered in the west area and the buttons panel on the trailing
   * side; the buttons panel is stored in a field because initToolbar fills it after the lookup
   * exists.
   */
  private Component createToolbar() {
    JPanel toolbar = new JPanel(new BorderLayout());
    JPanel helperPanel = new JPanel(new GridBagLayout());
    helperPanel.add(new TimeSelectionPanel(), new GridBagConstraints());
    buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

    toolbar.setBorder(BorderFactory.createEmptyBorder(4, 1, 4, 1));
    toolbar.add(helperPanel, BorderLayout.WEST);
    toolbar.add(buttons, BorderLayout.LINE_END);
    return toolbar;
  }

  private void initToolbar() {
    // Fixed 10x10 fillers separate the groups of toolbar buttons.
    Dimension d = new Dimension(10, 10);

    buttons.add(ViewGCLogSummaryAction.getToolbarPresenter(lookup));
    buttons.add(ViewGCLogAction.getToolbarPresenter(lookup));
    buttons.add(ItemSelectionActions.getToolbarPresenter(ItemSelectionActions.PREVIOUS));
    buttons.add(ItemSelectionActions.getToolbarPresenter(ItemSelectionActions.NEXT));
    buttons.add(new PlotSeriesSelector());
    buttons.add(new Box.Filler(d, d, d));
    buttons.add(MarksActions.getToolbarPresenter());
    buttons.add(new VisibleMarklinesSelector());
    buttons.add(new Box.Filler(d, d, d));
    buttons.add(SnapshotAction.getToolbarPresenter(lookup));

    // Toolbar controls do not take focus, so clicking them leaves the keyboard focus where it was.
    for (Component c : buttons.getComponents()) {
      c.setFocusable(false);
    }
  }

  /**
   * ProxyLookup's setLookups is protected; this subclass lets the frame replace the content
   * delegate.
   */
  private static class ProxyLookupImpl extends ProxyLookup {
    private void set(Lookup... lookups) {
      setLookups(lookups);
    }
  }

  private class GCLogListener implements LookupListener {

    @Override
    public void resultChanged(LookupEvent le) {
      String title;

      // Builds the title from the log name plus sequence numbers when the JVM arguments show log
      // rotation, e.g. a log named "gc.log" spread over files 0 and 1 gives "gc.log [Sequences: 0,
      // 1]".
      GCLog gcLog = GCLAContext.lookup(GCLog.class);

      if (gcLog == null) {
        title = "GC Log Analyzer";
      } else {
        StringBuilder sb = new StringBuilder(gcLog.getName());

        // Append the GC log file sequence numbers when log file rotation is in use.
        String args = gcLog.getHeader().jvm_arguments;
        if ((args != null)
            && (args.contains("-XX:+UseGCLogFileRotation")
                || args.matches(".*-Xlog:[^ ]*:file.*"))) {
          sb.append(gcLog.getGCLogFiles().size() > 1 ? " [Sequences: " : " [Sequence: ");
          for (GCLogFilesSupport.GCLogFile f : gcLog.getGCLogFiles()) {
            sb.append(f.getSequenceNumber()).append(", ");
          }
          // Removes the trailing ", " left after the last sequence number.
          sb.setLength(sb.length() - 2);
          sb.append("]");
        }

        title = sb.toString();
      }

      setTitle(title);
    }
  }

  /** Implements support for drag&drop from an external file manager to the UI. */
  private class DropTargetHandler extends DropTargetAdapter {

    /**
     * Gray matches the border that initComponents gives the content panel; green marks a drag in
     * progress.
     */
    private final Color borderColor = Color.gray;
    private final Color dragOverBorderColor = Color.green;

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
      Border border = BorderFactory.createLineBorder(dragOverBorderColor);
      contentPanel.setBorder(border);
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
      contentPanel.setBorder(BorderFactory.createLineBorder(borderColor));
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
      // The drop is accepted as a copy up front, and the finally block reports success only if a
      // URI was found.
      dtde.acceptDrop(DnDConstants.ACTION_COPY);

      Transferable transferable = dtde.getTransferable();
      URI uri = null;

      try {
        // Text is tried first: a trimmed string naming an existing file becomes a file URI,
        // otherwise it is parsed as a URI, and a read or parse failure leaves the URI null so the
        // file-list flavor is tried next.
        if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
          try {
            Object obj = transferable.getTransferData(DataFlavor.stringFlavor);
            if (obj instanceof String) {
              String str = ((String) obj).trim();
              File f = new File(str);
              if (f.exists()) {
                uri = f.toURI(); // str is a local file name
              } else {
                uri = new URI(str); // str is supposed to be a (http-) URI
              }
            }
          } catch (UnsupportedFlavorException | IOException | URISyntaxException e) {
          }
        }
        // Only the first dropped file is used, and only if it is a regular file, so a dropped
        // directory opens nothing.
        if (uri == null && transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
          try {
            Object obj = transferable.getTransferData(DataFlavor.javaFileListFlavor);
            if (obj instanceof List) {
              @SuppressWarnings("unchecked")
              List<File> flist = (List<File>) obj;
              if (!flist.isEmpty()) {
                Object fobj = flist.get(0);
                if (fobj instanceof File) {
                  File file = (File) fobj;
                  if (file.isFile()) {
                    uri = file.toURI();
                  }
                }
              }
            }
          } catch (UnsupportedFlavorException | IOException e) {
          }
        }

        if (uri != null) {
          // Open the file later on the EDT, after the drop has been completed.
          final OpenFileAction action = OpenFileAction.getAction(uri);
          // Deferring the open lets the drop finish and the border reset before the open action
          // runs.
          SwingUtilities.invokeLater(
              new Runnable() {
                @Override
                public void run() {
                  action.actionPerformed(null);
                }
              });
        }
      } finally {
        dtde.dropComplete(uri != null);
        contentPanel.setBorder(BorderFactory.createLineBorder(borderColor));
      }
    }
  }

  private static final class OpenFileButton extends JButton {

    /**
     * The enlarged hover icon is held weakly and rebuilt on the next hover if it has been
     * collected.
     */
    private WeakReference<ImageIcon> scaledOpenButtonIcon = new WeakReference<>(null);

    public OpenFileButton() {
      super();
      setIcon(new javax.swing.ImageIcon(getClass().getResource("/gcla/resources/dnd.png")));
      setBorder(null);
      setContentAreaFilled(false);

      addMouseListener(
          new MouseAdapter() {

            @Override
            public void mouseExited(MouseEvent evt) {
              // Leaving the button reloads the original icon, which mouseEntered then reads as the
              // base for scaling.
              setIcon(new javax.swing.ImageIcon(getClass().getResource("/gcla/resources/dnd.png")));
            }

            @Override
            public void mouseEntered(MouseEvent evt) {
              ImageIcon scaled = scaledOpenButtonIcon.get();

              if (scaled == null) {
                // The current icon is rendered into an ARGB image so it can be scaled; at this
                // point it is the original icon from the constructor or from mouseExited.
                ImageIcon icon = (ImageIcon) getIcon();
                BufferedImage img =
                    new BufferedImage(
                        icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = img.createGraphics();
                icon.paintIcon(null, g2, 0, 0);
                g2.dispose();

                // Bilinear scaling by 1.05; filtering with a null destination creates an image of
                // the scaled size, e.g. 200x100 becomes 210x105.
                AffineTransformOp scaleOp =
                    new AffineTransformOp(
                        AffineTransform.getScaleInstance(1.05, 1.05), AffineTransformOp.TYPE_BILINEAR);
                scaled = new ImageIcon(scaleOp.filter(img, null));

                scaledOpenButtonIcon = new WeakReference<>(scaled);
              }

              setIcon(scaled);
            }
          });

      // Clicking runs the same action as the Open File menu item, which is also built with a null
      // argument.
      addActionListener(OpenFileAction.getAction(null));
      putClientProperty("autoscale", Boolean.TRUE);
    }
  }
}
