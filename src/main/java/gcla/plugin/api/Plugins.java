/*
 * Builds, once, a combined lookup over plugin jars found in the user config's plugins directory
 * and inside the running application jar. Jars are collected by file name into one map, so a name
 * seen in the user directory is not extracted again from the application jar. Each jar with a
 * GCLAPlugin service registration gets its own class loader and lookup, which is kept only if it
 * yields a plugin. The kept lookups are merged into a ProxyLookup. initialize() reads the cached
 * lookup, so getLookup() must run first.
 */
package gcla.plugin.api;

import gcla.api.GCLAConfig;
import gcla.plugin.spi.GCLAPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * Plugins collector.
 * 
 * Scans user dir and the application jar to find all plugins, returns lookup for 
 * all GCLAPlugin implementations found.
 */
public final class Plugins {
    /**
     * A jar is considered a plugin only if it contains this service registration entry.
     */
    private static final String PLUGIN_SERVICE_NAME="META-INF/services/gcla.plugin.spi.GCLAPlugin";
    
    /**
     * Cached by the first getLookup call; written only inside that synchronized method.
     */
    private static Lookup lookup = null;
    
    private Plugins(){
        //not to be constructed
    }
    
    public static synchronized Lookup getLookup(){
        // Only the first call scans and builds; every later call returns the same instance.
        if (lookup == null){
            //ensure all found plugin files are unique
            Map<String, Path> plugins = new HashMap<>();
            // The user directory is scanned before the bundled jar so that its copy wins for a
            // shared file name.
            findPluginsInUserDir(plugins);
            findPluginsInJar(plugins);
            
            List<Lookup> lookups = initPluginsLookup(plugins.values());
            lookup = new ProxyLookup(lookups.toArray(new Lookup[0]));
        }
        return lookup;
    }

    /**
     * Uses the cached field with no null check, so calling this before getLookup throws
     * NullPointerException.
     */
    public static void initialize(){
        //run initialize once instance is created
        Collection<? extends GCLAPlugin> plugins = lookup.lookupAll(GCLAPlugin.class);
        for(GCLAPlugin plugin:plugins){
            plugin.initialize();
        }
    }
    
