/*
 * Represents one GC log entry, identified by its line number in the loaded log, with a timestamp
 * that can be resolved lazily. Its lookup joins subclass-supplied content with a file position
 * provider. Log text, timestamp and file position are all fetched from the GCLog that GCLAContext
 * currently publishes, so they reflect whichever log init last installed.
 */
package gcla.model;

import gcla.model.spi.GCLogFilePositionInfoProvider;
import gcla.util.GCLogFilesSupport;

import gclog.model.api.Timestamp;

import java.nio.file.Path;

import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

public class GCLAElement implements Lookup.Provider {
    
    private Timestamp timestamp;
    private final int logLineNumber;
    private final Lookup lookup;
    
    /**
     * Subclasses add objects here to make them findable through getLookup next to the position
     * provider.
     */
    protected final InstanceContent ic = new InstanceContent();
    
    public GCLAElement(Timestamp timestamp, int logLineNumber) {
        this.timestamp = timestamp;
        this.logLineNumber = logLineNumber;
        // The content of ic comes first in the proxy, so for the same type it is found before
        // PositionProvider.
        lookup = new ProxyLookup(new AbstractLookup(ic),Lookups.fixed(new PositionProvider()));
    }
    
    public final String getRecordLogLine() {
        final GCLog gcLog = GCLAContext.lookup(GCLog.class);
        CharSequence line = gcLog.getLine(logLineNumber);
        // An empty string is returned when the log has no text for this line number.
        return line == null ? "" : line.toString();
    }
    
    /**
     * A null timestamp from the constructor is resolved from the log on the first call and cached.
     * If the log also returns null, the next call tries again.
     */
    public final synchronized Timestamp getTimestamp() {
        if (timestamp == null) {
            timestamp = GCLAContext.lookup(GCLog.class).getLogTimestampAtLine(logLineNumber);
        }
        return timestamp;
    }
    
    public final int getLogLineNumber() {
        return logLineNumber;
    }
    
    private GCLogFilesSupport.GCLogLocationInfo getLocation() {
        final GCLog gcLog = GCLAContext.lookup(GCLog.class);
        return gcLog.getGCLogLocationInfo(logLineNumber);
    }
    
    @Override
    public final Lookup getLookup() {
        return lookup;
    }

    private class PositionProvider implements GCLogFilePositionInfoProvider {

        public PositionProvider() {
        }

        @Override
        public Path getFilePath() {
            GCLogFilesSupport.GCLogLocationInfo loc = getLocation();
            return loc == null ? null : loc.getGCLogFile().getPath();
        }

        @Override
        public int getLineInFile() {
            GCLogFilesSupport.GCLogLocationInfo loc = getLocation();
            // Without a known location the line is reported as -1, and getFilePath returns null.
            return loc == null ? -1 : loc.getLineInFile();
        }
        
    }
}
