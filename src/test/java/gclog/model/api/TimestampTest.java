/*
 * Checks that Timestamp.parseAbsoluteTime gives the same epoch milliseconds for a numeric zone
 * offset with or without a colon, in both the ISO-like layout and the date-command layout, while
 * zone names such as UTC still parse.
 */
package gclog.model.api;

import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/*
 * Absolute times with a colon-separated numeric zone offset (Timestamp.parseAbsoluteTime).
 */
class TimestampTest {

    private static long ms(String date) throws Exception {
        return Timestamp.parseAbsoluteTime(date).getInUnits(TimeUnit.MILLISECONDS);
    }

    @Test
    void colonOffsetsKeepTheirMinutes() throws Exception {
        // 2023-11-14T04:30:00.300Z written in a +05:30 zone
        long utc = 1699936200300L;
        // At +05:30, 10:00:00.300 is 04:30:00.300 UTC, which is 1699936200300 ms.
        assertEquals(utc, ms("2023-11-14T10:00:00.300+0530"));
        // The date-command layouts carry no fraction of a second, so they land 300 ms before utc.
        assertAll(
                () -> assertEquals(utc, ms("2023-11-14T10:00:00.300+05:30")),
                () -> assertEquals(utc - 300, ms("Tue Nov 14 10:00:00 +05:30 2023")),
                () -> assertEquals(utc - 300, ms("Tue Nov 14 10:00:00 AM +05:30 2023")));
        // the zone-name shapes still parse
        assertEquals(1699956000000L, ms("Tue Nov 14 10:00:00 UTC 2023"));
        // 1699956000000 is 10:00:00 UTC the same day, 19800000 ms (5.5 hours) after 1699936200000.
        assertEquals(1699956000000L, ms("Tue Nov 14 10:00:00 AM UTC 2023"));
    }
}
