/*
 * Renders every graph of a PlotDataProvider to a PNG file in one directory. The static dump
 * prepares the directory, then a new instance submits one task per graph to a pool of ten threads,
 * waits for all of them and shuts the pool down. Graphs without data are skipped, and progress is
 * shown as one dot per graph.
 */
package gcla;

import gcla.graphs.GraphDefinition;
import gcla.model.api.PlotDataProvider;
import gcla.util.jfreechart.GCLAChart;
import gcla.util.jfreechart.JFreeChartSupport;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.encoders.EncoderUtil;

public class PNGDumper {

    /**
     * Each static dump call makes a new instance, so the pool serves one run and is shut down at
     * its end.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(10);
    private final PlotDataProvider plotDataProvider;

    private PNGDumper(PlotDataProvider plotDataProvider) {
        this.plotDataProvider = plotDataProvider;
    }

    static void dump(PlotDataProvider plotDataProvider, String dir_str, int width, int height) throws IOException {
        File dir = new File(dir_str);
        if (!dir.exists()) {
            // An existing directory is reused; only a failed creation raises IOException.
            if (!dir.mkdirs()) {
                throw new IOException("Unable to create " + dir_str);
            }
        }
        new PNGDumper(plotDataProvider).dump(dir, width, height);
    }

    private void dump(final File dir, final int width, final int height) throws IOException {
        final int count = plotDataProvider.getGraphsCount();
        System.out.print("Writing PNG files to: " + (dir) + " ");
        System.out.flush();
        List<Future> tasks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            final int idx = i;
            tasks.add(pool.submit(new Runnable() {

                @Override
                public void run() {
                    try {
                        // A dot is printed for every graph, including those later skipped for
                        // having no data.
                        System.out.print(".");
                        System.out.flush();
                        GraphDefinition gd = plotDataProvider.getGraphDefinition(idx);
                        if(!gd.hasData()) {
                            return;
                        }
                        String fileName = gd.getDefaultSaveAsFileName() + ".png";
                        GCLAChart chart = JFreeChartSupport.createXYGraph(gd, false, true);
                        // The chart is drawn at 1024x768 and scaled to the requested image size,
                        // e.g. a 2048x1536 image shows the same layout at twice the size.
                        BufferedImage bufferedImage = chart.getChart().createBufferedImage(width, height, 1024, 768, new ChartRenderingInfo());
                        try (OutputStream out = new BufferedOutputStream(
                                new FileOutputStream(new File(dir, fileName)))) {
                            EncoderUtil.writeBufferedImage(bufferedImage, "png", out);
                        }
                    } catch (IOException ex) {
                        // An IOException fails only this graph; other graphs are still written.
                        Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }));
        }
        for (Future task : tasks) {
            try {
                // Waits for the tasks in submission order; any other exception from a task shows
                // up here as an ExecutionException and is only logged.
                task.get();
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        System.out.println(" done");
        pool.shutdown();

    }

}
