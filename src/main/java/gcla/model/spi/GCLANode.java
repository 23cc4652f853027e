package gcla.model.spi;

/**
 * Named node.
 */
public interface GCLANode {
    String getName();
}
