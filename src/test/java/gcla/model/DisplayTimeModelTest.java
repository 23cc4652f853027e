package gcla.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gclog.model.api.Timestamp;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * AUTO units print a log time of 1.005 s with three-digit milliseconds, as convertToString does.
 */
class DisplayTimeModelTest {

    @Test
    void autoUnitsPrintThreeDigitMillis() {
        long millis = Timestamp.of(1.005, TimeUnit.SECONDS).getInUnits(TimeUnit.MILLISECONDS);
        assertEquals("00h 00m 01.005s", DisplayTimeModel.Units.AUTO.fromMillis(millis, true));
    }
}
