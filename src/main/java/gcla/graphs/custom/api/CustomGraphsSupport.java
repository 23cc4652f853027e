package gcla.graphs.custom.api;
// TEMPORARY BRIDGE: replaced by the real class
import gcla.graphs.GraphsDescription;
import gcla.graphs.custom.spi.CustomGraphsDescription;
import java.util.Collection;
import java.util.Collections;
public final class CustomGraphsSupport {
    public static Collection<? extends GraphsDescription> createGraphsDescriptions(CustomGraphsDescription d) { return Collections.emptyList(); }
}
