/*
 * Feeds short GC log texts through a new GCLogParser and checks how header lines name the columns
 * of later data lines. parse collects each record passed to the data handler, and record tests in
 * other packages reuse it. One test covers a single header line that names VMAC columns. The other
 * covers a pair of header lines: the first names colon-separated column groups, and the second
 * names the columns inside each group.
 */
package gclog.parser.support;

import gclog.model.record.GCRecord;
import gclog.model.record.HeuristicsRecord;
import gclog.model.record.VmaCountersRecord;
import gclog.model.spi.GCLogRecord;
import gclog.parser.api.GCLogInfo;
import gclog.parser.api.GCLogParser;
import gclog.parser.api.GCLogRecordHandler;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/*
 * How header lines and data lines pair up (see SingleHeaderDataParser, DoubleHeaderDataParser).
 */
public class DataLineParserTest {

    /* Also used by the record tests of other packages. */
    public static List<GCLogRecord> parse(String... lines) throws Exception {
        List<GCLogRecord> records = new ArrayList<>();
        GCLogParser parser = GCLogParser.create();
        parser.addDataHandler(new GCLogRecordHandler() {
            @Override
            public <T extends GCLogRecord> void processRecord(GCLogInfo info, T record) {
                records.add(record);
            }
        });
        // A trailing newline is added so the last line ends like the others.
        byte[] log = (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
        // With false, tail reading is off, so parse returns at the end of the byte array instead
        // of waiting for more input.
        parser.parse(new ByteArrayInputStream(log), StandardCharsets.UTF_8, false);
        return records;
    }

    @Test
    void singleHeaderPairsDataByColumnCountEvenBeforeTheHeader() throws Exception {
        List<GCLogRecord> records = parse(
                "1.000: [VMAC 65530 120 9 2 2100 2222 1.000 ]",
                "1.500: [VMAC 1 2 3 ]",
                "2.000: [VMACH vmaMax vmaStack unknown vmaHeap vmaOther vmaCount end(s) ]",
                "3.000: [VMAC 65530 122 9 3 2150 2274 3.000 ]");
        // the early line is replayed once its header comes; the 3-column one matches no header;
        // an unknown header name leaves a column that is skipped
        assertEquals(2, records.size());
        // The early line has seven values against the header's seven names, so it maps as
        // vmaMax=65530, vmaStack=120, unknown=9, vmaHeap=2, vmaOther=2100, vmaCount=2222 and
        // end(s)=1.000.
        VmaCountersRecord early = (VmaCountersRecord) records.get(0);
        assertEquals(120, early.vmaStack);
        assertEquals(2, early.vmaHeap);
        assertEquals(1.0, early.end_sec);
        // The last line maps the same way and puts 3 in vmaHeap.
        assertEquals(3, ((VmaCountersRecord) records.get(1)).vmaHeap);
    }

    @Test
    void doubleHeaderPairsGroupAndColumnNames() throws Exception {
        // a group line left without its column line must not pair with the next log's first line
        parse("0.300: [GPGC-HH Model MB/sec : KIDRate : EstTime secs ]");
        // Both GPGC-HH lines have eight colon-separated groups, and so does the GPGC-H data line,
        // so 5120 falls under KIDCount/KID and the fourth value of the fourth group, 1.440, under
        // OldGC_Model2.
        List<GCLogRecord> records = parse(
                "0.300: [GPGC-HH Model MB/sec : KIDRate : EstTime secs : Throttled GC Threads EstTime secs : Sizes MB : KIDCount : Time(secs) : Heuristic ]",
                "0.300: [GPGC-HH NewGen OldGen PermGen Direct : KID/sec : NewGC OldGC : NewGC_Model1 OldGC_Model1 NewGC_Model2 OldGC_Model2 : New Old Perm Direct : KID : Time : ReasonCode ReasonString ]",
                "12.000: [GPGC-H 48.5 2.1 0.0 0.4 : 12.5 : 0.210 0.900 : 0.273 1.170 0.336 1.440 : 420 210 20 4 : 5120 : 12.000 : 1 Allocation_Rate_Model ]",
                "0.300: [GCH : heap usage MB : gens MB : heap info MB : pages : intercycle intracycle : gc : threads delay : pause 1 pause 2 pause 3 pause 4 : end ]",
                "0.300: [GCH type label tot_ct-cyc_ct : max peak cur ppause upause rss codec_cap codec monitors jsys : new old perm internal gen-peak : live frag found cllctd lmtd : prom reloc noreloc rspike sm md lg : sec alloc-rate perm-rate sec alloc-rate perm-rate : thrds md diag : tot delayed avg max : start start dur start dur start dur start dur : end ]",
                "3.713: [GC New Alo 1-1 : 4096 612 410 0 0 1180 48 21 3 0 : 180 210 0 20 602 : 150 12 240 236 0 : 120 310 25 0 140 22 6 : 3.500 174.9 0.0 0.212 61.2 0.0 : 4 - 0 : 96 0 0.000 0.000 : 3.500 3.501 0.0008 3.640 0.0011 3.655 0.0006 3.690 0.0009 : 3.712 ]");
        // Header lines build no records, so only the GPGC-H and GC data lines count.
        assertEquals(2, records.size());
        HeuristicsRecord h = (HeuristicsRecord) records.get(0);
        assertEquals(5120, h.number_of_kids);
        assertEquals(1.440, h.estimated_old_gc_model2_length_seconds);
        // "Direct" names a column in both the first group and the Sizes MB group; the value 4
        // comes from Sizes MB, not 0.4 from the first group, so the group decides which field a
        // column fills.
        assertEquals(4, h.direct_memory_used_mb);
        assertEquals("Allocation_Rate_Model", h.reason_string);
        // GC: the repeated "sec ..." and "start dur" names are told apart by GCRecord.Parser
        GCRecord gc = (GCRecord) records.get(1);
        assertEquals("Alo", gc.label);
        // old is the second column of the gens MB group, 180 210 0 20 602.
        assertEquals(210, gc.old_gen_used);
        // The first sec of the intracycle triple is 0.212, not the intercycle 3.500.
        assertEquals(0.212, gc.intra_seconds);
        // After the leading start, the start/dur pairs go to pauses 1 to 4 in order: 3.501/0.0008,
        // 3.640/0.0011, 3.655/0.0006, 3.690/0.0009.
        assertEquals(3.640, gc.pause2_start);
        assertEquals(0.0009, gc.pause4_duration);
    }
}
