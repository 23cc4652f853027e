package gcla.util.search;

/**
 * {@link GCLog} text search progress listener
 */
public interface SearchProgressListener {
    /**
     * Sets the max limit for the search progress ({@link GCLog} lines count).
     * Invoked before search commences.
     *
     * @param max    search progress max limit (should be {@link GCLog} lines count)
     */
    void startProgress(int max);

    /**
     * Assigns the current progress value for the search
     *
     * @param value    search progress current value
     */
    void setProgress(int value);

    /**
     * Invoked when search completes
     */
    void stopProgress();
}
