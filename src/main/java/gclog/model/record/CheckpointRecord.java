/*
 * Describes one checkpoint data row, with each public field bound to the column named in its
 * annotation. The nested parser, registered as a line-parser service, fills those fields and then
 * derives three calculated ones from them, so the calculated values are valid only after
 * computeCalculatedFields has run. The record reports its end time as its event timestamp and
 * tells whether its operation name is outside a fixed list.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordCalculatedField;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.SingleHeaderDataParser;

import java.util.concurrent.TimeUnit;

import org.openide.util.lookup.ServiceProvider;

@GCLogDataRecord(header_marker = "CPSH", data_marker = "CPS", propertyFile = "gclog/resources/CheckpointRecord")
public final class CheckpointRecord extends GCLogRecord {

  @ServiceProvider(service = GCLogLineParser.class)
  public static final class Parser extends SingleHeaderDataParser<CheckpointRecord> {

    public Parser() {
      super(CheckpointRecord.class);
    }

    @Override
    protected void computeCalculatedFields(final ParserState state, final CheckpointRecord record) throws ParserException {
      // Threads other than the self-counted ones; for example, threads_total 10 and threads_self 2
      // give 8.
      int threads_thread = record.threads_total - record.threads_self;

      // thread_closure_dur 40.0 over 8 threads gives 5.0; zero threads give 0 rather than a
      // floating-point Infinity or NaN.
      record.avg_thread_closure_dur = threads_thread == 0 ? 0 : record.thread_closure_dur / threads_thread;

      // Closure time not spent in the other threads; for example, total 50.0 minus 40.0 leaves
      // 10.0, which over threads_self 2 averages 5.0.
      double self_closure_dur = record.total_closure_dur - record.thread_closure_dur;

      record.avg_self_closure_dur = record.threads_self == 0 ? 0 : self_closure_dur / record.threads_self;

      // Pause time is the plain sum of the three promotion phases, all in milliseconds.
      record.promo_pause_time_ms = record.promo_notify_ms + record.promo_time_ms + record.promo_wakeup_ms;
    }
  }

  @GCLogRecordField(header = "lock", units = GCLogUnits.MILLISECONDS)
  public double threads_lock_ms;

  @GCLogRecordField(header = "notify", units = GCLogUnits.MILLISECONDS)
  public double notify_ms;

  @GCLogRecordField(header = "threads_total", units = GCLogUnits.THREADS)
  public int threads_total;

  @GCLogRecordField(header = "threads_self", units = GCLogUnits.THREADS)
  public int threads_self;

  @GCLogRecordField(header = "thread_closure", units = GCLogUnits.MILLISECONDS)
  public double thread_closure_dur;

  @GCLogRecordField(header = "total_closure", units = GCLogUnits.MILLISECONDS)
  public double total_closure_dur;

  @GCLogRecordField(header = "spin_cnt", units = GCLogUnits.COUNT)
  public int spin_cnt;

  @GCLogRecordField(header = "promo_stall_threads", units = GCLogUnits.COUNT)
  public int promo_stall_threads;

  @GCLogRecordField(header = "promo_start_iteration", units = GCLogUnits.COUNT)
  public int promo_start_iteration;

  @GCLogRecordField(header = "promo_load1")
  public double promo_load1;

  @GCLogRecordField(header = "promo_load5")
  public double promo_load5;

  @GCLogRecordField(header = "promo_load15")
  public double promo_load15;

  @GCLogRecordField(header = "promo_notify", units = GCLogUnits.MILLISECONDS)
  public double promo_notify_ms;

  @GCLogRecordField(header = "promo_time", units = GCLogUnits.MILLISECONDS)
  public double promo_time_ms;

  @GCLogRecordField(header = "promo_wakeup", units = GCLogUnits.MILLISECONDS)
  public double promo_wakeup_ms;

  @GCLogRecordField(header = "extended_cnt", units = GCLogUnits.COUNT)
  public int extended_cnt;

  @GCLogRecordField(header = "extended_reason")
  public String extended_reason;

  @GCLogRecordField(header = "boosted_after", units = GCLogUnits.MILLISECONDS)
  public double boosted_after_ms;

  @GCLogRecordField(header = "checkpoint_time", units = GCLogUnits.MILLISECONDS)
  public double checkpoint_time_ms;

  @GCLogRecordField(header = "total_time", units = GCLogUnits.MILLISECONDS)
  public double total_time_ms;

  @GCLogRecordField(header = "op_name")
  public String vm_op_name;

  @GCLogRecordField(header = "end(s)", units = GCLogUnits.SECONDS)
  public double checkpoint_end_time;

  /**
   * Calculated fields have no column; deps names the fields each one is computed from in
   * computeCalculatedFields.
   */
  @GCLogRecordCalculatedField(deps = {"threads_total", "thread_closure_dur", "threads_self"}, units = GCLogUnits.MILLISECONDS)
  public double avg_thread_closure_dur;

  @GCLogRecordCalculatedField(deps = {"total_closure_dur", "thread_closure_dur", "threads_self"}, units = GCLogUnits.MILLISECONDS)
  public double avg_self_closure_dur;

  @GCLogRecordCalculatedField(deps = {"promo_notify_ms", "promo_time_ms", "promo_wakeup_ms"}, units = GCLogUnits.MILLISECONDS)
  public double promo_pause_time_ms;

  /**
   * True only when at least one thread stalled for promotion.
   */
  public boolean isPromoted() {
    return promo_stall_threads > 0;
  }

  @Override
  public Timestamp getEventTimestamp() {
    // The end column is in seconds, hence the explicit SECONDS unit.
    return Timestamp.of(checkpoint_end_time, TimeUnit.SECONDS);
  }

  public boolean isUnknownOp() {
    // Switching on a null string throws NullPointerException, so vm_op_name must have been filled
    // before this is called.
    switch (vm_op_name) {
      case "DeflationThreadClosure":
      case "GPGC_FixupJavaThreadsClosure":
      case "GPGC_NMTClearClosure":
      case "GPGC_NMTFlushClosure":
      case "GPGC_NewGC_CleanDirtyThreadsClosure":
      case "GPGC_NewGC_FixupJavaThreadsClosure":
      case "GPGC_OldGC_FixupJavaThreadsClosure":
      case "GPGC_SaveObjectInitStatsThreadClosure":
      case "GPGC_UnshatteredPageTrapCountClosure":
      case "NopThreadClosure":
        return false;

      // Any name not listed above, including an empty one, counts as unknown.
      default:
        return true;
    }
  }
}
