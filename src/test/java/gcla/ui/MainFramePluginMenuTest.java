/*
 * Builds a plugin jar in the config dir's plugins folder, starts Main, and then checks the window
 * on the EDT. The jar holds the class file of the nested TestPlugin and two service files that
 * name it. The checks are that exactly one plugin is found, reporting TestPlugin's version, and
 * that the last menu of the bar is Tools with a single Reports submenu holding First and Second.
 * The jar is deleted in a finally block, so a failed run leaves no plugin behind for later starts.
 */
package gcla.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gcla.Main;
import gcla.actions.spi.MenuEntriesProvider;
import gcla.api.GCLAConfig;
import gcla.plugin.api.Plugins;
import gcla.plugin.spi.GCLAPlugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * A plugin jar in the config dir's plugins/ folder when the program starts: it is listed among
 * the plugins, and its two entries under one two-level path land in one submenu of the window's
 * menu bar. This class runs in a JVM of its own (a surefire fork per class).
 */
class MainFramePluginMenuTest {

    /** The tiny plugin packed into the jar. */
    public static final class TestPlugin implements GCLAPlugin, MenuEntriesProvider {
        /**
         * Both entries carry the same path, "Tools/Reports", and differ only in their second
         * argument and their item, so they must share one submenu.
         */
        private static final List<MenuEntry> ENTRIES = Arrays.asList(
                new SimpleMenuEntry("Tools/Reports", 0, new JMenuItem("First")),
                new SimpleMenuEntry("Tools/Reports", 1, new JMenuItem("Second")));

        @Override public void initialize() {}
        @Override public String getVersion() { return "9.8.7"; }
        @Override public Collection<MenuEntry> getEntries() { return ENTRIES; }
    }

    @Test
    void pluginJarIsListedAndItsEntriesShareOneSubmenu() throws Exception {
        Path jar = GCLAConfig.getConfigDir().resolve("plugins/test-plugin.jar");
        Files.createDirectories(jar.getParent());
        String name = TestPlugin.class.getName();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The entry name turns the binary name's dots into slashes, for example
            // gcla/ui/MainFramePluginMenuTest$TestPlugin.class. The bytes are read from the test
            // classpath, relative to the class's package.
            put(out, name.replace('.', '/') + ".class",
                    TestPlugin.class.getResourceAsStream("MainFramePluginMenuTest$TestPlugin.class").readAllBytes());
            // Each service file holds the fully qualified class name, the format ServiceLoader
            // reads. There is one file per interface because TestPlugin implements both.
            put(out, "META-INF/services/gcla.plugin.spi.GCLAPlugin", name.getBytes(StandardCharsets.UTF_8));
            put(out, "META-INF/services/gcla.actions.spi.MenuEntriesProvider", name.getBytes(StandardCharsets.UTF_8));
        }
        try {
            // Main starts only after the jar is closed, so the jar is complete when the program
            // looks in its plugins folder.
            Main.main(new String[0]);
            // An assertion that fails on the EDT comes back from invokeAndWait as an
            // InvocationTargetException, so the test still fails.
            SwingUtilities.invokeAndWait(() -> {
                assertEquals(List.of("9.8.7"), Plugins.getLookup().lookupAll(GCLAPlugin.class).stream()
                        .map(GCLAPlugin::getVersion).collect(Collectors.toList()));
                JMenuBar bar = MainFrame.get().getJMenuBar();
                JMenu tools = bar.getMenu(bar.getMenuCount() - 1);
                assertEquals("Tools", tools.getText());
                // A single component under Tools shows that the two entries were merged into one
                // submenu rather than given one each.
                assertEquals(1, tools.getMenuComponentCount());
                JMenu reports = (JMenu) tools.getMenuComponent(0);
                assertEquals("Reports", reports.getText());
                assertEquals(List.of("First", "Second"), Arrays.stream(reports.getMenuComponents())
                        .map(c -> ((JMenuItem) c).getText()).collect(Collectors.toList()));
            });
        } finally {
            Files.delete(jar);
        }
    }

    private static void put(JarOutputStream out, String entry, byte[] bytes) throws Exception {
        out.putNextEntry(new JarEntry(entry));
        out.write(bytes);
        out.closeEntry();
    }
}
