package gcla.util;

/**
 * Interface for classes that can be destroyed (and should release allocated resources 
 * in order to not risk memory leaks).
 */
public interface Destroyable {
    
    /**
     * Call to remove object from system and release all held resources.
     */
    void destroy();
    
}
