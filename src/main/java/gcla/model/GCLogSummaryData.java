/*
 * Collects running maxima and first-seen thread counts from parsed GC log records, which
 * GCLogSummary then displays. Each field starts at -1, meaning no matching record has been seen
 * yet.
 */
package gcla.model;

import gclog.model.record.CompstatsRecord;
import gclog.model.record.GCRecord;
import gclog.model.spi.GCLogRecord;
import gclog.parser.api.GCLogInfo;
import gclog.parser.api.GCLogRecordHandler;

public final class GCLogSummaryData implements GCLogRecordHandler {

    public long codeCacheUseMax = -1;
    public long codeCacheAllocatedMax = -1;
    public long javaHeapUseMax = -1;
    public long monitorCacheUseMax = -1;
    public long monitorCacheAllocatedMax = -1;
    public int compTier1Threads = -1;
    public int compTier2Threads = -1;
    public int newGCThreads = -1;
    public int oldGCThreads = -1;

    @Override
    public <T extends GCLogRecord> void processRecord(GCLogInfo gcLogInfo, T record) {
        // Every GC record can raise the cache and heap usage maxima. Record kinds other than GC
        // records and compilation statistics are ignored.
        if (record instanceof GCRecord) {
            GCRecord gcRecord = (GCRecord) record;
            codeCacheUseMax = Math.max(codeCacheUseMax, gcRecord.code_cache_used_mb);
            codeCacheAllocatedMax = Math.max(codeCacheAllocatedMax, gcRecord.code_cache_cap_mb);
            monitorCacheUseMax = Math.max(monitorCacheUseMax, gcRecord.monitor_cache_used_mb);
            monitorCacheAllocatedMax = monitorCacheUseMax;
            javaHeapUseMax = Math.max(javaHeapUseMax, gcRecord.peak);
            // Thread counts come only from the first new and the first old GC record; later
            // records never change them.
            if (newGCThreads < 0 && gcRecord.isNew()) {
                newGCThreads = gcRecord.thread_count;
            }
            if (oldGCThreads < 0 && gcRecord.isOld()) {
                oldGCThreads = gcRecord.thread_count;
            }
        } else if (record instanceof CompstatsRecord) {
            CompstatsRecord compstatsRecord = (CompstatsRecord) record;
            // Only positive totals count. Tier "1" goes to tier 1, and any other tier value,
            // including null, goes to tier 2.
            if (compstatsRecord.threads_total > 0) {
                if ("1".equals(compstatsRecord.tier)) {
                    compTier1Threads = Math.max(compTier1Threads, compstatsRecord.threads_total);
                } else {
                    compTier2Threads = Math.max(compTier2Threads, compstatsRecord.threads_total);
                }
            }
        }
    }

}
