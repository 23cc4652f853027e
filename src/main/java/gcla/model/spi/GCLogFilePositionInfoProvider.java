package gcla.model.spi;

import java.nio.file.Path;

/**
 * Provider for information about position of a particular element in the GC log file
 * 
 */
public interface GCLogFilePositionInfoProvider {
    /**
     * path to the file
     */
    Path getFilePath();

    /**
     * which particular line in the file
     */
    int getLineInFile();
}
