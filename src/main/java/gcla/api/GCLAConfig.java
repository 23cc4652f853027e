/*
 * Keeps the application's settings in one static Properties table backed by gcla.properties in the
 * .gcla2 directory under the user's home. Reads load the file lazily on first use. Writes go
 * through storeProperty, which updates the table, notifies registered listeners on the Swing event
 * thread and schedules a delayed save. init prepares the directory, migrates a legacy file and
 * loads three persistent models, adding change listeners so that their later edits are saved. All
 * table reads and writes go through methods synchronized on the class.
 */
package gcla.api;

import gcla.model.FavoriteGraphsModel;
import gcla.model.GCLAModel;
import gcla.model.GraphsSelectorModel;
import gcla.model.RecentOpenFilesModel;
import gcla.model.support.GCLAPersistentModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class GCLAConfig {

    private static final String userHome = System.getProperty("user.home");
    private static final String configDirName   = ".gcla2";
    private static final String configFileName  = "gcla.properties";

    /**
     * Shared in-memory copy of the file; an empty table is taken to mean "not loaded yet" by
     * loadProperty.
     */
    private static final Properties             props = new Properties();
    /**
     * Single worker thread that runs the delayed file writes.
     */
    private static final ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);        
    /**
     * Pending delayed write, replaced on each change; read and assigned only inside synchronized
     * storeProperty.
     */
    private static ScheduledFuture                      task;
    /**
     * The event source is the class object because every member here is static.
     */
    private static final PropertyChangeSupport pcs = new PropertyChangeSupport(GCLAConfig.class);

    public static final String PROPERTY_SHOW_ITEM_NUM_IN_TOOLTIP   = "SHOW_ITEM_NUM_IN_TOOLTIP";
    public static final String PROPERTY_LAST_SELECTED_DIR        = "LAST_SELECTED_DIR";
    public static final String PROPERTY_DRAW_EVENT_PHASES          = "DRAW_EVENT_PHASES";
    public static final String PROPERTY_USE_GC_TYPE_SPECIFIC_SHAPES= "USE_GC_TYPE_SPECIFIC_SHAPES";

    private GCLAConfig() {
    }


    public static Path getConfigDir() {
        return Paths.get(userHome, configDirName);
    }

    public static void init() {
        File configDir = new File(userHome, configDirName);
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        // The settings file from the older location in the home directory is copied only when the
        // new file does not exist yet, so existing settings are never overwritten.
        File oldConfig = new File(userHome, ".gcla.properties");
        File newConfig = new File(configDir, configFileName);
        if(!newConfig.exists() && oldConfig.exists()){
            try {
                Files.copy(oldConfig.toPath(), newConfig.toPath());
            } catch (IOException ex) {
                Logger.getLogger(GCLAConfig.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        // Saves a persistent model's whole external string under its ID whenever the model fires a
        // change; any Throwable is caught and dropped, so saving never throws back into the
        // model's listener loop.
        ChangeListener modelsListener = new ChangeListener(){

            @Override
            public void stateChanged(ChangeEvent e) {
                try {
                    Object source = e.getSource();
                    if (source instanceof GCLAPersistentModel) {
                        GCLAPersistentModel model = (GCLAPersistentModel)source;
                        storeProperty(model.getPersistentID(), model.toExternalString());
                    }
                } catch(Throwable t){
                    
                }
            }
        };
        
        // Each model is filled from its stored string before the listener is added, so events
        // fired during this initial load do not reach the listener and trigger a save.
        init(RecentOpenFilesModel.getModel(), modelsListener);
        init(FavoriteGraphsModel.getModel(), modelsListener);
        init(GraphsSelectorModel.getModel(), modelsListener);

    }
    
    /**
     * Models that are not GCLAModel get no listener here, so they are loaded but their later
     * changes are not saved through this path.
     */
    private static void init(GCLAPersistentModel model, ChangeListener listener) {
        model.initFromExternalString(loadProperty(model.getPersistentID()));
        if (model instanceof GCLAModel) {
            ((GCLAModel)model).addChangeListener(listener);
        }

    }
    /**
     * Returns dflt when the key is absent or the stored text names no constant of dflt's enum,
     * e.g. stored "FOO" for an enum without FOO; dflt must be non-null because its class picks the
     * enum type.
     */
    public static <T extends Enum<T>> T loadEnum(String prop, T dflt) {
        String v = loadProperty(prop);
        if(v != null){
            try {
                return Enum.valueOf(dflt.getDeclaringClass(), v);
            } catch (Exception e){
                return dflt;
            }
        } else {
            return dflt;
        }
    }
    
    public static <T extends Enum<T>> void storeEnum(String prop, T val) {
        storeProperty(prop, val.name());
    }
       
    
    /**
     * Only the exact string "1" counts as active; a missing key or any other value, such as
     * "true", yields false.
     */
    public static boolean isActive(String propertyName) {
        return "1".equals(loadProperty(propertyName));
    }

    public static void setActive(String propertyName, boolean active) {
        storeProperty(propertyName, active ? "1" : "0");
    }

    public static String getProperty(String propertyName) {
        return loadProperty(propertyName);
    }
    
    public static void setProperty(String propertyName, String propertyValue) {
        storeProperty(propertyName, propertyValue);
    }
    
    
    
    public static String getLastSelectedDir() {
        return loadProperty(PROPERTY_LAST_SELECTED_DIR);
    }

    public static void setLastSelectedDir(String dir) {
        storeProperty(PROPERTY_LAST_SELECTED_DIR, dir);
    }

    /**
     * A null value removes the key. When nothing changes (removing an absent key, or setting an
     * equal value) the method returns without notifying anyone or saving.
     */
    private static synchronized void storeProperty(final String pname, final String newValue){
        
        final Object oldValue;
        if(newValue == null){
            oldValue = props.remove(pname);
            if(oldValue == null){
                return;
            }
        } else {
            // setProperty returns the previous value, which becomes the event's old value.
            oldValue = props.setProperty(pname, newValue);
            if(newValue.equals(oldValue)){
                return;
            }
        }
        // Listeners are notified later on the Swing event thread, so a caller already on that
        // thread sees the event only after its current task ends.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                pcs.firePropertyChange(pname, oldValue, newValue);
            }
        });
        
        // Debounce writes: only the last change within a second is persisted
        if(task != null){
            // Passing false lets a write that is already running finish instead of interrupting
            // it; only a write still waiting is dropped.
            task.cancel(false);            
        }
        task = exec.schedule(new Runnable() {
            @Override
            public void run() {
                File configDir = new File(userHome, configDirName);
                // Rewrites the whole file from the current table, with the directory name as the
                // header comment.
                try (FileOutputStream fos = new FileOutputStream(new File(configDir, configFileName))) {
                    props.store(fos, configDirName);
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(GCLAConfig.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(GCLAConfig.class.getName()).log(Level.SEVERE, null, ex);
                }            
            }
        }, 1, TimeUnit.SECONDS);
    }
    /**
     * The file is read only while the table is empty. A missing file is silently ignored, so as
     * long as no keys exist every call tries to read the file again.
     */
    private static synchronized String loadProperty(String pname){
        if(props.isEmpty()){
            File configDir = new File(userHome, configDirName);
            try(FileInputStream fis = new FileInputStream(new File(configDir, configFileName))) {
                props.load(fis);
            } catch (FileNotFoundException ex) {
            } catch (IOException ex) {
                Logger.getLogger(GCLAConfig.class.getName()).log(Level.SEVERE, null, ex);
            }            
        }
        return props.getProperty(pname);
    }
    /**
     * Restores the model from its stored string only if one exists, then saves the model's whole
     * state whenever comp fires a change of the named property.
     */
    public static void bind(final JComponent comp, final String property, final GCLAPersistentModel model) {
        String prop = loadProperty(model.getPersistentID());
        if(prop != null){
            model.initFromExternalString(prop);
        }
        comp.addPropertyChangeListener(property, new PropertyChangeListener(){
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                storeProperty(model.getPersistentID(), model.toExternalString());
            }
        });
    }
    /**
     * Listeners get events for the given key on the Swing event thread, and only after
     * storeProperty actually changed that key's value.
     */
    public static void addPropertyChangeListener(String property, PropertyChangeListener listener){
        pcs.addPropertyChangeListener(property, listener);
    }
    public static void removePropertyChangeListener(String property, PropertyChangeListener listener){
        pcs.removePropertyChangeListener(property, listener);
    }
}
