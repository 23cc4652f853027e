package gclog.model.record;

import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecord.PhaseInfo;
import gclog.parser.api.GCLogInfo;
import gclog.parser.api.GCLogParser;
import gclog.parser.api.GCLogRecordHandler;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/*
 * The phases of a safepoint (SafepointRecord.getEventPhases).
 */
class SafepointRecordTest {

    @Test
    void timeToSafepointEndsWhereTheSafepointIsReached() throws Exception {
        List<GCLogRecord> records = new ArrayList<>();
        GCLogParser parser = GCLogParser.create();
        parser.addDataHandler(new GCLogRecordHandler() {
            @Override
            public <T extends GCLogRecord> void processRecord(GCLogInfo info, T record) {
                records.add(record);
            }
        });
        String log = "0.300: [SPSH lock suspend gclocker notify wait wext_counts wext_reasons resuspend cleanup op_time wakeup total(ms) op_name end(s) ]\n"
                + "3.714: [SPS 0.004 0.021 0.000 0.012 0.085 0 - 0.000 0.006 0.610 0.018 0.801 NewGC_pause1 3.502 ]\n";
        parser.parse(new ByteArrayInputStream(log.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8, false);
        SafepointRecord sp = (SafepointRecord) records.get(0);
        assertEquals(0.097, sp.ttsp_ms, 1e-9);

        // the total holds the time to safepoint, so from the end back to the safepoint being
        // reached is the wake up plus the total without the time to safepoint
        Timestamp reached = null;
        for (PhaseInfo phase : sp.getEventPhases()) {
            if (phase.name.equals("Resuspending Threads")) {
                reached = phase.start;
            }
        }
        assertEquals(0.018 + 0.704, Timestamp.delta(sp.getEventTimestamp(), reached, TimeUnit.MILLISECONDS), 1e-6);
    }
}
