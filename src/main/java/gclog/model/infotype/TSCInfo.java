/*
 * Records five flag states read from a string of alternating name and value tokens. fromString
 * pairs the tokens into a map, and the constructor looks up five fixed keys, so a missing key or
 * unrecognised value gives UNKNOWN.
 */
package gclog.model.infotype;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class TSCInfo extends GCLAInfoType {

  public static enum State {
    ON, OFF, UNKNOWN;

    private static State parse(final String state) {
      if (state == null) {
        return UNKNOWN;
      }
      // Case-insensitive, so 'True' and 'ON' both give ON.
      final String st = state.toLowerCase();
      if ("on".equals(st) || "true".equals(st)) {
        return ON;
      } else if ("off".equals(st) || "false".equals(st)) {
        return OFF;
      } else {
        return UNKNOWN;
      }
    }
  }

  public final State pstate;

  public final State tsc;

  public final State constant_tsc;

  public final State nonstop_tsc;

  public final State UseRdtsc;

  protected TSCInfo() {
    this(Collections.emptyMap());
  }

  public TSCInfo(final Map<String, String> info) {
    pstate = State.parse(info.get("pstate"));
    tsc = State.parse(info.get("tsc"));
    constant_tsc = State.parse(info.get("constant_tsc"));
    nonstop_tsc = State.parse(info.get("nonstop_tsc"));
    UseRdtsc = State.parse(info.get("UseRdtsc"));
  }

  @Override
  protected TSCInfo fromString(String info) {
    final String[] chunks = info.split(" ");
    final Map<String, String> map = new HashMap<>();

    // Stops before an unpaired last token: 'tsc on pstate' yields only tsc=on. A repeated name
    // keeps its last value.
    for (int i = 0; i < chunks.length - 1; i += 2) {
      map.put(chunks[i], chunks[i + 1]);
    }

    return new TSCInfo(map);
  }
}
