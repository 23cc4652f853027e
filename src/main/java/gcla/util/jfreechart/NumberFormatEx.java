package gcla.util.jfreechart;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Base of the chart's number formats: a subclass supplies only
 * format(double, StringBuffer, FieldPosition). Parsing is not supported.
 */
public abstract class NumberFormatEx extends NumberFormat {

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return format((double) number, toAppendTo, pos);
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        throw new UnsupportedOperationException();
    }

    /**
     * Formats the value with grouping and as many fraction digits as a
     * tick unit of the given size needs.
     */
    protected String formatNumberForUnitSize(double value, double unitSize) {
        final int fractionDigits = Math.max(0, -(int) Math.floor(Math.log10(unitSize)));
        final DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        format.setMinimumFractionDigits(fractionDigits);
        format.setMaximumFractionDigits(fractionDigits);
        return format.format(value);
    }
}
