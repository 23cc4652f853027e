/*
 * Checked exception carrying a message about an invalid command line.
 */
package gclog.util;

public final class ArgumentException extends Exception {

    public ArgumentException(String message) {
        super(message);
    }
}
