/*
 * Entry point that sets up the environment, parses the command line and then runs in one of two
 * ways. If a dump directory is given, it runs headless: it gets the log (downloading it when the
 * URI is remote), optionally gathers a rotated series, parses it, writes the HTML, PNG and JSON
 * output, and exits. Otherwise it starts the Swing UI on the event dispatch thread. The static
 * args field is set once in main and read by every later step, so parsing must come first.
 * NewWindowActionAccessor is a one-time hook through which those arguments reach NewWindowAction.
 */
package gcla;

import gcla.actions.NewWindowAction;
import gcla.actions.OpenFileAction;
import gcla.api.GCLAConfig;
import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.api.PlotDataProvider;
import gcla.plugin.api.Plugins;
import gcla.ui.MainFrame;
import gcla.util.GCLogFilesSupport;
import gcla.util.MacOSUtils;
import gcla.util.Version;
import gcla.util.jfreechart.JFreeChartSupport;

import gclog.parser.api.ParserException;
import gclog.util.ArgumentException;
import gclog.util.Utilities;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ContainerEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.openide.util.lookup.Lookups;
import org.threeten.bp.zone.ZoneRules;
import org.threeten.bp.zone.ZoneRulesProvider;

/**
 * GC log analyzer main class.
 *
 */
public final class Main {

    /**
     * Set to "true" only when the running Java has a javafx.properties file and no value was given
     * on the command line.
     */
    private static final String allowRestrictedHeadersPropertyName = "sun.net.http.allowRestrictedHeaders";

    public static void main(final String[] arguments) {

        // Runs before parsing so that the English default locale and the extra zone ids are in
        // place for everything after it.
        setupEnv();

        args = new Arguments(arguments, Version.JARFILE_NAME, "/gcla/resources/usage.txt");
        try {
            args.parse();
            if (args.help) {
                args.printUsage();
                System.exit(0);
            }
        } catch (ArgumentException ex) {
            // The help flag may already be set when parsing fails later, so help wins over the
            // error and still exits with status 0.
            if (args.help) {
                args.printUsage();
                System.exit(0);
            } else {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, ex.getMessage());
                System.out.println();
                args.printUsage();
                System.exit(1);
            }
        }

