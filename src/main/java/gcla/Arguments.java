/*
 * Defines the command-line options and checks them after parsing. The annotated fields are the
 * options declared to the base class, and `validate` receives the leftover arguments and checks
 * them together with those fields. Its checks run in a fixed order: handle `--version`, parse
 * `--image-size` into `width` and `height`, range-check the font size, reject unknown dash
 * options, warn about an ignored flag, then take the first positional argument as `uri`.
 * `describeEnumConstant` supplies help text for the constants of the time-zone and time-unit enums
 * and leaves every other enum to the base class.
 */
package gcla;

import gcla.model.DisplayTimeModel;
import gcla.util.Version;

import gclog.util.ArgsParam;
import gclog.util.ArgsSwitch;
import gclog.util.ArgumentException;
import gclog.util.CommandLineArguments;
import gclog.util.Utilities;

import java.util.List;

import org.threeten.bp.ZoneId;

public final class Arguments extends CommandLineArguments {

    /**
     * Set in `validate` from the first leftover argument; stays null when no positional argument
     * is given.
     */
    public String uri = null;

    @ArgsSwitch(keys = {"-h", "--help"}, help = "Print out usage information and exit")
    public boolean help = false;

    @ArgsSwitch(keys = {"-v", "--version"}, help = "Print out version information and exit")
    public boolean version = false;

    @ArgsParam(keys = {"--generate-html"}, param = "dir", isOptional = true,
            help = "Generate simple HTML page with all the graphs extracted from the GC Log and exit")
    public String htmlDumpDir;

    @ArgsParam(keys = {"--image-size"}, param = "dimensions", isOptional = true,
            help = "Resize generated PNG image files to the specified dimensions")
    public String dimensions;

    @ArgsParam(keys = {"--process-matched-sequences", "-m"}, param = "yes|no|ask", isOptional = true,
            help = "Either process a single log file or all logs from the same run (rotated sequences) found")
    public String processMachedSequences;

    @ArgsParam(keys = {"--dump-raw-data"}, param = "dir", isOptional = true,
            help = "Dump all data extracted from the GC Log in json format and exit")
    public String dumpRawDataDir;

    @ArgsParam(keys = {"--font-size"}, param = "font", isOptional = true, help = "Font Size of UI elements")
    public Integer fontSize;

    @ArgsParam(keys = "--time-units", param = "timeunits", isOptional = true,
            help = "Time Units to use with --generate-html and/or with --dump-raw-data")
    public DisplayTimeModel.Units timeUnits;

    @ArgsParam(keys = "--time-zone", param = "timezone", isOptional = true,
            help = "Time Zone to use with --generate-html and/or with --dump-raw-data")
    public DisplayTimeModel.TZone timeZone;

    /**
     * Used only when `--image-size` parses; otherwise these stay at 1024 by 768.
     */
    public int width = 1024;
    public int height = 768;

    /**
     * Passes the raw arguments, the jar name and the extra help text unchanged to the base class.
     */
    public Arguments(String[] args, String jar_name, String more_help) {
        super(args, jar_name, more_help);
    }

    @Override
    protected void validate(List<String> remaining) throws ArgumentException {

        // Checked before any other rule, so `-v` prints the version and exits with status 0 even
        // when other options are invalid.
        if (version) {
            System.out.println(Version.VERSION);
            System.exit(0);
        }

        // Image dimensions only apply to generated HTML, so `--image-size` without
        // `--generate-html` is an error.
        if (htmlDumpDir == null && dimensions != null) {
            throw new ArgumentException("--image-size requires --generate-html");
        }

        if (dimensions != null) {
            // The text is split at the first 'x'. For example, "800x600" gives p = 3, width 800
            // and height 600. "x600" (p = 0) and "800" (p = -1) skip parsing and fail below.
            int p = dimensions.indexOf('x');
            boolean parsed = false;
            if (p > 0) {
                try {
                    Integer w = Utilities.parseInt(dimensions.subSequence(0, p));
                    Integer h = Utilities.parseInt(dimensions.subSequence(p+1, dimensions.length()));
                    // Both a null result and a NumberFormatException leave `parsed` false, and
                    // `width` and `height` keep their defaults.
                    if (w != null && h != null) {
                        width = w;
                        height = h;
                        parsed = true;
                    }
                } catch (NumberFormatException x) {
                    // parsed == false
                }
            }
            if (!parsed) {
                throw new ArgumentException("dimensions should be specified in the following format: "
                        + "<width>x<height>, where <width> and <height> are integer numbers");
            }
        }

        // The bounds are inclusive: 6 and 32 pass, while 5 and 33 are rejected.
        if (fontSize != null && (fontSize < 6 || fontSize > 32)) {
            throw new ArgumentException("Value " + fontSize + " of the --font-size parameter is not "
                    + "within its valid range 6 to 32.");
        }

        // Any leftover argument that starts with '-' is an option the base class did not match,
        // including a lone "-".
        for (String arg : remaining) {
            if (arg.startsWith("-")) {
                throw new ArgumentException("Unknown option: " + arg);
            }
        }

        // This is only a warning: without `--generate-html` or `--dump-raw-data`, startup
        // continues and the flag has no effect.
        if (processMachedSequences != null &&
                htmlDumpDir == null && dumpRawDataDir == null) {
            System.err.println("Warning: --process-matched-sequences/-m flag is ignored when GCLA2 is started in UI mode");
        }

        // Only the first leftover argument is taken, and it is removed from the list. Any further
        // positional arguments stay in `remaining` and are not used here.
        if (!remaining.isEmpty()) {
            uri = remaining.remove(0);
        }
    }

    @Override
    protected String describeEnumConstant(Enum value) {
        // The enum type is matched by its declaring class so that constants of other enums fall
        // through to the base class.
        if (DisplayTimeModel.TZone.class.equals(value.getDeclaringClass())) {
            DisplayTimeModel.TZone v = (DisplayTimeModel.TZone)value;
            switch (v) {
                // Every constant of each enum needs its own case; a constant without one reaches
                // `default` and throws InternalError when help is described.
                case FILE:
                    return "TimeZone from the GC Log File (default).";
                case UTC:
                    return "Coordinated Universal Time.";
                case SYSTEM:
                    // The zone is read when the help text is built, so the text shows the JVM's
                    // current default zone.
                    return "User TimeZone (currently set to " + ZoneId.systemDefault() + "). "
                            + "Could be set with -Duser.timezone=<zone> java option.";
                default:
                    throw new InternalError();
            }
        }
        if (DisplayTimeModel.Units.class.equals(value.getDeclaringClass())) {
            DisplayTimeModel.Units v = (DisplayTimeModel.Units)value;
            switch (v) {
                case ABSOLUTE:
                    return "Absolute time in TimeZone, specified with the --time-zone "
                            + "(default time zone is 'file').";
                case AUTO:
                    return "Elapsed time in human-readable format.";
                case SECONDS:
                    return "Elapsed time in seconds (default).";
                case MINUTES:
                    return "Elapsed time in minutes.";
                case HOURS:
                    return "Elapsed time in hours.";
                default:
                    throw new InternalError();
            }
        }

        return super.describeEnumConstant(value);
    }
}
