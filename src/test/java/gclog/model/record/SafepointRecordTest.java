package gclog.model.record;

import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecord.PhaseInfo;
import gclog.parser.support.DataLineParserTest;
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
        List<GCLogRecord> records = DataLineParserTest.parse(
                "0.300: [SPSH lock suspend gclocker notify wait wext_counts wext_reasons resuspend cleanup op_time wakeup total(ms) op_name end(s) ]",
                "3.714: [SPS 0.004 0.021 0.000 0.012 0.085 0 - 0.000 0.006 0.610 0.018 0.801 NewGC_pause1 3.502 ]");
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
