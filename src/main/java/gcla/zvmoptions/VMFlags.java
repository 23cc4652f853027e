/*
 * Loads per-release VM flag descriptions from a remote text resource in the background and hands
 * them out through entries that never block. init keys a cache by release string: the first call
 * submits a loader to a shared pool, and every call may register a hook that runs on the Swing
 * thread once loading ends, whether it succeeded or not. The loader trims the release with
 * versionPattern, falls back to a major-version collection when the exact one is unavailable, and
 * records whether the exact one was found. Entries from getEntry read the shared Future and return
 * null until it is done. A log-line handler calls init early so loading can start before flags are
 * needed.
 */
package gcla.zvmoptions;

import gcla.api.GCLAConfig;

import gclog.parser.api.GCLogStreamHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * <code>VM Flags</code> host that provides asynchronous access to VM Flags by
 * name fetched from the remote <code>VM Flags repository</code> URL for the specified VM release.
 * <p/>
 * If the flags of the specific requested release are not available, the latest flags
 * of the matching major Java version are used instead.
 * <p/>
 * The VM flags collection is loaded asynchronously and cached per VM release.
 */
public final class VMFlags {
  private static final String ZVM_FLAGS_URL =
      "https://cdn.vendor.example/gcla2/zvm-flags/";
  /**
   * Group 1 runs from the start of the string through the last '-b' and its digits; anything after
   * that is dropped, and a string without the release marker in the pattern does not match at all.
   */
  private static final Pattern versionPattern = Pattern.compile(
      "(.*zing_.*-b[0-9]*).*"  /* version           */
  );
  private static final ExecutorService pool = Executors.newCachedThreadPool();
  /**
   * Both maps are plain HashMaps: cache is touched only under its own lock and continuations only
   * under its own, and the loader thread takes just the continuations lock.
   */
  private static final Map<String, VMFlags> cache = new HashMap<>();
  /**
   * Pending onLoad hooks per release, removed as a batch when that release's loader finishes.
   */
  private static final Map<String,List<Runnable>> continuations = new HashMap<>();

  private final Future<Map<String, VMFlag>> map;
  /**
   * True only when the exact release collection was fetched; it stays false on fallback or when
   * the release does not match versionPattern.
   */
  private final AtomicBoolean knownZVMRelease;

  private VMFlags(Future<Map<String, VMFlag>> map, AtomicBoolean knownZVMRelease) {
    this.map = map;
    this.knownZVMRelease = knownZVMRelease;
  }

  /**
   * Creates a new asynchronous {@link VMFlag}'s requester for the specified VM release
   * with VM flags being accessed from the specified VM release's <code>VM Flags
   * repository</code> URL.
   *
   * @param vm_release VM release
   * @param onLoad     optional hook run on the Swing thread once the flags are loaded
   * @return           {@link VMFlags} asynchronous {@link VMFlag} requester
   */
  public static VMFlags init(String vm_release, Runnable onLoad) {
    VMFlags result;
    synchronized (cache) {
      if ((result = cache.get(vm_release)) != null) {
        if (onLoad != null) {
          // A finished load runs the hook right away on the Swing thread; an unfinished one queues
          // it for the loader's done hook. Both under the hooks' lock, so the done hook cannot
          // take the queue between the check and the queueing.
          synchronized (continuations) {
            if (result.map.isDone()) {
              SwingUtilities.invokeLater(onLoad);
            } else {
              registerOnLoadHook(vm_release, onLoad);
            }
          }
        }
        return result;
      }
      // Registered before the loader is submitted, so the loader's done hook cannot run before
      // this hook is queued.
      registerOnLoadHook(vm_release, onLoad);
      AtomicBoolean knownZVMRelease = new AtomicBoolean(false);
      Callable<Map<String,VMFlag>> worker = new Callable<Map<String, VMFlag>>() {
        @Override
        public Map<String, VMFlag> call() throws Exception {
          Map<String, VMFlag> flags = null;
          Matcher m = versionPattern.matcher(vm_release);
          if (m.matches()) {
            // A null result, from an I/O failure or a malformed line, triggers the major-version
            // fallback chosen by release prefix, and an unlisted prefix leaves flags null; an
            // empty but readable resource gives an empty map, which counts as found.
            if ((flags = fetchFlags(m.group(1))) == null) {
              if (vm_release.startsWith("1.7.0")) {
                flags = fetchFlags("1.7-latest");
              } else if (vm_release.startsWith("1.8.0")) {
                flags = fetchFlags("1.8-latest");
              } else if (vm_release.startsWith("11")) {
                flags = fetchFlags("11-latest");
              } else if (vm_release.startsWith("13")) {
                flags = fetchFlags("13-latest");
              } else if (vm_release.startsWith("15")) {
                flags = fetchFlags("15-latest");
              }
            } else {
              knownZVMRelease.set(true);
            }
          }
          return flags;
        }
      };
      // Hooks are queued from done(), which runs once the result is set, so a hook that reads the
      // entries finds them loaded; it runs on success, failure or exception.
      FutureTask<Map<String, VMFlag>> task = new FutureTask<Map<String, VMFlag>>(worker) {
        @Override
        protected void done() {
          processRegisteredOnLoadHooks(vm_release);
        }
      };
      pool.execute(task);
      // Cached even if the load later yields null, so a failed release is not fetched again.
      result = new VMFlags(task, knownZVMRelease);
      cache.put(vm_release, result);
    }
    return result;
  }

