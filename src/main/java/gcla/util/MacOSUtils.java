/*
 * Sets the macOS dock icon through method handles to com.apple.eawt.Application, so nothing here
 * links to that class directly; on other platforms, or on any failure, the call silently does
 * nothing.
 */
package gcla.util;

import java.awt.Image;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public final class MacOSUtils {

    private MacOSUtils() {
    }

    public static void setApplicationDockIcon(Image image) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Class<?> klass = Class.forName("com.apple.eawt.Application");
            MethodType mt = MethodType.methodType(klass);
            MethodHandle mh = lookup.findStatic(klass, "getApplication", mt);
            Object app = mh.invoke();
            mt = MethodType.methodType(void.class, Image.class);
            mh = lookup.findVirtual(klass, "setDockIconImage", mt);
            mh.invoke(app, image);
        } catch (Throwable e) {
            // ignore
        }
    }

}
