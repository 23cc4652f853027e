package gcla.util;

/**
 * GClogAnalyzer2 version string.
 *
 */
public class Version {

    /**
     * Version string.
     */
    public static final String VERSION = "GCLogAnalyzer2 development version from 07/26/21 (zvm-dev-3545)";
    
    /**
     * Name of the jar file that results from building this project.
     */
    public static final String JARFILE_NAME = "GCLogAnalyzer2.jar";

}
