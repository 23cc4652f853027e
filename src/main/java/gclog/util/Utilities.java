/*
 * Static helpers for reading GC logs: finding record classes through the parsers registered in the
 * default Lookup, parsing numbers, booleans and space-separated words straight from CharSequence
 * slices, guessing a time zone from a printed time, and downloading a log over HTTP. The parsing
 * helpers take CharSequence so callers can pass subsequences of a line without first making
 * Strings. splitWords hands back one shared WordsList that each call clears and refills, so a
 * result is only valid until the next call and only one thread may use it. For downloads,
 * createTempFileForURI creates the target file inside a new directory, downloadGCLogFile or
 * downloadFile fills it, and on cancellation downloadFile deletes both the file and that
 * directory.
 */
package gclog.util;

import gclog.model.spi.GCLogRecord;
import gclog.parser.spi.GCLogLineParser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.openide.util.Lookup;

public final class Utilities {

    /**
     * Holds 10^0 through 10^9, indexed by the number of fractional digits parseDouble has read;
     * nine digits is the most the table covers.
     */
    private static final int[] POWERS_OF_10 = { 1, 10, 100, 1000, 10_000, 100_000, 1000_000, 10_000_000, 100_000_000, 1000_000_000 };

    private Utilities() {
    }

    /**
     * Builds the list anew on every call, in the order lookupAll returns the parsers; parsers
     * whose class is not nested in another class add nothing.
     */
    public static List<Class<? extends GCLogRecord>> allGCLARecordClasses() {
        List<Class<? extends GCLogRecord>> list = new ArrayList<>();
        Collection<? extends GCLogLineParser> parsers = Lookup.getDefault().lookupAll(GCLogLineParser.class);
        for (GCLogLineParser parser : parsers) {
            @SuppressWarnings("unchecked")
            Class<? extends GCLogRecord> enclosingClass = (Class<? extends GCLogRecord>) parser.getClass().getEnclosingClass();
            if (enclosingClass != null) {
                list.add(enclosingClass);
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Compares simple class names ignoring case and returns the first match in lookup order, or
     * null when none matches.
     */
    public static Class<? extends GCLogRecord> findGCLARecordClass(String tableName) {
        for (Class<? extends GCLogRecord> recordClass : Utilities.allGCLARecordClasses()) {
            if (recordClass.getSimpleName().equalsIgnoreCase(tableName)) {
                return recordClass;
            }
        }
        return null;
    }

    /**
     * Splits on StringTokenizer's default whitespace, upper-cases each word's first character and
     * joins the words with single spaces, so "young  gen pause" becomes "Young Gen Pause"; input
     * with no words gives "".
     */
    public static String toCamelCase(String line) {
        StringBuilder sb = new StringBuilder();
        StringTokenizer tokenizer = new StringTokenizer(line);
        while (tokenizer.hasMoreTokens()) {
            String word = tokenizer.nextToken();
            char first = word.charAt(0);
            sb.append(Character.toUpperCase(first));
            sb.append(word.substring(1)).append(' ');
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Parses a float value from the given {@link CharSequence}. Note that this method only parses
     * a number that can be expressed in a decimal form. Any number that has an exponent part
     * introduced by a lowercase {@code 'e'} is parsed by using {@link Double#parseDouble}.
     *
     * @param num
     * @return the parsed float number, or {@code null} if the input number contains no characters
     * (that is, the input sequence is of length zero) or if it represents a minus sign only
     * @throws NumberFormatException If the char sequence does not contain a parsable float
     */
    public static Float parseFloat(CharSequence num) throws NumberFormatException {
        // Narrows the double result, so the float carries only float precision.
        Double result = parseDouble(num);
        return result == null ? null : result.floatValue();
    }

    /**
     * Parses a double value from the given {@link CharSequence}.
     *
     * @param num
     * @return the parsed double number, or {@code null} if the input number contains no characters
     * (that is, the input sequence is of length zero) or if it represents a minus sign only
     * @throws NumberFormatException If the char sequence does not contain a parsable double
     */
    public static Double parseDouble(CharSequence num) throws NumberFormatException {
        int len = num.length();
        if (len == 0 || "-".contentEquals(num)) {
            return null;
        }
        // state 0 expects an optional sign, 1 reads integer digits into r1, and 2 reads fractional
        // digits into r2, counting them in p.
        int state = 0;
        long r1 = 0;
        long r2 = 0;
        int sign = 1;
        int p = 0;
        for (int i = 0; i < len; i++) {
            char c = num.charAt(i);
            switch (state) {
                case 0:
                    // Parsing sign
                    state = 1;
                    // Any character other than '-' falls through into case 1, so the first
                    // character is handled there as a digit or separator.
                    if ('-' == c) {
                        sign = -1;
                        break;
                    }
                case 1:
                    // Parsing left part
                    if (('0' <= c) && (c <= '9')) {
                        r1 = r1 * 10 + (c - '0');
                    } else if ((c == '.') || (c == ',')) {
                        state = 2;
                    } else if ('e' == c) {
                        // Any number containing a lowercase 'e' is handed to Double.parseDouble as
                        // a whole, so a leading sign and a comma get no special handling there.
                        return Double.parseDouble(num.toString());
                    } else {
                        throw new NumberFormatException("Unable to parse double");
                    }
                    break;
                case 2:
                    // Parsing right part
                    if (('0' <= c) && (c <= '9')) {
                        r2 = r2 * 10 + (c - '0');
                        p++;
                    } else if ('e' == c) {
                        return Double.parseDouble(num.toString());
                    } else {
                        throw new NumberFormatException("Unable to parse double");
                    }
                    break;
                default:
                    // state is only ever set to 0, 1 or 2, so this branch is not reached.
                    throw new InternalError();
            }
        }
        // too many fractional digits for the lookup table
        if (p >= POWERS_OF_10.length) {
            return Double.parseDouble(num.toString());
        }
        // For "-12.5": sign = -1, r1 = 12, r2 = 5, p = 1, giving -(12 + 5 / 10.0) = -12.5.
        return sign * (r1 + ((double) r2) / POWERS_OF_10[p]);
    }

    /**
     * Parses a short value from the given {@link CharSequence}.
     *
     * @param num
     * @return the parsed short number, or {@code null} if the input number contains no characters
     * (that is, the input sequence is of length zero) or if it represents a minus sign only
     * @throws NumberFormatException If the char sequence does not contain a parsable short
     */
    public static Short parseShort(CharSequence num) throws NumberFormatException {
        // shortValue keeps the low 16 bits, so 40000 comes back as -25536.
        Integer result = parseInt(num);
        return result == null ? null : result.shortValue();
    }

    /**
     * Returns true only for "true" in any mix of case with no surrounding spaces; null and every
     * other input give false, never null.
     */
    public static Boolean parseBoolean(CharSequence val) {
        return (val != null) && (val.length() == 4)
                && ((val.charAt(0) == 't') || (val.charAt(0) == 'T'))
                && ((val.charAt(1) == 'r') || (val.charAt(1) == 'R'))
                && ((val.charAt(2) == 'u') || (val.charAt(2) == 'U'))
                && ((val.charAt(3) == 'e') || (val.charAt(3) == 'E'));
    }

    /**
     * Parses an integer value from the given {@link CharSequence}.
     *
     * @param num
     * @return the parsed int number, or {@code null} if the input number contains no characters
     * (that is, the input sequence is of length zero) or if it represents a minus sign only
     * @throws NumberFormatException If the char sequence does not contain a parsable integer
     */
    public static Integer parseInt(CharSequence num) throws NumberFormatException {
        int len = num.length();
        if (len == 0 || "-".contentEquals(num)) {
            return null;
        }
        long r = 0;
        int i = 0;
        boolean negative = false;
        // Only a leading '-' is taken as a sign; a '+' or a '-' anywhere else reaches the digit
        // check and throws.
        if (num.charAt(0) == '-') {
            negative = true;
            i = 1;
        }
        for (; i < len; i++) {
            char c = num.charAt(i);
            if (('0' <= c) && (c <= '9')) {
                r = r * 10 + (c - '0');
            } else {
                throw new NumberFormatException("Unable to parse integer");
            }
            if (r > (negative ? 1L + Integer.MAX_VALUE : Integer.MAX_VALUE)) {
                throw new NumberFormatException("Integer out of range");
            }
        }
        return (int) (negative ? -r : r);
    }

    /**
     * Works like parseInt with a long result; a value past the long range is not caught.
     */
    public static Long parseLong(CharSequence num) throws NumberFormatException {
        int len = num.length();
        if (len == 0 || "-".contentEquals(num)) {
            return null;
        }
        long r = 0;
        int i = 0;
        boolean negative = false;
        if (num.charAt(0) == '-') {
            negative = true;
            i = 1;
        }
        for (; i < len; i++) {
            char c = num.charAt(i);
            if (('0' <= c) && (c <= '9')) {
                r = r * 10L + (c - '0');
            } else {
                throw new NumberFormatException("Unable to parse long");
            }
        }
        return negative ? -r : r;
    }

    /**
     * Strips only the space character, not tabs or other whitespace; an all-space or empty input
     * gives an empty subsequence, since s ends past e.
     */
    public static CharSequence trim(CharSequence line) {
        int s = 0;
        int e = line.length() - 1;
        for(; s <= e && line.charAt(s) == ' '; s++) ;
        for(; e >= s && line.charAt(e) == ' '; e--) ;
        return line.subSequence(s, e + 1);
    }

    /**
     * A single threaded "list of words".
     */
    public static class WordsList {

        /**
         * Slots from index size onward may still hold words from before the last clear; get does
         * not check idx against size.
         */
        private CharSequence[] words;

        private int size;

        private int limit;

        public WordsList(int initialLimit) {
            limit = initialLimit;
            words = new CharSequence[limit];
            size = 0;
        }

        public void clear() {
            size = 0;
        }

        public int size() {
            return size;
        }

        public CharSequence get(int idx) {
            return words[idx];
        }

        /**
         * When full, the capacity doubles and the first size words are copied into the new array.
         */
        public void add(CharSequence word) {
            if (size == limit) {
                limit = limit * 2;
                CharSequence[] new_words = new CharSequence[limit];
                System.arraycopy(words, 0, new_words, 0, size);
                words = new_words;
            }
            words[size++] = word;
        }
    }

    /**
     * The single instance that every splitWords call clears and returns.
     */
    private static final WordsList words = new WordsList(100);

    /**
     * Splits on spaces and emits each ':' as a word of its own, so "a b:c" gives "a", "b", ":",
     * "c"; runs of spaces produce no empty words.
     */
    public static WordsList splitWords(CharSequence string) {
        int word_start = 0;
        boolean inWord = false;
        words.clear();
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == ' ') {
                if (inWord) {
                    words.add(string.subSequence(word_start, i));
                    inWord = false;
                }
            } else if (c == ':') {
                if (inWord) {
                    words.add(string.subSequence(word_start, i));
                }
                words.add(":");
                inWord = false;
                // The next non-separator character resets word_start anyway, so this assignment
                // does not change the result.
                word_start = i + 1;
            } else {
                if (!inWord) {
                    inWord = true;
                    word_start = i;
                }
            }
        }
        if (inWord) {
            words.add(string.subSequence(word_start, string.length()));
        }
        return words;
    }

    /**
     * Counts as splitWords splits, including one for each ':', so "a b:c" counts 4 and equals the
     * size splitWords would return.
     */
    public static int countWords(CharSequence string) {
        int count = 0;
        boolean inWord = false;
        for (int i = 0; i < string.length(); i++) {
            switch (string.charAt(i)) {
                case ' ':
                    inWord = false;
                    break;
                case ':':
                    inWord = false;
                    count++;
                    break;
                default:
                    if (!inWord) {
                        inWord = true;
                        count++;
                    }
            }
        }
        return count;
    }

    /**
     * Tries to guess the time zone based on timestamp and time string.
     *
     * @param timestamp
     * @param time
     * @return the guessed time zone, or {@code null} if it was not possible to guess it
     */
    public static TimeZone guessTimeZone(long timestamp, CharSequence time) {
        // Expects 6 space-separated fields, with a 24-hour time in field 3, or 7 fields, where
        // fields 3 and 4 are a 12-hour time and its AM/PM marker; the zone is always the
        // second-to-last field.
        String[] chunks = time.toString().split(" +");
        if (chunks.length != 6 && chunks.length != 7) {
            return null;
        }
        String tz_abbr = chunks[chunks.length - 2];
        // A numeric offset such as "+0200" maps straight to the zone "GMT+0200" without any
        // lookup.
        if (tz_abbr.startsWith("+") || tz_abbr.startsWith("-")) {
            return TimeZone.getTimeZone("GMT" + tz_abbr);
        }
        String hms = chunks.length == 6 ? chunks[3] : chunks[3] + " " + chunks[4];
        DateFormat df = chunks.length == 6
                ? new SimpleDateFormat("HH:mm:ss", Locale.ROOT)
                : new SimpleDateFormat("hh:mm:ss a", Locale.ROOT);
        Date date = new Date(timestamp);
        // Rows of getZoneStrings hold the zone ID at 0 and the short standard and daylight names
        // at 2 and 4, so the first pass matches tz_abbr against an ID or either short name.
        int[] fld_idx = new int[]{0, 2, 4};
        // try with time zone
        for (int i : fld_idx) {
            TimeZone zone;
            if ((zone = timeZoneLookup(hms, df, date, tz_abbr, i)) != null) {
                return zone;
            }
        }
        // only time
        for (int i : fld_idx) {
            TimeZone zone;
            if ((zone = timeZoneLookup(hms, df, date, null, i)) != null) {
                return zone;
            }
        }
        return null;
    }

    /**
     * Sets each candidate zone on df, so df's zone is changed as a side effect; the first zone, in
     * getZoneStrings order, whose formatting of date equals hms wins.
     */
    private static TimeZone timeZoneLookup(String hms, DateFormat df, Date date, String tz, int idx) {

        DateFormatSymbols symbols = DateFormatSymbols.getInstance();

        for (String[] zi : symbols.getZoneStrings()) {
            if (tz == null || tz.equals(zi[idx])) {
                TimeZone zone = TimeZone.getTimeZone(zi[0]);
                df.setTimeZone(zone);
                String hms_from_tz = df.format(date);
                if (hms_from_tz.equals(hms)) {
                    return zone;
                }
            }
        }
        return null;
    }

    /**
     * The file takes the last segment of the URI path as its name and sits in a fresh temporary
     * directory whose name starts with "gcla", which downloadFile removes on cancellation.
     */
    public static Path createTempFileForURI(URI uri) throws IOException {
        Path dir = Files.createTempDirectory("gcla");
        String fname = uri.getPath();
        fname = fname.substring(fname.lastIndexOf("/") + 1);
        return Files.createFile(dir.resolve(fname));
    }

    /**
     * Returns null without downloading when the first part of the content matches fewer than two
     * of the four header phrases; otherwise the whole file is fetched over a second connection.
     */
    public static Path downloadGCLogFile(URI from, Path to, ProgressModel progressModel) throws IOException {
        try {
            HttpURLConnection con = (HttpURLConnection) from.toURL().openConnection();
            try {
                con.setRequestMethod("GET");
                // try first to download only the first 10KB of data, to determine if it's a GC log or not
                con.setRequestProperty("Range", "bytes=0-10240");
                List<String> lines = new ArrayList<String>(Arrays.asList(new String[]{"zing release", "machine name", "start time", "java arguments"}));
                try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), Charset.defaultCharset()))) {
                    String str;
                    // Lines are trimmed and lower-cased before matching, and each line can tick
                    // off at most one phrase because of the break; reading stops once every phrase
                    // is found or the stream ends.
                    while (!lines.isEmpty() && (str = br.readLine()) != null) {
                        str = str.trim().toLowerCase();
                        for (Iterator<String> it = lines.iterator(); it.hasNext();) {
                            if (str.contains(it.next())) {
                                it.remove();
                                break;
                            }
                        }
                    }
                    // fewer than two header lines matched: most probably not a GC log file
                    if (lines.size() > 2) {
                        return null;
                    }
                }
            } finally {
                con.disconnect();
            }
            return downloadFile(from, to, progressModel);
        } catch (FileNotFoundException ex) {
            throw new IOException("Filed to open URI: " + from);
        }
    }

    public static Path downloadFile(URI from, Path to, ProgressModel progressModel) throws IOException {
        HttpURLConnection con = (HttpURLConnection) from.toURL().openConnection();
        con.setRequestMethod("GET");
        try {
            // With a progress model, the stream is wrapped to report progress against the
            // response's declared content length.
            try (InputStream is = progressModel == null ? con.getInputStream() : new ProgressMonitorInputStream(progressModel, con.getInputStream(), con.getContentLengthLong())) {
                // REPLACE_EXISTING is needed because the target usually exists already, for
                // example as the empty file created by createTempFileForURI.
                Files.copy(is, to, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            // The new exception carries the server's response message in place of the original
            // exception.
            throw new IOException("Failed to download " + from + ": " + con.getResponseMessage());
        } finally {
            con.disconnect();
            // On cancellation both the file and its parent directory are deleted, so the parent is
            // expected to hold nothing else, as with the directory from createTempFileForURI.
            if (progressModel != null && progressModel.isCanceled()) {
                Files.delete(to);
                Files.delete(to.getParent());
            }
        }
        return to;
    }
}
