/*
 * Turns a double value into the text shown as its label.
 */
package gcla.graphs;

public interface GCLogRecordLabelConverter {
    String convert (double data);
}
