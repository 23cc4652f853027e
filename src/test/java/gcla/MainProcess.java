package gcla;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs gcla.Main in a child JVM (Main ends with System.exit), in a given working directory and
 * with the tests' user.home, and keeps its exit code and its output (stdout and stderr).
 */
final class MainProcess {

    final int exitCode;
    final String output;

    private MainProcess(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    static MainProcess run(Path workDir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + System.getProperty("user.home"),
                "gcla.Main"));
        command.addAll(Arrays.asList(args));
        Path outFile = workDir.resolve("main-output.txt");
        Process process = new ProcessBuilder(command)
                .directory(workDir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(outFile.toFile())
                .start();
        process.getOutputStream().close();
        if (!process.waitFor(180, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("gcla.Main " + String.join(" ", args) + " did not exit: " + Files.readString(outFile));
        }
        return new MainProcess(process.exitValue(), Files.readString(outFile));
    }
}
