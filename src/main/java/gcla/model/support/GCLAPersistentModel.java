package gcla.model.support;

/**
 * Model whose state can be kept in persistent storage
 *
 */
public interface GCLAPersistentModel{
    /**
     * ID to lookup persistent model
     * @return unique name
     */
    String getPersistentID();
    
    /**
     * Should initialise the state from external storable String
     * @param status model state as String
     */
    void initFromExternalString(String status);
    
    /**
     * Must store whatever needed for the model into a String
     * @return String to store model
     */
    String toExternalString();
}