  /* Call under synchronized(cache) */
  private static void registerOnLoadHook(String vm_release, Runnable onLoad) {
    if (onLoad != null) {
      synchronized(continuations) {
        if (!continuations.containsKey(vm_release)) {
          continuations.put(vm_release, new ArrayList<>(Arrays.asList(onLoad)));
        } else {
          continuations.get(vm_release).add(onLoad);
        }
      }
    }
  }
  private static void processRegisteredOnLoadHooks(String vm_release) {
    List<Runnable> list;
    synchronized (continuations) {
      if (!continuations.containsKey(vm_release)) {
        return;
      }
      // Removed under the lock but run outside it; invokeLater only queues each hook on the event
      // thread.
      list = continuations.remove(vm_release);
    }
    for (Runnable r : list) {
      SwingUtilities.invokeLater(r);
    }
  }
  /**
   * Initializes new {@link VMFlagEntry} for the specified VM flag name and value.
   *
   * @param flag_name flag name
   * @param value     flag value
   * @return          created {@link VMFlagEntry} for the specified VM flag name and
   * value
   */
  public VMFlagEntry getEntry(String flag_name, String value) {
    return new VMFlagEntry(flag_name, value);
  }

  private static Map<String, VMFlag> fetchFlags(String version) {
    Map<String, VMFlag> result = new HashMap<>();
    try {
      // The ZVM_FLAGS_URL key of gcla.properties, when set, replaces the default repository base.
      String base = GCLAConfig.getProperty("ZVM_FLAGS_URL");
      URL url = new URL((base == null ? ZVM_FLAGS_URL : base) + version);
      try (BufferedReader br = new BufferedReader(
          new InputStreamReader(new BufferedInputStream(url.openStream()),
              Charset.defaultCharset()))) {
        String line;
        String[] split;
        while ((line = br.readLine()) != null) {
          // Each line must split into four '|' fields, and the limit keeps any further '|' inside
          // the fourth; one short line discards the whole collection by returning null.
          if ((split = line.split("\\|", 4)).length != 4) {
            return null;
          }
          // Field order is name, type, kind, documentation, matching the VMFlag constructor; a
          // repeated name keeps the later line.
          result.put(split[0],
              new VMFlag(split[0], split[1], split[2], split[3]));
        }
      }
    } catch (IOException ex) {
      // Null rather than a partial map, so init's loader falls back to the major-version
      // collection.
      return null;
    }
    return result;
  }

