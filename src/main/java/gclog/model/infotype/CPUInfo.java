/*
 * Holds processor and core counts parsed from a space-separated string. fromString accepts either
 * five integers, assigned in order to the five fields, or one integer that sets only
 * processor_count and leaves the other four at 0.
 */
package gclog.model.infotype;

public final class CPUInfo extends GCLAInfoType {

  public final int processor_count;

  public final int active_processor_count;

  public final int physical_core_count;

  public final int assigned_logical_core_count;

  public final int assigned_physical_core_count;
  
  /**
   * All counts are zero; the base class parse creates an instance this way only to call fromString
   * on it.
   */
  protected CPUInfo() {
    this(0, 0, 0, 0, 0);
  }

  private CPUInfo(int processor_count) {
    this(processor_count, 0, 0, 0, 0);
  }

  private CPUInfo(
          int processor_count,
          int active_processor_count,
          int physical_core_count,
          int assigned_logical_core_count,
          int assigned_physical_core_count
  ) {
    this.processor_count = processor_count;
    this.active_processor_count = active_processor_count;
    this.physical_core_count = physical_core_count;
    this.assigned_logical_core_count = assigned_logical_core_count;
    this.assigned_physical_core_count = assigned_physical_core_count;
  }

  @Override
  protected CPUInfo fromString(String info) {
    final String[] chunks = info.split(" ");

    if (chunks.length == 5) {
      return new CPUInfo(
              Integer.parseInt(chunks[0]),
              Integer.parseInt(chunks[1]),
              Integer.parseInt(chunks[2]),
              Integer.parseInt(chunks[3]),
              Integer.parseInt(chunks[4])
      );
    } else if (chunks.length == 1) {
      return new CPUInfo(
              Integer.parseInt(chunks[0])
      );
    } else {
      // Any other token count is rejected. Tokens split on single spaces, so a doubled space adds
      // an empty token: '4  8' gives three tokens and lands here. A non-numeric token instead
      // makes parseInt throw NumberFormatException.
      throw new IllegalArgumentException();
    }
  }
}
