package gcla.util;

import gcla.model.GCLogLineOffsetMap;
import gcla.util.GCLogFilesSupport.GCLogFile;
import gcla.util.GCLogFilesSupport.GCLogLocationInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that caches and provides content of GC log files
 */
public final class GCLogContentProvider implements Destroyable {

    private final GCLogLineOffsetMap lineOffsetMap; // encoded line offsets (file index and offset in file)
    private final Cache<Long, CharSequence> cache;
    private final GCLogFileBuffer[] buffers;
    private final long[] fileOffsets; // offsets of start of file in global input stream
    private final int[] fileIdxToFirstFileLine; // first line of each file in the log
    private final int widestLineNumber;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    private static class GCLogFileBuffer {

        private static final int BUFFER_SIZE = 1024 * 32;
        private final GCLogFile logFile;
        private final long fileSize;
        private final ByteBuffer buffer;
        private long bufferedStart, bufferedEnd;

        public GCLogFileBuffer(GCLogFile gcLogFile) throws IOException {
            this.logFile = gcLogFile;
            fileSize = Files.size(gcLogFile.getPath());
            buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
            bufferedStart = bufferedEnd = 0;
        }

        private synchronized CharSequence readLine(long offset) throws IOException { // sync needed because we use instance buffers

            if (offset < bufferedStart || offset >= bufferedEnd) {

                bufferedStart = offset & ~0x1fffL; // align to 8 KiB boundary
                buffer.rewind();

                try (FileChannel channel = FileChannel.open(logFile.getPath(), StandardOpenOption.READ)) {
                    bufferedEnd = bufferedStart + channel.read(buffer, bufferedStart);
                }
            }

            StringBuilder sb = new StringBuilder();
            buffer.position((int) (offset - bufferedStart));
            byte ch = '\n';
            while (buffer.position() < bufferedEnd - bufferedStart && (ch = buffer.get()) != '\n') { // only the bytes read
                sb.append((char) ch);
            }


            // check if line didn't go past the buffer end
            if (!buffer.hasRemaining() && ch != '\n' && bufferedEnd < fileSize && bufferedStart != (offset & ~0x1fffL)) {
                bufferedStart = bufferedEnd = 0;
                return readLine(offset); // read line again, with a buffer started with it
            }

            return sb.toString();
        }
    }

    private GCLogContentProvider(List<GCLogFile> gcLogFiles, GCLogLineOffsetMap lineOffsetMap, int[] fileIdxToFirstFileLine, int widestLineNumber) throws IOException {

        final int numOfFiles = gcLogFiles.size();

        this.lineOffsetMap = GCLogLineOffsetMap.unmodifiable(lineOffsetMap);
        this.widestLineNumber = widestLineNumber;
        cache = Cache.create("FileContentProvider");
        buffers = new GCLogFileBuffer[numOfFiles];
        fileOffsets = new long[numOfFiles];

        int idx = 0;
        AtomicLong fileOffset = new AtomicLong(0);
        try {
            for (GCLogFile gcLogFile : gcLogFiles) {
                buffers[idx] = new GCLogFileBuffer(gcLogFile);
                fileOffsets[idx] = fileOffset.getAndAdd(buffers[idx].fileSize);
                idx++;
            }
        } catch (IOException ex) {
            cache.destroy(); // stops its cleanup thread
            throw ex;
        }

        this.fileIdxToFirstFileLine = fileIdxToFirstFileLine;
    }

    public static GCLogContentProvider create(List<GCLogFile> gcLogFiles, GCLogLineOffsetMap lineOffsetMap, int[] fileIdxToFirstFileLine, int widestLineNumber) throws IOException {
        return new GCLogContentProvider(gcLogFiles, lineOffsetMap, fileIdxToFirstFileLine, widestLineNumber);
    }

    public CharSequence getLine(int lineNumber) {
        Long offset = lineOffsetMap.get(lineNumber - 1);
        if (offset < 0) {
            throw new InternalError();
        }

        CharSequence result = null;

        try {

            if ((result = cache.get(offset)) == null) {
                int gcLogFileIndex = GCLogLineOffsetMap.getFileIndex(offset);
                if (gcLogFileIndex >= buffers.length) {
                    throw new InternalError();
                }
                long offsetInFile = GCLogLineOffsetMap.getOffsetInFile(offset);

                synchronized (destroyed) {
                    if (!destroyed.get()) {
                        result = buffers[gcLogFileIndex].readLine(offsetInFile);
                        cache.put(offset, result);
                    }
                }
            }
        } catch (ClosedByInterruptException ex) {
            // thread was interrupted, returning null
        } catch (IOException ex) {
            Logger.getLogger(GCLogContentProvider.class.getName()).log(Level.SEVERE, null, ex);
        }

        return result;
    }

    /**
     * Same as getLine(), but doesn't attempt to load data from disk.
     */
    public CharSequence getCachedLine(int lineNumber) {
        return cache.get(lineOffsetMap.get(lineNumber - 1));
    }

    /**
     * @return Length of widest line number in the log.
     */
    public int getWidestLineNumber() {
        return widestLineNumber;
    }

    /**
     * @return Number of lines of text in the log.
     */
    public int getLinesCount() {
        return lineOffsetMap.size();
    }

    /*
     * Destroyable methods
     */
    @Override
    public void destroy() {
        synchronized (destroyed) {
            if (destroyed.compareAndSet(false, true)) {
                // somebody could've been reading data or waiting to read data when destroy was called, so destroy may actually
                // take some time ...
                cache.destroy();
                // release buffers
                Arrays.fill(buffers, null);
            }
        }
    }

    public long getLineOffset(int lineNumber) {
        long encodedOffset = lineOffsetMap.get(lineNumber - 1);
        return fileOffsets[GCLogLineOffsetMap.getFileIndex(encodedOffset)] + GCLogLineOffsetMap.getOffsetInFile(encodedOffset);
    }

    public GCLogLocationInfo getGCLogSelectionInfo(int lineInLog) {

        if (lineInLog <= 0) {
            return null;
        }

        long encodedOffset = lineOffsetMap.get(lineInLog - 1);
        int fileIndex = GCLogLineOffsetMap.getFileIndex(encodedOffset);

        GCLogFile file;

        synchronized (destroyed) {
            if (destroyed.get()) {
                return null;
            }
            file = buffers[fileIndex].logFile;
        }

        int lineInFile = lineInLog - fileIdxToFirstFileLine[fileIndex] + 1; // one based

        return new GCLogLocationInfo(file, lineInFile);
    }
}
