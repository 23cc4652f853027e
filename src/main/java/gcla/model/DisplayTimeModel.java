/*
 * Formats log timestamps, given as milliseconds from the log start, either as elapsed time in a
 * chosen unit or as an absolute date in a chosen time zone. The model holds the current unit and
 * zone choice, and its setters recompute derived state and fire a change event so views can
 * redraw. Absolute times are formed by adding the timestamp to the log's absolute start time and
 * rendering the sum in the zone picked by the TZone setting.
 */
package gcla.model;

import gcla.model.support.SimpleGCLAModel;
import gcla.util.Utilities;

import gclog.model.api.Timestamp;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.Instant;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.TextStyle;

/**
 * Used to properly display timestamps in the document editors.
 *
 *
 */
public class DisplayTimeModel extends SimpleGCLAModel {

    /**
     * Month abbreviation, day of month and time to milliseconds, with no year.
     */
    private static final String SIMPLE_FORMAT = "MMM dd HH:mm:ss.SSS";

    public static enum Units {

        ABSOLUTE(null), SECONDS("sec."), MINUTES("min."), HOURS("h."), AUTO("");

        /**
         * One formatter shared by all constants, fixed to exactly three fraction digits with
         * grouping.
         */
        private static final NumberFormat format = Utilities.getNumberFormat();

        static {
            format.setGroupingUsed(true);
            format.setMaximumFractionDigits(3);
            format.setMinimumFractionDigits(3);

        }
        private final String suffix;

        Units(String suffix) {
            this.suffix = suffix;
        }

        public String getDescription() {
            // Lowercases the constant name before camel-casing it for display.
            return gclog.util.Utilities.toCamelCase(name().toLowerCase());
        }

        public TimeUnit toTimeUnit() {
            switch (this) {
                case SECONDS:
                    return TimeUnit.SECONDS;
                case MINUTES:
                    return TimeUnit.MINUTES;
                case HOURS:
                    return TimeUnit.HOURS;
                default:
                    return null;
            }
        }

        /**
         * ABSOLUTE yields null here; convertToString produces absolute output before this method
         * is reached.
         */
        public String fromMillis(long millis,boolean with_suffix) {
            if (ABSOLUTE == this) {
                return null;
            }
            // AUTO splits millis into weeks, days, hours, minutes, seconds and ms. For example,
            // 90061001 gives "1d 01h 01m 01.001s". Weeks appear only when non-zero, and days
            // appear when weeks or days are non-zero. The suffix flag is ignored in this branch.
            if (AUTO == this) {
                StringBuilder sb = new StringBuilder();
                long remains = millis;
                int ms = (int) (remains % 1000);
                remains /= 1000;
                int s = (int) (remains % 60);
                remains /= 60;
                int m = (int) (remains % 60);
                remains /= 60;
                int h = (int) (remains % 24);
                remains /= 24;
                int d = (int) (remains % 7);
                remains /= 7;
                int w = (int) remains;
                if(w > 0)
                    sb.append(w).append("w ");
                if(w > 0 || d > 0)
                    sb.append(d).append("d ");
                sb.append(String.format("%02d",h)).append("h ");
                sb.append(String.format("%02d",m)).append("m ");
                sb.append(String.format("%02d",s)).append('.');
                sb.append(String.format("%03d",ms)).append('s');
                return sb.toString();
            }
            // For fixed units the millisecond count is divided by the length of one unit: 90000 ms
            // in MINUTES is 90000/60000 = 1.5, printed as 1.500, followed by "min." when the
            // suffix is requested.
            double factor = toTimeUnit().toMillis(1);
            String res = format.format(millis / factor);
            return with_suffix ? res + " " + suffix : res;
        }
    }

    public static enum TZone {

        SYSTEM("Local System Time Zone"),
        FILE("Time Zone as in the GCLog"),
        UTC("UTC Time Zone");

        private final String descr;

        TZone(String descr) {
            this.descr = descr;
        }

