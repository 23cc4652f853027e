/*
 * Parses a command line by reflection over the fields declared by the concrete subclass. An
 * ArgsSwitch field is set to true when one of its keys appears. An ArgsParam field takes the next
 * argument as its value, converted by FieldSetterSupport. All other arguments go to the subclass's
 * validate. Recognized options and their values are recorded in commandLineOptions in the order
 * they are met, and the annotated fields hold values only after parse has run. Help text is built
 * from the annotations and from a text resource in which @JAR@ is replaced by the jar name.
 */
package gclog.util;

import gclog.parser.support.FieldSetterSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Argument list is expected to be of the following:<br>
 * <code>param1 [?] param2 [?] remarg0, remarg1, ...</code> <br>
 * where <code>param1</code> and <code>param2</code> are parameters, and <code>remarg0, remarg1, ...</code> is
 * list of the remaining arguments.
 *
 *<p>
 * Unrecognized arguments are added to remargs List.
 */
public abstract class CommandLineArguments {

    private final String help;
    private final String jarName;
    private final String[] commandLine;
    /**
     * Filled by parse with recognized switches, and with each parameter key followed by its value.
     */
    private final List<String> commandLineOptions;

    public CommandLineArguments(String[] commandLine, String jarName, String helpResource) {
        // A copy is taken so that later changes to the caller's array do not affect parsing.
        this.commandLine = Arrays.copyOf(commandLine, commandLine.length);
        this.jarName = jarName;
        // Resource path that printUsage reads, resolved relative to the runtime class.
        this.help = helpResource;
        this.commandLineOptions = new ArrayList<String>();
    }

    /**
     * Validates the combination of arguments
     *
     * @param remargs - remaining arguments after parameter and switches
     */
    protected abstract void validate(List<String> remargs) throws ArgumentException;

    public List<String> getCommandLine() {
        // Read-only view of the copied arguments; callers cannot change what parse sees.
        return Collections.unmodifiableList(Arrays.asList(commandLine));
    }

    public List<String> getCommandLineOptions() {
        return Collections.unmodifiableList(commandLineOptions);
    }

    public final void parse() throws ArgumentException {
        HashMap<String, Field> paramsMap = new HashMap<String, Field>();
        HashMap<String, Field> switchesMap = new HashMap<String, Field>();
        HashSet<Field> requiredFields = new HashSet<Field>();
        // Only fields declared by the runtime class are scanned, so annotated fields in
        // superclasses are ignored.
        for (Field fld : this.getClass().getDeclaredFields()) {
            ArgsParam param = fld.getAnnotation(ArgsParam.class);
            if (param != null) {
                // If a key is listed by more than one field, the field seen last owns it.
                for (String key : param.keys()) {
                    paramsMap.put(key, fld);
                }
                if (!param.isOptional()) {
                    requiredFields.add(fld);
                }
            } else {
                ArgsSwitch aswitch = fld.getAnnotation(ArgsSwitch.class);
                if (aswitch != null) {
                    for (String key : aswitch.keys()) {
                        switchesMap.put(key, fld);
                    }
                }
            }
        }

        List<String> remaining = new ArrayList<String>();

        for (int i = 0; i < commandLine.length; ++i) {
            String arg = commandLine[i];
            // Switches are looked up first, so a key present in both maps acts as a switch.
            Field sw = switchesMap.get(arg);
            if (sw != null) {
                try {
                    // The field must accept a boolean. A type mismatch surfaces as an
                    // ArgumentException.
                    sw.set(this, true);
                } catch (IllegalArgumentException ex) {
                    throw new ArgumentException(ex.getMessage());
                } catch (IllegalAccessException ex) {
                    throw new ArgumentException(ex.getMessage());
                }
                commandLineOptions.add(arg);
            } else {
                Field param = paramsMap.get(arg);
                if (param != null) {
                    // Consumes the value. For ["-f", "x.log"], i moves from 0 to 1 and "x.log" is
                    // the value.
                    ++i;
                    if (i == commandLine.length) {
                        throw new ArgumentException("Parameter " + arg + " requires an argument");
                    }
                    // A value of "?" prints that parameter's usage and ends the process with
                    // status 0, before validate runs.
                    if ("?".equals(commandLine[i])) {
                        printParamUsage(param);
                        System.exit(0);
                    }
                    try {
                        FieldSetterSupport.FieldSetter setter = FieldSetterSupport.getSetterFor(param.getType());
                        setter.setField(this, param, commandLine[i]);
                        // A parameter given twice keeps the later value, and both occurrences are
                        // recorded in the options list.
                        requiredFields.remove(param);
                        commandLineOptions.add(arg);
                        commandLineOptions.add(commandLine[i]);
                    } catch (IllegalArgumentException ex) {
                        StringBuilder sb = new StringBuilder(ex.getMessage());
                        sb.append(" when processing ").append(arg).append(" argument (value is '").append(commandLine[i]).append("'). ");
                        sb.append(" Run with '").append(arg).append(" ?' to get list of available options.");
                        throw new ArgumentException(sb.toString());
                    }
                } else {
                    // Unknown arguments go here even if they look like options.
                    remaining.add(arg);
                }
            }
        }
        // validate runs before the required-parameter check, so an exception from validate is
        // reported first.
        validate(remaining);
        if (!requiredFields.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("You need to specify following parameters:\n");
            for (Field fld : requiredFields) {
                ArgsParam param = fld.getAnnotation(ArgsParam.class);
                if (param != null) {
                    for (String key : param.keys()) {
                        sb.append(key).append('|');
                    }
                    // Drops the trailing '|'. Keys {"-o", "--out"} with param "file" print as
                    // "-o|--out file", then a tab and the help text.
                    sb.setLength(sb.length() - 1);
                    sb.append(' ').append(param.param());
                    sb.append('\t').append(param.help());
                    sb.append('\n');
                }
            }
            throw new ArgumentException(sb.toString());
        }
    }

