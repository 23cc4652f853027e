package gcla.util.search;

/**
 * Listener for asynchronous {@link GCLog} text search continuation
 */
public interface SearchTaskContinuation {
    /**
     * Invoked when text is found with matching line number passed as argument.
     *
     * @param line    matching line number
     */
    void lineFound(int line);
}
