/*
 * Parses safepoint lines into phase durations in milliseconds, an operation name and an end time
 * in seconds. The parser's computeCalculatedFields derives ttsp_ms, total_no_ttsp_time_ms and the
 * private endTime. getEventTimestamp and getEventPhasesImpl read endTime, so they give meaningful
 * results only after that method has run. getEventPhasesImpl steps backward from endTime by the
 * logged durations and forward from the point where the safepoint is reached, building a chain of
 * named phases.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordCalculatedField;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserState;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.SingleHeaderDataParser;

import java.util.concurrent.TimeUnit;

import org.openide.util.lookup.ServiceProvider;

/**
 * Record relative to safepoints
 */
@GCLogDataRecord(
   header_marker = "SPSH",
   data_marker = "SPS",
   propertyFile = "gclog/resources/SafepointRecord"
)
  public final class SafepointRecord extends GCLogRecord {
  @GCLogRecordField(header = "lock", units=GCLogUnits.MILLISECONDS)
  public double threads_lock_ms;
  @GCLogRecordField(header = "suspend", units=GCLogUnits.MILLISECONDS)
  public double suspend_ms;
  @GCLogRecordField(header = "gclocker", units=GCLogUnits.MILLISECONDS)
  public double gclocker_engaged_ms;
  @GCLogRecordField(header = "notify", units=GCLogUnits.MILLISECONDS)
  public double notify_ms;
  @GCLogRecordField(header = "wait", units=GCLogUnits.MILLISECONDS)
  public double wait_ms;
  @GCLogRecordField(header = "wext_counts", units=GCLogUnits.COUNT)
  public int ttsp_extended_times;
  @GCLogRecordField(header = "wext_reasons")
  public String reasons;
  @GCLogRecordField(header = "resuspend", units=GCLogUnits.MILLISECONDS)
  public double resuspend_ms;
  @GCLogRecordField(header = "cleanup", units=GCLogUnits.MILLISECONDS)
  public double cleanup_ms;
  @GCLogRecordField(header = "op_time", units=GCLogUnits.MILLISECONDS)
  public double op_ms;
  @GCLogRecordField(header = "wakeup", units=GCLogUnits.MILLISECONDS)
  public double wakeup_ms;
  @GCLogRecordField(header = "total(ms)", units=GCLogUnits.MILLISECONDS)
  public double total_time_ms;
  @GCLogRecordField(header = "op_name")
  public String vm_op_name;
  @GCLogRecordField(header = "end(s)", units=GCLogUnits.SECONDS)
  public double safepoint_end_time_elapsed_secs;
  @GCLogRecordCalculatedField(units=GCLogUnits.MILLISECONDS, deps={"wait_ms", "notify_ms"})
  public double ttsp_ms;
  @GCLogRecordCalculatedField(units=GCLogUnits.MILLISECONDS, deps={"total_time_ms"})
  public double total_no_ttsp_time_ms;
  
  //-----------------------------------------
  // Implementation
  //-----------------------------------------
    
  public boolean isUnknownOp() {
    // Matching uses substrings, so any name that contains one of these entries counts as known. A
    // null vm_op_name throws NullPointerException.
    return  !vm_op_name.contains("NewGC_pause1") &&
            !vm_op_name.contains("NewGC_pause2") &&
            !vm_op_name.contains("NewGC_pause3") &&
            !vm_op_name.contains("NewGC_pause4") && 
            !vm_op_name.contains("OldGC_pause2") &&
            !vm_op_name.contains("OldGC_pause3") &&
            !vm_op_name.contains("OldGC_pause4") && 
            !vm_op_name.contains("Deoptimize") &&
            !vm_op_name.contains("ForceSafepoint") &&
            !vm_op_name.contains("ConcurrentDeflation") &&
            !vm_op_name.contains("ThreadDump") &&
            !vm_op_name.contains("FindDeadlocks") && 
            !vm_op_name.contains("CPPromotion"); 
  }
  
  @Override
  public PhaseInfoList getEventPhasesImpl() {
    PhaseInfoList result = new PhaseInfoList (vm_op_name + " Safepoint", TimeUnit.MILLISECONDS);
    // Example with endTime at 100000 ms, wakeup 1, total 10, wait 3 and notify 1: ttsp is 4 and
    // no-ttsp is 6. Work is then done at 99999, the safepoint is reached at 99993, threads are
    // notified at 99990 and the locker is engaged at 99989. Lock, suspend and gclocker step
    // further back, outside total_time_ms.
    Timestamp safepoint_work_done = endTime.shift(-wakeup_ms, TimeUnit.MILLISECONDS);
    Timestamp safepoint_reached = safepoint_work_done.shift(-total_no_ttsp_time_ms, TimeUnit.MILLISECONDS);
    Timestamp all_threads_notified = safepoint_reached.shift( -wait_ms, TimeUnit.MILLISECONDS);
    Timestamp gpgc_gclocker_engaged = all_threads_notified.shift( -notify_ms, TimeUnit.MILLISECONDS);
    Timestamp gpgc_suspend_done = gpgc_gclocker_engaged.shift( -gclocker_engaged_ms, TimeUnit.MILLISECONDS);
    Timestamp safepoint_start = gpgc_suspend_done.shift( -suspend_ms, TimeUnit.MILLISECONDS);
    Timestamp acquire_threads_lock = safepoint_start.shift( -threads_lock_ms, TimeUnit.MILLISECONDS);
    // Resuspend and cleanup are laid forward from safepoint_reached. The operation phase therefore
    // lasts total_no_ttsp_time_ms minus resuspend_ms and cleanup_ms.
    Timestamp gpgc_resuspend_done = safepoint_reached.shift( resuspend_ms, TimeUnit.MILLISECONDS);
    Timestamp cleanup_tasks_complete = gpgc_resuspend_done.shift( cleanup_ms, TimeUnit.MILLISECONDS);
    // Each phase ends where the next begins, so the list covers the span from lock acquisition to
    // endTime without gaps.
    result.add(new PhaseInfo(acquire_threads_lock, safepoint_start, "Threads Lock Acquisition"));
    result.add(new PhaseInfo(safepoint_start, gpgc_suspend_done, "GPGC Suspend"));
    result.add(new PhaseInfo(gpgc_suspend_done, gpgc_gclocker_engaged, "GPGC Locker Engaging"));
    result.add(new PhaseInfo(gpgc_gclocker_engaged, all_threads_notified, "Threads Notification"));
    result.add(new PhaseInfo(all_threads_notified, safepoint_reached, "Waiting for Threads to Suspend"));
    result.add(new PhaseInfo(safepoint_reached, gpgc_resuspend_done, "Resuspending Threads"));
    result.add(new PhaseInfo(gpgc_resuspend_done, cleanup_tasks_complete, "Cleanup Task"));
    result.add(new PhaseInfo(cleanup_tasks_complete, safepoint_work_done, vm_op_name+ " Operation Time"));
    result.add(new PhaseInfo(safepoint_work_done, endTime, "Waking Up Threads"));
    return result;
  }
  
  @ServiceProvider(service = GCLogLineParser.class)
  public final static class Parser extends SingleHeaderDataParser<SafepointRecord> {

    public Parser() {
      super(SafepointRecord.class);
    } 
    
    @Override
    protected void computeCalculatedFields(ParserState parserState, SafepointRecord record) {
      // Example: wait 3 and notify 1 give ttsp 4; with total 10 the remainder is 6 ms.
      record.ttsp_ms = record.wait_ms + record.notify_ms;
      record.total_no_ttsp_time_ms = record.total_time_ms - record.ttsp_ms;
      // Until this runs, endTime is null, so getEventTimestamp returns null and getEventPhasesImpl
      // cannot shift from it.
      record.endTime = Timestamp.of(record.safepoint_end_time_elapsed_secs, TimeUnit.SECONDS);
    }  
  }

  @Override
  public Timestamp getEventTimestamp() {
    return endTime;
  }
  
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    // Uses the inherited log timestamp converted to minutes, not endTime, formatted with three
    // decimals.
    sb.append("SafepointInfo: @").append(String.format("%3.3f", this.getLogTimestamp().getAs(TimeUnit.MINUTES)));
    sb.append(" -- ").append(vm_op_name).append(" ").append(total_time_ms);
    return sb.toString();
  }
  
  //-----------------------------------------
  // Implementation
  //-----------------------------------------
  private Timestamp endTime = null;
}
