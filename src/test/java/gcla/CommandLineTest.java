/*
 * Checks the command-line jobs by running gcla.Main in a child JVM through MainProcess, with a
 * JUnit temporary directory as the working directory, and inspecting the exit code and the
 * combined output. Successful jobs exit with 0; bad arguments and failed batch runs exit with 1,
 * and bad arguments also print the usage text.
 */
package gcla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line jobs: --help, --version, listing an option's values, bad arguments, and a batch
 * run on a log that is not there.
 */
class CommandLineTest {

    /**
     * Expected first line of the help text, also expected somewhere in the output after a bad
     * argument.
     */
    private static final String USAGE = "Usage: java -jar GCLogAnalyzer2.jar [options] [<gc log file or URL>]";

    @Test
    void helpVersionValuesAndErrors(@TempDir Path dir) throws Exception {
        MainProcess help = MainProcess.run(dir, "--help");
        assertEquals(0, help.exitCode, help.output);
        // The help text must start with the usage line and list the --time-units option with its
        // argument name.
        assertTrue(help.output.startsWith(USAGE) && help.output.contains("--time-units <timeunits>"), help.output);

        MainProcess version = MainProcess.run(dir, "--version");
        assertEquals(0, version.exitCode, version.output);
        // trim removes the line break after the printed version.
        assertEquals(gcla.util.Version.VERSION, version.output.trim());

        // "?" as an option's value lists that option's values with their descriptions; only the
        // output is checked here, not the exit code.
        MainProcess values = MainProcess.run(dir, "--time-units", "?");
        assertTrue(values.output.contains("minutes") && values.output.contains("Elapsed time in minutes."), values.output);

        MainProcess fontSize = MainProcess.run(dir, "--font-size", "40");
        assertEquals(1, fontSize.exitCode, fontSize.output);
        // 40 is outside the accepted 6 to 32 range, so the run fails with exit code 1 and the
        // usage text appended.
        assertTrue(fontSize.output.contains("not within its valid range 6 to 32") && fontSize.output.contains(USAGE), fontSize.output);

        MainProcess bogus = MainProcess.run(dir, "--bogus");
        assertEquals(1, bogus.exitCode, bogus.output);
        assertTrue(bogus.output.contains("Unknown option: --bogus") && bogus.output.contains(USAGE), bogus.output);
    }

    @Test
    void batchRunOnAMissingLogFails(@TempDir Path dir) throws Exception {
        // Each batch job is given the output name "out" and a log file that does not exist in the
        // working directory; each must exit with 1 and print an "Error: " message.
        for (String job : new String[]{"--dump-raw-data", "--generate-html"}) {
            MainProcess missing = MainProcess.run(dir, job, "out", "missing.log");
            assertEquals(1, missing.exitCode, missing.output);
            assertTrue(missing.output.contains("Error: "), missing.output);
        }
    }
}
