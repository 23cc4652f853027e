/*
 * Checks the status bar's memory indicator, its last child: after a click its text should contain
 * a percent sign and the JVM's summed collection count should have grown. The click runs on the
 * event dispatch thread. The test then polls from its own thread, because the text and the
 * collection can arrive later.
 */
package gcla.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The status bar ends with the memory indicator, which shows the heap use and runs a GC on a click.
 */
class StatusBarTest {

    @Test
    void memoryIndicatorShowsHeapUseAndClickRunsGC() throws Exception {
        StatusBar bar = new StatusBar();
        // The cast relies on the indicator being the bar's last component.
        MemoryUsageIndicator indicator = (MemoryUsageIndicator) bar.getComponent(bar.getComponentCount() - 1);
        JFrame frame = new JFrame();
        // The count is taken before the click, so any later rise counts as the clicked GC.
        long gcs = gcCount();
        SwingUtilities.invokeAndWait(() -> {
            frame.add(bar);
            frame.pack();
            indicator.doClick();
        });
        // Up to 50 polls at 100 ms, about five seconds, stopping once both conditions hold;
        // String.valueOf keeps a null text from throwing.
        for (int i = 0; i < 50 && (!String.valueOf(indicator.getText()).contains("%") || gcCount() == gcs); i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(frame::dispose);
        assertTrue(String.valueOf(indicator.getText()).contains("%"), indicator.getText());
        assertTrue(gcCount() > gcs);
    }

    /**
     * Sums the counts over every collector bean, since which collectors exist depends on the JVM's
     * settings.
     */
    private static long gcCount() {
        return ManagementFactory.getGarbageCollectorMXBeans().stream()
                .mapToLong(GarbageCollectorMXBean::getCollectionCount).sum();
    }
}
