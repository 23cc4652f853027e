package gcla.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * A setting is written to ~/.gcla2/gcla.properties and read back from there after a restart.
 */
class GCLAConfigStoreTest {

    @Test
    void settingIsKeptAcrossRestart() throws Exception {
        Path file = GCLAConfig.getConfigDir().resolve("gcla.properties");
        Files.createDirectories(file.getParent());
        String value = "kept-" + System.nanoTime();
        GCLAConfig.setProperty("test.setting", value);
        // the write is debounced by a second
        Properties stored = new Properties();
        for (int i = 0; i < 50 && !value.equals(stored.getProperty("test.setting")); i++) {
            Thread.sleep(100);
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    stored.load(in);
                }
            }
        }
        // a restart starts with no settings in memory
        Field props = GCLAConfig.class.getDeclaredField("props");
        props.setAccessible(true);
        ((Properties) props.get(null)).clear();
        assertEquals(value, GCLAConfig.getProperty("test.setting"));
    }
}