    private static List<Lookup> initPluginsLookup(Collection<Path> plugins){
        List<Lookup> lookups = new ArrayList<>();
        
        for(Path jar: plugins){
            try (JarFile jf = new JarFile(jar.toFile())){
                JarEntry je = jf.getJarEntry(PLUGIN_SERVICE_NAME);
                // Jars without the service entry are skipped without any log message.
                if (je ==  null) continue;
                
                //while the lookup loads the plugin, replace its class version errors
                //with a short warning; the logger settings are restored afterwards
                Logger logger = Logger.getLogger("org.openide.util.lookup.MetaInfServicesLookup");
                // Current filter and level are saved so the finally block can restore them after
                // this jar is loaded.
                Filter loggerFilter = logger.getFilter();
                Level loggerLevel = logger.getLevel();
                logger.setLevel(Level.INFO);
                logger.setFilter(new Filter(){
                    @Override
                    public boolean isLoggable(LogRecord record) {
                        Throwable thrown = record.getThrown();
                        if ( thrown != null ){
                            Throwable cause = thrown.getCause();
                            // The warning names the jar without ".jar" plus the error text from
                            // "version" onward; returning false drops the lookup's own record.
                            if ( cause != null && cause.getClass() == UnsupportedClassVersionError.class ){
                                String version = cause.getMessage().substring(cause.getMessage().indexOf("version"));
                                Logger.getLogger(Plugins.class.getName()).log(Level.WARNING, "Failed to load plugin ''{0}''. Please re-run with java that supports class files {1}", new Object[]{jar.getFileName().toString().replace(".jar", ""), version});
                                return false;
                                
                            }
                        }
                        return true;
                    }

                });
                
                try{
                    // The class loader covers the plugin jar plus the libraries listed in its
                    // manifest Class-Path.
                    Lookup pluginLookup = Lookups.metaInfServices(getClassLoaderForExtraModule(jar));
                    GCLAPlugin plugin = pluginLookup.lookup(GCLAPlugin.class);
                    // The lookup is kept only if at least one GCLAPlugin instance can be resolved
                    // from it.
                    if (plugin != null ){
                        lookups.add(pluginLookup);
                    }
                }catch(IllegalStateException th){
                    Logger.getLogger(Plugins.class.getName()).log(Level.WARNING, th.getMessage());
                }finally{
                    logger.setLevel(loggerLevel);
                    logger.setFilter(loggerFilter);
                }
            } catch (IOException | SecurityException ex) {
                // An I/O or security failure on one jar is logged and does not stop the others.
                Logger.getLogger(Plugins.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        return lookups;
    }
    
    private static void findPluginsInJar(Map<String, Path> plugins){
        try {
            ProtectionDomain pd = Plugins.class.getProtectionDomain();
            // When the classes run from a directory rather than a jar, the decoded path is not a
            // file and the method returns at once.
            String jp = pd.getCodeSource().getLocation().getPath();
            File f = new File(URLDecoder.decode( jp, Charset.defaultCharset().name()));
            if ( !f.isFile() ) return;
            
            try (JarFile jf = new JarFile(f)){
                Path tmpDir=null;
                Enumeration<JarEntry> je = jf.entries();
                while (je.hasMoreElements()){
                    JarEntry e = je.nextElement();
                    String name = e.getName();
                    // For example, the entry "plugins/foo.jar" yields the plugin name "foo.jar",
                    // taken after the last slash.
                    if ( name.startsWith("plugins") && name.endsWith(".jar") ){
                        // The temp directory is created only once the first plugin entry is found.
                        if ( tmpDir == null ){
                            tmpDir = Files.createTempDirectory("gcla");
                            tmpDir.toFile().deleteOnExit();
                        }
                        String pluginName = name.substring(name.lastIndexOf('/')+1);
                        // A name already found, whether in the user directory or in an earlier
                        // entry, is not extracted again.
                        if ( !plugins.containsKey(pluginName)){
                            Path file = extractTo(tmpDir, pluginName, jf, e);
                            plugins.put(pluginName, file);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(Plugins.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private static Path extractTo(Path tmpDir, String pluginName, JarFile jf, JarEntry e) throws IOException {
        // The extracted file keeps the plugin's name and overwrites any file already there.
        Path dst = tmpDir.resolve(pluginName);
        try (InputStream in = jf.getInputStream(e)){
            Files.copy(in, dst, StandardCopyOption.REPLACE_EXISTING);
        }
        dst.toFile().deleteOnExit();
        return dst;
    }

    private static void findPluginsInUserDir(Map<String, Path> plugins) {
        Path pluginsDir = GCLAConfig.getConfigDir().resolve("plugins");
        // If the directory is missing, no plugins are taken from the user directory.
        if ( Files.exists(pluginsDir) ){
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(pluginsDir)) {
                for (Path path: stream){
                    String filename = path.getFileName().toString();
                    // Only names ending in .jar are used; other files are ignored.
                    if ( filename.endsWith(".jar") ){
                        plugins.put(filename, path);
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(Plugins.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Returns ClassLoader with extra classes loaded
     */
    private static ClassLoader getClassLoaderForExtraModule(Path jar) throws IOException {
        List<URL> urls = new ArrayList<>();
        try (JarFile jf = new JarFile(jar.toFile())){
            urls.add(jar.toUri().toURL());
            
            //add external libs
            Manifest mf = jf.getManifest();
            if (mf != null ){
                String cp = mf.getMainAttributes().getValue("class-path");
                if ( cp != null ){
                    // Class-Path entries are split on whitespace and resolved against the plugin
                    // jar's directory; "lib/a.jar lib/b.jar" adds two URLs.
                    for (String cpe: cp.split("\\s+")){
                        Path lib = jar.getParent().resolve(cpe);
                        urls.add(lib.toUri().toURL());
                    }
                }
            }
        }
        // The system class loader is the parent, so plugin classes can resolve application classes
        // through it.
        return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader());
    }
}