    /**
     * Builds a one-line synopsis in declared-field order. An optional parameter with keys {"-o",
     * "--out"} and param "file" gives "[-o|--out file] ", and a switch "-v" gives "[-v] ".
     */
    public String getCommandLineOptionsHelpLine() {
        StringBuilder sb = new StringBuilder();
        for (Field fld : getClass().getDeclaredFields()) {
            ArgsParam param = fld.getAnnotation(ArgsParam.class);
            if (param != null) {
                if (param.isOptional()) {
                    sb.append('[');
                }
                for (String key : param.keys()) {
                    sb.append(key).append('|');
                }
                sb.setLength(sb.length() - 1);
                sb.append(' ');
                sb.append(param.param());
                if (param.isOptional()) {
                    sb.append(']');
                }
                sb.append(' ');
            } else {
                ArgsSwitch sw = fld.getAnnotation(ArgsSwitch.class);
                if (sw != null) {
                    sb.append('[');
                    for (String key : sw.keys()) {
                        sb.append(key).append('|');
                    }
                    sb.setLength(sb.length() - 1);
                    sb.append("] ");
                }
            }
        }
        return sb.toString();
    }

    public void printParamUsage(Field fld) {
        ArgsParam ap = fld.getAnnotation(ArgsParam.class);
        // Only the first key is shown in the usage line.
        System.out.print(ap.keys()[0] + " <" + ap.param() + ">: ");
        System.out.println(ap.help());
        Class<?> type = fld.getType();
        if (type.isEnum()) {
            System.out.println("\nFollowing values for the parameter are supported (case-insensitive):");

            @SuppressWarnings("unchecked")
            Class<? extends Enum> c = (Class<? extends Enum>) type;
            try {
                // Constants are sorted by lower-cased name using Locale.US, so the order does not
                // depend on the default locale.
                Enum[] constants = c.getEnumConstants();
                Arrays.sort(constants,
                        new Comparator<Enum>() {
                            public int compare(Enum o1, Enum o2) {
                                return o1.name().toLowerCase(Locale.US).compareTo(o2.name().toLowerCase(Locale.US));
                            }
                        }
                );
                for (Enum ec : constants) {
                    System.out.printf("\t%-30s", ec.name().toLowerCase());
                    String descr = describeEnumConstant(ec);
                    // A null description prints just the constant name.
                    System.out.println(descr == null ? "" : "- " + descr);
                }
            } catch (IllegalArgumentException ex) {
                Logger.getLogger(CommandLineArguments.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Override to provide descriptions to each enum constant.
     */
    protected String describeEnumConstant(Enum ec) {
        // The default gives no description, so only names are listed.
        return null;
    }

    public void printUsage() {
        BufferedReader br = null;
        try {
            // The help resource is decoded with the platform default charset.
            br = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream(help), Charset.defaultCharset()));
            String line;
            while ((line = br.readLine()) != null) {
                // replaceAll treats jarName as a replacement string, so '$' or '\' in it is
                // interpreted rather than copied literally.
                System.out.println(line.replaceAll("@JAR@", jarName));
            }
        } catch (IOException ex) {
            Logger.getLogger(CommandLineArguments.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    Logger.getLogger(CommandLineArguments.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
}