  /**
   * Transforms VM release in the format of <code>'zing_<zing_version>-b<build_number>'
   * </code> to VM flags collection version matching search key.
   *
   * @param releaseVersion VM release to transform to VM flags collection version
   * @return               transformed VM release version
   */
  public static String releaseToVMVersion(String releaseVersion) {
    Matcher m = versionPattern.matcher(releaseVersion);
    // Returns the input unchanged when it does not match the pattern.
    return m.matches() ? m.group(1) : releaseVersion;
  }

  /**
   * Pairs raw VM flag value with the corresponding {@link VMFlag}.
   */
  public final class VMFlagEntry {
    private final String flagName;
    private final String value;

    private VMFlagEntry(String flagName, String value) {
      this.flagName = flagName;
      this.value = value;
    }

    /**
     * Returns raw VM flag value of this flag entry
     *
     * @return    raw VM flag value
     */
    public String getValue() {
      return value;
    }

    /**
     * Fetches {@link VMFlag} for this flag entry VM flag name.
     *
     * @return    fetched {@link VMFlag} for this flag entry VM flag name
     * if loading was successful;<br>
     * {@link VMFlag#unknown(String)} flag if the flag is not in the loaded collection<br>
     * {@code null} if the flags collection has not been loaded yet, could not be loaded,
     * or loading failed or was interrupted
     */
    public VMFlag getFlag() {
      // Never waits: while the load is still running this returns null, so callers query again
      // after their onLoad hook runs.
      if (map.isDone()) {
        try {
          Map<String, VMFlag> m;
          if ((m = map.get()) == null) {
            return null;
          }
          final VMFlag flag;
          // Distinguishes an unknown flag in a loaded collection, which gets a placeholder
          // carrying only the name, from an absent collection, which gives null.
          return (flag = m.get(flagName)) == null ? VMFlag.unknown(flagName) : flag;
        } catch (InterruptedException ex) {
          Thread.interrupted();
        } catch (ExecutionException ex) {
          Logger.getLogger(VMFlags.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
      return null;
    }

    /**
     * Reads false until the loader has fetched the exact release collection.
     */
    public boolean isKnownZVMRelease() {
      return knownZVMRelease.get();
    }

    /**
     * Returns raw VM flag value of this flag entry
     *
     * @return    raw VM flag value
     */
    @Override
    public String toString() {
      return value;
    }

  }

  /**
   * Stores full information regarding particular VM flag
   */
  public static final class VMFlag {
    /**
     * flag kind
     */
    public final String kind;
    /**
     * flag type
     */
    public final String type;
    /**
     * flag name
     */
    public final String name;
    /**
     * flag full documentation text
     */
    public final String doc;

    private VMFlag(String name, String type, String kind, String doc) {
      this.kind = kind;
      this.type = type;
      this.name = name;
      this.doc = doc;
    }

    private static VMFlag unknown(String name) {
      // Placeholder with type, kind and doc left null; only the name is known.
      return new VMFlag(name, null, null, null);
    }
  }
  /**
   * Scans GC log for "Zing release" and extracts the release version that follows it.
   * Stops reading input stream when string "Zing release" is found or after line 100
   * (whichever comes first) and schedules initialization of the ZVM options map for
   * the found Zing release.
   */
  public static final class ZVMReleaseVersionHandler implements GCLogStreamHandler {
    @Override
    public void init() {
    }

    @Override
    public boolean processLine(int lineNumber, String line) {
      int idx;
      // Line numbers above 100 end the scan.
      if (lineNumber > 100) {
        return false;
      }
      // The test is greater than zero, so a marker at index 0 is not accepted.
      if ((idx = line.indexOf("Zing release")) > 0) {
        // Looks for the colon after the 12-character marker text.
        if ((idx = line.indexOf(':', idx + 12)) > 0) {
          // Skips the colon and the character after it, drops the line's last character, then
          // trims; a line ending in ': 1.2-b3)' gives '1.2-b3'.
          String version = line.substring(idx + 2, line.length() - 1).trim();
          // No hook is passed: this only starts and caches the load, so later init calls for the
          // same release find it ready or in progress.
          VMFlags.init(version, null);
        }
        // Stops after the marker line whether or not a colon followed.
        return false;
      }
      return true;
    }
  }

}