        try {
            // An IllegalArgumentException from here, such as the one for a missing log in batch
            // mode or a malformed URI, is printed as a one-line message rather than a stack trace,
            // and the run ends with status 1.
            startGCLA();
        } catch (ParserException | IOException | IllegalArgumentException ex) {
            System.out.println("Error: " + ex.getMessage());
            System.exit(1);
        }

    }

    private static void startGCLA() throws IOException, ParserException {

        // Configuration is initialised before either mode so both see it.
        GCLAConfig.init();

        if (nonUIMode()) {
            // Headless mode is set before any AWT classes are touched by the dumpers.
            System.setProperty("java.awt.headless", "true");
            if (args.uri == null) {
                throw new IllegalArgumentException("No GC Log specified");
            }
            Path path;
            URI uri = toURI(args.uri);
            // Only non-file schemes are downloaded to a temporary file; a plain path or a file:
            // URI is read in place.
            if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
                System.out.println("Downloading " + uri + "...");
                path = Utilities.downloadGCLogFile(uri, Utilities.createTempFileForURI(uri), null);
                // A null result from the download is reported as an invalid log file.
                if (path == null) {
                    throw new IOException(args.uri + " is not a valid GPGC log file.");
                } else {
                    File file = path.toFile();
                    if (file.exists()) {
                        // Deletion hooks run in reverse order of registration, so the file is
                        // removed before its parent directory, which can then be deleted once it
                        // is empty.
                        file.getParentFile().deleteOnExit();
                        file.deleteOnExit();
                    }
                }
            } else {
                path = Paths.get(uri);
            }

            List<GCLogFilesSupport.GCLogFile> logFiles;

            // With "no" only the named file is used. Otherwise the series next to it is gathered
            // and the user is asked only when more than one file is found and the value is null or
            // "ask" (any case). Any other value, e.g. "yes", keeps the whole series without
            // asking.
            if ("no".equals(args.processMachedSequences)) {
                logFiles = Arrays.asList(GCLogFilesSupport.GCLogFile.get(path));
            } else {
                logFiles = GCLogFilesSupport.findGCLogFiles(path);
                if (logFiles.size() > 1 && (args.processMachedSequences == null || args.processMachedSequences.toLowerCase().equals("ask"))) {
                    // The console is null when input or output is redirected; the whole found
                    // series is then kept without a prompt.
                    Console console = System.console();
                    if (console != null && logFiles.size() > 1) {
                        PrintWriter cw = console.writer();
                        boolean done = false;
                        cw.println("File " + path.getFileName() + " is one from a series of rotated gc log files for the same VM run.\n");
                        cw.print("Do you want to open all " + logFiles.size() + " logs found next to this one? ");
                        cw.flush();
                        while (!done) {
                            cw.print("[Y/n] ");
                            cw.flush();
                            String answer = console.readLine();
                            // End of input at the prompt exits with status 0 without parsing
                            // anything.
                            if (answer == null) {
                                cw.println();
                                System.exit(0);
                            } else {
                                answer = answer.toUpperCase();
                                // The answer is upper-cased, so "y", "Y" or just Enter keep all
                                // files and "n" keeps only this one; anything else repeats the
                                // prompt.
                                if (answer.isEmpty() || "Y".equals(answer)) {
                                    done = true;
                                } else if ("N".equals(answer)) {
                                    done = true;
                                    logFiles = Arrays.asList(GCLogFilesSupport.GCLogFile.get(path));
                                }
                            }
                        }
                    }
                }
            }

            GCLog gcLog = parseGCLogFiles(logFiles);

            // The display model starts from the log's own settings; units and time zone are
            // overridden only when given on the command line.
            DisplayTimeModel dtm = new DisplayTimeModel(gcLog);
            if (args.timeUnits != null) {
                dtm.setUnits(args.timeUnits);
            }
            if (args.timeZone != null) {
                dtm.setTZone(args.timeZone);
            }

            // Both objects are published through the lookup so that code reached by the dumpers
            // can find them.
            GCLAContext.init(Lookups.fixed(gcLog, dtm), false);

            PlotDataProvider plotDataProvider = new PlotDataProvider(gcLog);
            if (args.htmlDumpDir != null) {
                HTMLDumper.dump(gcLog, plotDataProvider, path.getFileName().toString(), args.htmlDumpDir);
                // PNG files go into a "png-files" subdirectory of the HTML dump directory, at the
                // requested width and height.
                PNGDumper.dump(plotDataProvider, args.htmlDumpDir + File.separator + "png-files", args.width, args.height);
            }
            if (args.dumpRawDataDir != null) {
                // Raw graph data is written to a "graphs" subdirectory of its own directory,
                // independent of the HTML dump.
                JSONDumper.dump(plotDataProvider, args.dumpRawDataDir + File.separator + "graphs");
            }
            // Batch mode always ends the JVM here with status 0 once the dumps return.
            System.exit(0);
        } else {
            startGCLAUI();
        }
    }

    /**
     * Text without "://" is treated as a local path and made canonical, so "logs/gc.log" becomes
     * an absolute file: URI with relative parts and links resolved. If canonicalisation fails, the
     * plain absolute form is used. Text with "://" is parsed as is, and URI.create throws
     * IllegalArgumentException when it is malformed.
     */
    private static URI toURI(String arg) {
        URI uri;
        if (!arg.contains("://")) {
            File file = new File(arg);
            try {
                uri = file.getCanonicalFile().toURI();
            } catch (IOException ex) {
                uri = file.toURI();
            }
        } else {
            uri = URI.create(arg);
        }
        return uri;
    }

    private static GCLog parseGCLogFiles(final List<GCLogFilesSupport.GCLogFile> gcLogFiles) throws IOException, ParserException {
        // The message shows the argument as given, even when several rotated files are parsed
        // together.
        System.out.print("Parsing " + args.uri + " ... ");
        System.out.flush();
        GCLog gcLog = GCLog.loadFrom(gcLogFiles, null);
        System.out.println("done");
        return gcLog;
    }

    private static boolean nonUIMode() {
        // True when either dump directory is given.
        return args.htmlDumpDir != null || (args.dumpRawDataDir != null);
    }

    private static Arguments args;

    /**
     * All UI setup is deferred to the event dispatch thread. The font listener is registered
     * before MainFrame is created so that every component added later, including the frame's own,
     * is adjusted. The command-line file is opened only after the frame is visible.
     */
    private static void startGCLAUI() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Nimbus is used when installed; a failure to set it is only logged, and the
                // default look and feel stays.
                for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                    if ("Nimbus".equals(info.getName())) {
                        try {
                            UIManager.setLookAndFeel(info.getClassName());
                        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
                            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        break;
                    }
                }

                Toolkit toolkit = Toolkit.getDefaultToolkit();
                Dimension dim = toolkit.getScreenSize();
                boolean do_scale;
                // An explicit hidpi property wins, and only the value "true" turns scaling on;
                // without the property, scaling is on only on Linux.
                if (System.getProperty("hidpi") != null) {
                    do_scale = Boolean.getBoolean("hidpi");
                } else {
                    do_scale = gcla.util.Utilities.isLinux();
                }
                // The larger of the two ratios to 1920x1080 is used, e.g. 3840x2160 gives 2.0, and
                // 1366x768 gives about 0.71, which shrinks fonts.
                float scale = do_scale ? Math.max(dim.width / 1920f, dim.height / 1080f) : 1.0f;

                Integer fontSize = args.fontSize;
                // The base size is 12 points unless a font size argument is given; only container
                // events are delivered to the listener.
                toolkit.addAWTEventListener(new FontSizeAdjuster(
                        fontSize == null ? 12f : fontSize, scale),
                        AWTEvent.CONTAINER_EVENT_MASK);

                MacOSUtils.setApplicationDockIcon(new ImageIcon(Main.class.getResource("/gcla/resources/azlogo_128x128_macos.png")).getImage());

                ToolTipManager ttm = ToolTipManager.sharedInstance();
                // Tooltips stay up for 40 seconds, shown as 40000 ms, and appear with no delay.
                ttm.setDismissDelay((int) (TimeUnit.MILLISECONDS.convert(40, TimeUnit.SECONDS)));
                ttm.setReshowDelay(0);
                ttm.setInitialDelay(0);
                // The arguments must be handed over before the frame exists; getInstance throws
                // IllegalStateException if NewWindowAction never registers an accessor.
                NewWindowActionAccessor.getInstance().setAgruments(args);
                MainFrame mainFrame = MainFrame.get();

                Plugins.initialize();

                mainFrame.setVisible(true);

                if (args.uri != null) {
                    // The file is opened through the same action as the UI, with a null event; the
                    // rotated-series prompt of batch mode is not used here.
                    OpenFileAction.getAction(toURI(args.uri)).actionPerformed(null);
                }
            }
        });
    }

    private static void setAllowRestrictedHeadersForFX() {
        Path libPath = Paths.get(System.getProperty("java.home"), "lib", "javafx.properties");
        if (Files.exists(libPath)) {
            String val = System.getProperty(allowRestrictedHeadersPropertyName);
            if (val == null) {
                System.setProperty(allowRestrictedHeadersPropertyName, "true");
            }
        }
    }

    private static void setupEnv() {
        // An English locale keeps number and date text stable regardless of the host locale.
        Locale.setDefault(Locale.ENGLISH);

        setAllowRestrictedHeadersForFX();

        // Maps obsolete zone ids to their current equivalents
        Map<String, String> zoneIDs = new HashMap<>();
        zoneIDs.put("US/Pacific-New", "US/Pacific");
        // The provider answers only for the obsolete ids in the map and delegates to the rules and
        // versions of the current id; unknown ids yield null.
        ZoneRulesProvider zoneRulesProvider = new ZoneRulesProvider() {
            @Override
            protected Set<String> provideZoneIds() {
                return zoneIDs.keySet();
            }

            @Override
            protected ZoneRules provideRules(String regionId, boolean forCaching) {
                String id = zoneIDs.get(regionId);
                return id == null ? null : ZoneRulesProvider.getRules(id, forCaching);
            }

            @Override
            protected NavigableMap<String, ZoneRules> provideVersions(String zoneId) {
                String id = zoneIDs.get(zoneId);
                return id == null ? null : ZoneRulesProvider.getVersions(id);
            }
        };
        // Registration happens once per JVM, before any zone lookups by the rest of the program.
        ZoneRulesProvider.registerProvider(zoneRulesProvider);
    }

    /**
     * Listens for components being added anywhere and sets each one's font, and its children's
     * fonts, to fontSize times scale. Components whose client property "autoscale" is Boolean.TRUE
     * also get their preferred size and icon scaled.
     */
    private static class FontSizeAdjuster implements AWTEventListener {

        private final float fontSize;
        private final float scale;
        private final boolean scaleButtons;
        private static final String PREFERRED_SIZE = "preferredSize";

        private FontSizeAdjuster(float fontSize, float scale) {
            this.fontSize = fontSize;
            this.scale = scale;
            // Size and icon scaling are skipped when scale is within 0.01 of 1, e.g. at 1.005.
            this.scaleButtons = Math.abs(scale - 1.0f) > 0.01;
        }

        @Override
        @SuppressWarnings("element-type-mismatch")
        public void eventDispatched(AWTEvent event) {
            if (event instanceof ContainerEvent) {
                ContainerEvent containerEvent = (ContainerEvent) event;
                // Only additions matter; the added child's subtree is handled by the recursion in
                // adjustFontSize.
                if (containerEvent.getID() == ContainerEvent.COMPONENT_ADDED) {
                    adjustFontSize(containerEvent.getChild());
                    if (this.scaleButtons) {
                        adjustButtons(containerEvent.getChild());
                    }
                }
            }
        }

        private void adjustFontSize(Component c) {
            // When the chart support reports that it handled the component, neither it nor its
            // children are changed here.
            if (!JFreeChartSupport.adjustFontSize(c, fontSize)) {
                final Font orig = c.getFont();
                if (orig != null) {
                    try {
                        // deriveFont with a float sets the point size, e.g. 12 times 2.0 gives 24.
                        // Any Throwable is swallowed so one failing component does not break event
                        // dispatch.
                        c.setFont(orig.deriveFont(fontSize * this.scale));
                    } catch (Throwable ignored) {
                    }
                }

                if (c instanceof Container) {
                    for (Component comp : ((Container) c).getComponents()) {
                        adjustFontSize(comp);
                    }
                }
            }
        }

        @SuppressWarnings({"ClassIndependentOfToString", "CallToThreadDumpStack"})
        private void adjustButtons(Component comp) {
            if (!(comp instanceof JComponent)) {
                return;
            }

            final JComponent jcomp = (JComponent) comp;
            if (!Boolean.TRUE.equals(jcomp.getClientProperty("autoscale"))) {
                return;
            }
            // The listener removes itself while calling setPreferredSize so that its own change
            // does not fire it again and scale endlessly. Every later preferred size change is
            // scaled once from the new value.
            PropertyChangeListener sizeChangeListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    Dimension ps = jcomp.getPreferredSize();
                    // The compound assignment truncates to int, e.g. a height of 25 at 1.5 becomes
                    // 37.
                    ps.height *= scale;
                    ps.width *= scale;
                    jcomp.removePropertyChangeListener(PREFERRED_SIZE, this);
                    jcomp.setPreferredSize(ps);
                    jcomp.addPropertyChangeListener(PREFERRED_SIZE, this);

                }
            };
            jcomp.addPropertyChangeListener(PREFERRED_SIZE, sizeChangeListener);
            // Called once with a null event to scale the current size at once; the event is never
            // read.
            sizeChangeListener.propertyChange(null);

            // Only buttons and labels get their icons scaled; other autoscale components get only
            // the size change.
            IconChangeListener iconChangeListener = null;
            if (jcomp instanceof AbstractButton) {
                iconChangeListener = new IconChangeListener(jcomp) {
                    @Override
                    protected void scaleComponentIcon() {
                        ((AbstractButton) jcomp).setIcon(
                                scaleIcon(((AbstractButton) jcomp).getIcon()));
                    }
                };

            } else if (jcomp instanceof JLabel) {
                iconChangeListener = new IconChangeListener(jcomp) {
                    @Override
                    protected void scaleComponentIcon() {
                        ((JLabel) jcomp).setIcon(
                                scaleIcon(((JLabel) jcomp).getIcon()));
                    }
                };
            }
            if (iconChangeListener != null) {
                jcomp.addPropertyChangeListener("icon", iconChangeListener);
                iconChangeListener.propertyChange(null);
            }
        }

        /**
         * Scales a component's icon whenever it changes, detaching itself during the change with
         * the same guard as the size listener.
         */
        private abstract class IconChangeListener implements PropertyChangeListener {

            private final JComponent comp;

            protected IconChangeListener(JComponent comp) {
                this.comp = comp;
            }

            @Override
            public final void propertyChange(PropertyChangeEvent evt) {
                comp.removePropertyChangeListener("icon", this);
                scaleComponentIcon();
                comp.addPropertyChangeListener("icon", this);
            }

            protected abstract void scaleComponentIcon();

            /**
             * Only ImageIcon instances are scaled, e.g. 16x16 at scale 1.5 becomes 24x24; any
             * other value is returned as it is.
             */
            protected Icon scaleIcon(Icon icon) {
                return icon instanceof ImageIcon
                        ? new ImageIcon(((ImageIcon) icon).getImage().getScaledInstance(
                                (int) (icon.getIconWidth() * FontSizeAdjuster.this.scale),
                                (int) (icon.getIconHeight() * FontSizeAdjuster.this.scale),
                                Image.SCALE_SMOOTH))
                        : icon;

            }
        }

    }

    /**
     * Single-slot registry through which Main passes the parsed arguments to NewWindowAction.
     */
    public static abstract class NewWindowActionAccessor {

        /**
         * Volatile so that a value set on one thread is seen by the event dispatch thread that
         * reads it.
         */
        private static volatile NewWindowActionAccessor INSTANCE;

        private static NewWindowActionAccessor getInstance() {
            if (INSTANCE == null) {
                try {
                    // Loading and initialising NewWindowAction gives its static code the chance to
                    // call setInstance; a failed load is ignored because the null check below
                    // reports it.
                    Class.forName(NewWindowAction.class.getName());
                } catch (ClassNotFoundException ex) {
                }
                if (INSTANCE == null) {
                    throw new IllegalStateException("Accessor not set");
                }
            }
            return INSTANCE;
        }

        public static void setInstance(NewWindowActionAccessor instance) {
            // Null and a second registration are both rejected, so the slot is filled exactly
            // once.
            if (instance == null) {
                throw new IllegalArgumentException();
            }
            if (INSTANCE != null) {
                throw new IllegalStateException("Accessor already set");
            }
            INSTANCE = instance;

        }

        protected abstract void setAgruments(Arguments args);
    }

}
