/*
 * Maps free text onto one of two shared constants by substring match, so results can be compared
 * by identity; toString returns the label.
 */
package gclog.model.infotype;

public final class CacheLocation extends GCLAInfoType {

  private final String location;
  public static final CacheLocation JAVA_HEAP = new CacheLocation("Java Heap");
  public static final CacheLocation C_HEAP = new CacheLocation("C Heap");

  protected CacheLocation() {
    this("Unknown");
  }

  private CacheLocation(final String location) {
    this.location = location;
  }

  @Override
  protected GCLAInfoType fromString(String info) {
    // Checks run in order, so text containing both 'Zing' and 'C Heap' yields JAVA_HEAP.
    if (info.contains("Zing") || info.contains("Java Heap")) {
      return JAVA_HEAP;
    } else if (info.contains("Linux") || info.contains("C Heap")) {
      return C_HEAP;
    } else {
      throw new IllegalArgumentException("Unknown CacheLocation: " + info);
    }
  }

  @Override
  public String toString() {
    return location;
  }
}
