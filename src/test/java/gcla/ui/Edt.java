/*
 * Helpers for tests that drive Swing. onEdt runs a Callable on the event dispatch thread, waits
 * for it, and hands back its result. await repeats onEdt until the result is not null. find
 * searches a component tree depth-first. Only static members are offered; the private constructor
 * stops instances being made.
 */
package gcla.ui;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/** Calls on the event dispatch thread, for the tests that drive the window. */
final class Edt {

    private Edt() {
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The AtomicReference carries the result from the EDT back to the calling thread.
                // A checked exception is wrapped, and invokeAndWait reports it to the caller as an
                // InvocationTargetException.
                result.set(call.call());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        return result.get();
    }

    /** Calls on the EDT every 100 ms until the result is not null (a minute at most). */
    static <T> T await(Callable<T> call) throws Exception {
        T result = null;
        for (int i = 0; i < 600 && result == null; i++) {
            Thread.sleep(100);
            result = onEdt(call);
        }
        assertNotNull(result);
        return result;
    }

    static <T> T find(Container container, Class<T> type) {
        return find(container, type, c -> true);
    }

    static <T> T find(Container container, Class<T> type, Predicate<T> test) {
        for (Component c : container.getComponents()) {
            // A matching component is returned before its children are searched, so the result is
            // the first match in depth-first order, or null if none matches.
            T found = type.isInstance(c) && test.test(type.cast(c)) ? type.cast(c)
                    : c instanceof Container ? find((Container) c, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