        /**
         * Builds a label from the description plus the zone's full US-English name and its current
         * UTC offset. FILE reads the zone from the GCLog found in GCLAContext and adds no zone
         * part when none is available.
         */
        public String getDescription() {
            StringBuilder sb = new StringBuilder("Absolute Time: ");
            sb.append(descr);
            ZoneId zoneId = null;
            switch (this) {
                case SYSTEM:
                    zoneId = ZoneId.systemDefault();
                    break;
                case FILE:
                    GCLog gclog = GCLAContext.lookup(GCLog.class);
                    if (gclog != null) {
                        TimeZone timeZone = gclog.getTimeZone();
                        if (timeZone != null) {
                            // SHORT_IDS lets three-letter zone IDs from TimeZone be resolved,
                            // which ZoneId.of rejects on its own.
                            zoneId = ZoneId.of(timeZone.getID(), ZoneId.SHORT_IDS);
                        }
                    }
                    break;
                default:
                    break;
            }

            if (this == UTC) {
                sb.append(" (Coordinated Universal Time, UTC)");
            } else if (zoneId != null) {
                // The offset is taken at the current instant, so zones with daylight saving show
                // today's offset.
                OffsetDateTime odt = OffsetDateTime.ofInstant(Instant.now(), zoneId);
                String offset = odt.getOffset().toString();
                // A zero offset prints as "Z"; clearing it gives "UTC" rather than "UTCZ", while
                // "+02:00" gives "UTC+02:00".
                if ("Z".equals(offset)) {
                    offset = "";
                }
                sb.append(" (").append(zoneId.getDisplayName(TextStyle.FULL, Locale.US)).append(", UTC").append(offset).append(')');
            }

            return sb.toString();
        }

    }

    public static enum TimeFormat {

        SIMPLE,
        ISO_ZONED_DATE_TIME,;
    }

    protected final TimeZone logTimeZone;
    protected final long start_ts_ms;

    protected Units units;
    protected TZone tzone;

    private ZoneId zoneId;

    public DisplayTimeModel(GCLog gclog) {

        Timestamp start_ts = gclog.getAbsoluteStartTimestamp();
        // Without an absolute start time the start is 0, so absolute displays count from the Unix
        // epoch.
        this.start_ts_ms = start_ts == null ? 0 : start_ts.getInUnits(TimeUnit.MILLISECONDS);

        TimeZone gcLogTimeZone = gclog.getTimeZone();
        this.tzone = TZone.FILE;
        // With no zone in the log, the default choice becomes SYSTEM and the JVM default zone also
        // stands in for FILE.
        if (gcLogTimeZone == null) {
            Logger.getLogger(DisplayTimeModel.class.getName()).log(Level.WARNING, "Cannot get TimeZone from {0} - falling back to the system time", gclog.getName());
            tzone = TZone.SYSTEM;
            logTimeZone = TimeZone.getDefault();
        } else {
            tzone = TZone.FILE;
            logTimeZone = gcLogTimeZone;
        }

        this.units = Units.SECONDS;

        // Must run after tzone and logTimeZone are set, because zoneId is derived from both.
        updateZoneId();
    }

    public String convertToString(Timestamp ts, TimeFormat format) {
        return convertToString(getUnits(), ts, format);
    }

    public String convertToString(Units units, Timestamp ts, TimeFormat format) {
        long millis = ts.getInUnits(TimeUnit.MILLISECONDS);
        // Absolute mode bypasses the Units formatter and renders start plus offset in the current
        // zoneId.
        if (units == Units.ABSOLUTE) {
            Instant instant = DateTimeUtils.toInstant(getAbsTime(millis));
            return format == TimeFormat.SIMPLE
                    ? instant.atZone(getZoneId()).format(DateTimeFormatter.ofPattern(SIMPLE_FORMAT))
                    : instant.atZone(getZoneId()).format(DateTimeFormatter.ISO_ZONED_DATE_TIME);

        }
        return units.fromMillis(millis,true);
    }

    private Date getAbsTime(long millis) {
        return new Date(start_ts_ms + millis);
    }

    public final Units getUnits() {
        return units;
    }

    public final ZoneId getZoneId() {
        return zoneId;
    }

    public final TZone getTZone() {
        return tzone;
    }

    public void setTZone(TZone tzone) {
        this.tzone = tzone;
        // zoneId is refreshed before listeners are notified, so they read the new zone.
        updateZoneId();
        fireChange();
    }

    public void setUnits(Units units) {
        this.units = units;
        fireChange();
    }

    private void updateZoneId() {
        switch (tzone) {
            case SYSTEM:
                zoneId = ZoneId.systemDefault();
                break;
            case FILE:
                zoneId = ZoneId.of(logTimeZone.getID(), ZoneId.SHORT_IDS);
                break;
            case UTC:
                zoneId = ZoneId.of("UTC");
                break;
            default:
                // Unreachable for the three declared zones; a new TZone constant without a case
                // here fails at runtime.
                throw new InternalError();
        }
    }

}
