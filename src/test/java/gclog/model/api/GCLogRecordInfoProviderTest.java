package gclog.model.api;

import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.util.Utilities;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/*
 * Field descriptions (tooltips) come from each record class's resource bundle.
 */
class GCLogRecordInfoProviderTest {

    @Test
    void everyFieldOfEveryRecordClassHasBundleDescriptions() {
        // the fields the tables show (public, not static) of the registered record classes
        Set<String> bundles = new HashSet<>();
        for (Class<? extends GCLogRecord> k : Utilities.allGCLARecordClasses()) {
            for (Field f : k.getDeclaredFields()) {
                GCLogDataRecord a = k.getAnnotation(GCLogDataRecord.class);
                if (a == null || a.propertyFile().isEmpty() || !Modifier.isPublic(f.getModifiers()) || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                bundles.add(a.propertyFile());
                assertNotEquals(f.getName(), GCLogRecordInfoProvider.getFieldShortDescription(f), k + " " + f.getName());
                assertNotEquals(f.getName(), GCLogRecordInfoProvider.getFieldLongDescription(f), k + " " + f.getName());
            }
        }
        assertEquals(15, bundles.size());
    }
}
