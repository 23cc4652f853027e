/*
 * Groups rotated GC log files from one VM run and treats them as one ordered input. Each file's
 * first lines are scanned for a sequence number and a VM start time. Files in the same directory
 * whose names share the base name and whose start time matches the given file's are collected and
 * sorted by sequence. The result can then be read as one stream, sized or named together.
 */
package gcla.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GCLogFilesSupport {

    private GCLogFilesSupport() {
    }

    public static final class GCLogLocationInfo {

        private final GCLogFile file;
        private final int lineInFile;

        GCLogLocationInfo(GCLogFile file, int lineInFile) {
            this.file = file;
            this.lineInFile = lineInFile;
        }

        public GCLogFile getGCLogFile() {
            return file;
        }

        public int getLineInFile() {
            return lineInFile;
        }

    }

    public static final class GCLogFile {

        /**
         * Header markers; the value is the text between the first ':' after the marker and the
         * last ']' on the line.
         */
        private static final String seqenceMark = "[GCHH : sequence no.";
        private static final String vmStartTimeMark = "[GCHH : start time ms";
        private final Path path;
        private final long vmStartTime;
        private final int sequenceNumber;

        private GCLogFile(Path path, long vmStartTime, int sequence) {
            this.path = path;
            this.vmStartTime = vmStartTime;
            this.sequenceNumber = sequence;
        }

        public Path getPath() {
            return path;
        }

        public int getSequenceNumber() {
            return sequenceNumber;
        }

        /**
         * Scans at most the first 50 lines, keeping the first hit for each marker, and returns
         * once a sequence of at least 0 and a start time above 0 are both found; otherwise,
         * including on IOException or a marker whose value cannot be read, the file gets start
         * time 0 and sequence 0.
         */
        public static GCLogFile get(Path file) {
            try (BufferedReader br = Files.newBufferedReader(file, Charset.defaultCharset())) {
                int maxLines = 50;
                int sequence = -1;
                long vmStartTime = -1;
                String s;
                while (maxLines-- > 0 && ((s = br.readLine()) != null)) {
                    if (sequence < 0) {
                        sequence = (int) extract(s, seqenceMark);
                    }
                    if (vmStartTime < 0) {
                        vmStartTime = extract(s, vmStartTimeMark);
                    }
                    if (sequence >= 0 && vmStartTime > 0) {
                        return new GCLogFile(file, vmStartTime, sequence);
                    }
                }
            } catch (IOException | NumberFormatException | StringIndexOutOfBoundsException ex) {
                // ignore
            }
            return new GCLogFile(file, 0, 0);
        }
    }

    /**
     * Returns -1 when the mark, a following ':' or a ']' is missing; for example "[GCHH : sequence
     * no.: 3]" yields 3, and Long.decode also accepts 0x and # hex prefixes.
     */
    private static long extract(String string, String mark) {
        int idx1;
        if ((idx1 = string.indexOf(mark)) >= 0) {
            if ((idx1 = string.indexOf(':', idx1 + mark.length())) >= 0) {
                int idx2;
                if ((idx2 = string.lastIndexOf(']')) >= 0) {
                    return Long.decode(string.substring(idx1 + 1, idx2).trim());
                }
            }
        }
        return -1;
    }

    public static List<GCLogFile> findGCLogFiles(final Path logFilePath) throws IOException {
        // Strips a numeric rotation suffix with an optional ".current": "gc.log.2.current" and
        // "gc.log.0" both give the base "gc.log", while a name without such a suffix is used
        // unchanged.
        final Pattern p = Pattern.compile("(.*)\\.[0-9]+(\\.current)*$");
        List<GCLogFile> gcLogFiles = new ArrayList<>();
        GCLogFile gcLogFile = GCLogFile.get(logFilePath);
        gcLogFiles.add(gcLogFile);
        String logName = logFilePath.getFileName().toString();
        Matcher matcher = p.matcher(logName);
        if (matcher.matches()) {
            logName = matcher.group(1);
        }
        // Only files reporting this same start time are kept, so when the given file has no
        // markers, every prefix-matching file without markers, at start time 0, joins it.
        long vmStartTime = gcLogFile.vmStartTime;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(logFilePath.getParent())) {
            for (Path path : ds) {
                if (path.equals(logFilePath)) {
                    continue;
                }
                // A plain prefix match, so any file whose name begins with the base name is read,
                // not only numbered siblings.
                if (path.getFileName().toString().startsWith(logName)) {
                    gcLogFile = GCLogFile.get(path);
                    if (gcLogFile != null && vmStartTime == gcLogFile.vmStartTime) {
                        gcLogFiles.add(gcLogFile);
                    }
                }
            }
        } catch (IOException ex) {
            // A directory listing failure is logged, and the list then keeps just the given file.
            Logger.getLogger(GCLogFilesSupport.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Collections.sort is stable, so files with equal sequence numbers, such as several
        // unmarked ones at 0, keep their directory order.
        Collections.sort(gcLogFiles, new Comparator<GCLogFile>() {
            @Override
            public int compare(GCLogFile o1, GCLogFile o2) {
                return Integer.compare(o1.sequenceNumber, o2.sequenceNumber);
            }
        });
        return Collections.unmodifiableList(gcLogFiles);
    }

    /**
     * Opens every file up front and chains them in list order, so reading yields the files back to
     * back; closing the returned stream closes the remaining parts.
     */
    public static InputStream getInputStream(List<GCLogFile> logs) throws IOException {
        List<InputStream> streams = new ArrayList<>();
        try {
            for (GCLogFile log : logs) {
                streams.add(Files.newInputStream(log.getPath()));
            }
        } catch (IOException ex) {
            for (InputStream stream : streams) {
                stream.close();
            }
            throw ex;
        }
        return new SequenceInputStream(Collections.enumeration(streams));
    }

    public static long getSize(List<GCLogFile> logs) throws IOException {
        long size = 0;
        for (GCLogFile log : logs) {
            size += Files.size(log.getPath());
        }
        return size;
    }

    /**
     * Expects a non-empty list; a single file keeps its full name, while several files are named
     * by the base name without the rotation suffix, e.g. "gc.log" for "gc.log.0".
     */
    public static String getGCLogName(List<GCLogFile> gcLogFiles) {
        String firstFileName = gcLogFiles.get(0).getPath().getFileName().toString();
        if (gcLogFiles.size() == 1) {
            return firstFileName;
        }
        Pattern p = Pattern.compile("(.*)\\.[0-9]+(\\.current)*$");
        Matcher m = p.matcher(firstFileName);
        return m.matches() ? m.group(1) : firstFileName;
    }

}
