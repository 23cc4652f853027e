/*
 * Operations of a text search: start, step forward or back, and cancel.
 */
package gcla.model;

public interface TextSearchContext {

    void find();

    void findNext();

    void findPrevious();

    void cancel();

}
