/*
 * Opens another application window by starting a separate JVM with the same Java home, the same
 * JVM input arguments and the same command-line options. The static initializer hands Main an
 * accessor through which Main supplies the parsed Arguments that performActionImpl later reads.
 */
package gcla.actions;

import gcla.Arguments;
import gcla.Main;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class NewWindowAction extends GCLAAction {

    static {
        // Registers the accessor when the class loads, so Main can pass in the arguments before
        // the action runs.
        Main.NewWindowActionAccessor.setInstance(new AccessorImpl());
    }

    private static final NewWindowAction action = new NewWindowAction();
    private Arguments arguments;

    private NewWindowAction() {
    }

    public static GCLAAction getAction() {
        return action;
    }

    @Override
    protected void performActionImpl() throws Exception {
        // The code source location decides the launch mode: a path ending in ".jar" is run with
        // -jar, and otherwise gcla.Main is started with this JVM's class path.
        String jarPath = Paths.get(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();

        List<String> command = new ArrayList<>();
        Path bin = Paths.get(System.getProperty("java.home"), "bin");

        command.add(bin.resolve("java").toFile().toString());
        command.addAll(runtimeMxBean.getInputArguments());
        if (jarPath.endsWith(".jar")) {
            command.add("-jar");
            command.add(jarPath);
        } else {
            command.add("-cp");
            command.add(runtimeMxBean.getClassPath());
            command.add("gcla.Main");
        }
        command.addAll(arguments.getCommandLineOptions());

        // inheritIO sends the child's output to this process's console; the child is not waited
        // for.
        new ProcessBuilder(command).inheritIO().start();
    }

    private static class AccessorImpl extends Main.NewWindowActionAccessor {

        @Override
        protected void setAgruments(Arguments args) {
            action.arguments = args;
        }
    }
}
