/*
 * Runs GCLogParser in tail mode against a stream that grows between reads, and checks how the
 * unified line format splits nanosecond decorators. growingLog hands out text piece by piece with
 * an end of input after each. parser wires up a record collector and a stream handler that records
 * "number:line" and throws on the line "stop". The tests then compare the recorded lines and their
 * numbers with the records that were built.
 */
package gclog.parser.api;

import gclog.model.record.VmaCountersRecord;
import gclog.model.spi.GCLogRecord;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/*
 * Tail reading of a log that is still written, and the unified nanosecond decorators.
 */
class GCLogParserTest {

    /* Serves each piece, then end of input once; after the last piece the read is interrupted. */
    private static InputStream growingLog(String... pieces) {
        return new InputStream() {
            private int piece;
            private int pos;

            @Override
            public int read() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] b, int off, int len) throws InterruptedIOException {
                // Once every piece is used up, this exception is what ends a tail read that would
                // otherwise keep polling.
                if (piece == pieces.length) {
                    throw new InterruptedIOException();
                }
                byte[] bytes = pieces[piece].getBytes(StandardCharsets.UTF_8);
                // The end of a piece reports -1 once and then moves to the next piece, so the
                // parser sees end of input the way it would at the current end of a file that is
                // still being written.
                if (pos == bytes.length) {
                    piece++;
                    pos = 0;
                    return -1;
                }
                // At most len bytes are copied, so a piece longer than the caller's buffer is
                // served over several reads.
                int n = Math.min(len, bytes.length - pos);
                System.arraycopy(bytes, pos, b, off, n);
                pos += n;
                return n;
            }
        };
    }

    private static GCLogParser parser(List<String> lines, List<GCLogRecord> records) {
        GCLogParser parser = GCLogParser.create();
        parser.addDataHandler(new GCLogRecordHandler() {
            @Override
            public <T extends GCLogRecord> void processRecord(GCLogInfo info, T record) {
                records.add(record);
            }
        });
        parser.addStreamHandler(new GCLogStreamHandler() {
            @Override
            public boolean processLine(int lineNumber, String line) throws Exception {
                lines.add(lineNumber + ":" + line);
                // Throwing here gives the parser a failing line to pass to any parser exception
                // handler.
                if (line.equals("stop")) {
                    throw new Exception("bad line");
                }
                return true;
            }

            @Override
            public void init() {
            }
        });
        return parser;
    }

    @Test
    void tailReadGoesOnWithTheHeaderTheLineAndItsNumber() {
        List<String> lines = new ArrayList<>();
        List<GCLogRecord> records = new ArrayList<>();
        // the second line is cut where the first read ends
        assertThrows(InterruptedIOException.class, () -> parser(lines, records).parse(growingLog(
                "1.000: [VMACH vmaMax vmaStack unknown vmaHeap vmaOther vmaCount end(s) ]\n2.000: [VMAC 65530 12",
                "0 9 2 2100 2222 2.000 ]\n3.000: [VMAC 65530 122 9 3 2150 2274 3.000 ]\n"), StandardCharsets.UTF_8, true));
        assertEquals(List.of(
                "1:1.000: [VMACH vmaMax vmaStack unknown vmaHeap vmaOther vmaCount end(s) ]",
                "2:2.000: [VMAC 65530 120 9 2 2100 2222 2.000 ]",
                "3:3.000: [VMAC 65530 122 9 3 2150 2274 3.000 ]"), lines);
        // The header line builds no record, so three lines give two records.
        assertEquals(2, records.size());
        assertEquals(120, ((VmaCountersRecord) records.get(0)).vmaStack);
        assertEquals(122, ((VmaCountersRecord) records.get(1)).vmaStack);
    }

    @Test
    void tailReadStopsWhenAHandlerAsksTo() throws Exception {
        List<String> lines = new ArrayList<>();
        GCLogParser parser = parser(lines, new ArrayList<>());
        // Returning false makes parse stop and return normally, so "next" and "later" never reach
        // the stream handler.
        parser.addParserExceptionHandler(ex -> false);
        parser.parse(growingLog("stop\nnext\n", "later\n"), StandardCharsets.UTF_8, true);
        assertEquals(List.of("1:stop"), lines);
    }

    @Test
    void nanosecondDecorators() {
        String line = "[1699956000105000000ns][36000105000000ns] [VMAC 1 ]";
        GCLogParser.RawLine raw = UnifiedGCLogLineFormat.guess(line).parse(line);
        // 1699956000105000000 ns is 1699956000.105 s after the epoch, that is 10:00:00.105 UTC on
        // that day.
        assertEquals("2023-11-14T10:00:00.105+0000", raw.abs_time.toString());
        // ten hours of uptime is still uptime
        assertEquals(36000.105, Double.parseDouble(raw.rel_time.toString()), 1e-9);
        assertEquals("VMAC", raw.prefix);
    }
}
