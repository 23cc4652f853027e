package gcla.plugin.spi;

/**
 * Common interface of all GCLA plugins.
 * 
 * This interface should not be implemented directly. Instead, plugins should
 * implement either one of the specific interfaces defining specific capabilities
 * of this plugin or should subclass some of plugin base classes.
 */
public interface GCLAPlugin {
    /**
     * This method will be called after plugin is instantiated by
     * platform loader. No initialization should be done inside of plugin
     * constructor, and all required initialization should be done inside of
     * this method.
     *
     * If any error occur during initialization this plugin should throw an exception
     * of this class.
     *
     * @throws IllegalStateException if an error occurs during plugin initialization
     */
    void initialize() throws IllegalStateException;
    
    /**
     * Version of this plugin. It will be used for logging errors as well
     * as providing this information to user on the UI.
     * @return The version of this plugin in a form: <MAJOR>.<MINOR>.<PATCH>
     */
    String getVersion();
}
