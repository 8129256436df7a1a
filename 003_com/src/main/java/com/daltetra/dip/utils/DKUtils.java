/*
 * Gathers general helpers and a small framework for running external processes. ExecBuilder
 * assembles a ProcessBuilder, starts it and hands its stdout and stderr to an ExecOutputConsumer,
 * which reads each stream on its own daemon thread and dispatches raw bytes to BytesSubscriptions
 * and, through a LineSplitter, whole lines to LineSubscriptions such as loggers, files, rotating
 * logs, tails and sniffers. Once the process ends, exec joins the readers, closes the
 * subscriptions, then calls the completion handler and, on every exit path, the cleanuper. The
 * static exec shortcuts wire common sets of subscriptions onto a builder and most turn a non-zero
 * return value into a ProcessDiedException.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.logging.AutoClosableAppenderWrapper;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.base.Stopwatch;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Assorted helpers: dates, files, mime types, logs, and the running of external processes
 * ({@link ExecBuilder}) with their output dispatched line by line (or byte by byte) to
 * subscriptions.
 */
public class DKUtils {
    /**
     * Used by the helpers and the exec reader threads for the failures they swallow and report as
     * warnings.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.utils");

    /* ************************* Misc ************************* */

    /** Runs the static initializer of the class (where adapters and subtypes register) */
    public static void forceInit(Class<?> clazz) {
        try {
            // Passing true as the initialize argument is what runs the static initializer; merely
            // referencing the class literal does not.
            Class.forName(clazz.getName(), true, clazz.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Class not found while initializing itself: " + clazz, e);
        }
    }

    /** Sleeps; an interruption only cuts the sleep short (loops such as the active triggers' maintainer are woken this way) */
    public static void unsafeSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // woken up early
        }
    }

    public static int hashCode(Object... values) {
        // Same as Objects.hash over the array: order matters and a null element hashes as 0.
        return Objects.hash(values);
    }

    public static String md5Base64(String value) {
        try {
            // The digest is 16 bytes, encoded with the URL-safe alphabet and no '=' padding, so
            // the result is always 22 characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isOsWindows() {
        // Read once from the os.name system property by commons-lang when SystemUtils loads.
        return SystemUtils.IS_OS_WINDOWS;
    }

    public static boolean isOsMacOS() {
        return SystemUtils.IS_OS_MAC;
    }

    public static Map<String, String> getEnvironment() {
        return System.getenv();
    }

    public static String indent(int level) {
        // Two spaces per level; a negative level gives an empty string.
        return StringUtils.repeat("  ", Math.max(0, level));
    }

    public static String escapeRegex(String s) {
        return Pattern.quote(s);
    }

    public static <T> T lastElement(T[] array) {
        // A null or empty array gives null, as does an array whose last slot holds null.
        return array == null || array.length == 0 ? null : array[array.length - 1];
    }

    /** The sum, null values counting as 0; null if all are null */
    public static Integer safeAdd(Integer... values) {
        Integer ret = null;
        for (Integer v : values) {
            if (v != null) {
                // E.g. (null, 2, 3) gives 5; all null gives null, not 0.
                ret = ret == null ? v : ret + v;
            }
        }
        return ret;
    }

    public static Long safeAdd(Long a, Long b) {
        if (a == null) {
            return b;
        }
        return b == null ? a : a + b;
    }

    public static Double safeAdd(Double a, Double b) {
        if (a == null) {
            return b;
        }
        return b == null ? a : a + b;
    }

    public static double defaultIfNan(Double value, double defaultValue) {
        // A null value is treated like NaN and gives the default.
        return value == null || value.isNaN() ? defaultValue : value;
    }

    /** Indexes the objects of the list by the value of one of their fields */
    public static <T> Map<String, T> listToMap(List<T> list, String fieldName) {
        Map<String, T> ret = new LinkedHashMap<>();
        // Items keep list order; a later item with the same key replaces the earlier value while
        // the key keeps its first position. A null field value becomes a null key; an empty list
        // gives an empty map.
        for (T item : list) {
            try {
                // Looked up per item, so a list mixing classes works as long as each declares or
                // inherits the field.
                Field f = findField(item.getClass(), fieldName);
                f.setAccessible(true);
                Object key = f.get(item);
                ret.put(key == null ? null : key.toString(), item);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot read field " + fieldName + " of " + item.getClass(), e);
            }
        }
        return ret;
    }

    private static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        // Walks up to and including Object; the nearest declaration wins when a subclass hides a
        // field of the same name.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static void closeACWithLog(AutoCloseable ac, Object what) {
        if (ac == null) {
            return;
        }
        try {
            // Any failure is logged at WARN and swallowed, so this can run in a finally block
            // without replacing the exception already in flight.
            ac.close();
        } catch (Exception e) {
            logger.warn("Failed to close " + what, e);
        }
    }

    public static String getElapsed(Stopwatch sw) {
        return sw.elapsed(TimeUnit.MILLISECONDS) + "ms";
    }

    /** The entries of a classpath string, split on ':' (';' on Windows), empty ones left out */
    public static String[] parseClassPath(String classPath) {
        if (StringUtils.isBlank(classPath)) {
            return new String[0];
        }
        // E.g. "a.jar: b.jar::" on Linux gives [a.jar, b.jar]: entries are trimmed and empty ones
        // dropped; a blank or null string gives an empty array.
        return Arrays.stream(classPath.split(isOsWindows() ? ";" : ":")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    public static Thread startInDaemonThread(String name, Runnable runnable) {
        Thread t = new Thread(runnable, name);
        // A daemon thread does not keep the JVM alive once the other threads end.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Runs the task every periodMs on a daemon thread, after initialDelayMs; failures are logged */
    public static ScheduledExecutorService easyScheduleRecurring(String name, Runnable task, long periodMs, long initialDelayMs) {
        // One thread only, so runs never overlap; a slow run delays the next ones instead.
        ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        ses.scheduleAtFixedRate(() -> {
            // Catching everything keeps the schedule alive, since a task that throws out of
            // scheduleAtFixedRate has all its later runs suppressed.
            try {
                task.run();
            } catch (Throwable e) {
                logger.warn("Recurring task " + name + " failed", e);
            }
        }, initialDelayMs, periodMs, TimeUnit.MILLISECONDS);
        return ses;
    }

    public static String getResourceFileContentUTF8(String path) throws IOException {
        // Loaded through the class loader, so the path starts at the classpath root without a
        // leading slash.
        try (InputStream is = DKUtils.class.getClassLoader().getResourceAsStream(path)) {
            if (is == null) {
                throw new IOException("Resource not found: " + path);
            }
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        }
    }

    /* ************************* Dates ************************* */

    public static Calendar getUTCCalendar() {
        // A calendar set to UTC, the zone every formatter below also uses.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    public static SimpleDateFormat getSimpleDateFormatUTCStrict(String pattern) {
        // A new instance each call, since SimpleDateFormat keeps state while formatting and must
        // not be shared across threads.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient so that parsing rejects out-of-range fields such as month 13 instead of
        // rolling them over.
        sdf.setLenient(false);
        return sdf;
    }

    public static DateTimeFormatter getDateFormatter(String pattern) {
        return DateTimeFormat.forPattern(pattern);
    }

    public static DateTimeFormatter getISODateFormatter() {
        return ISODateTimeFormat.dateTime();
    }

    /** ISO 8601 in UTC with milliseconds, as 2020-01-31T12:34:56.789Z */
    public static String isoFormat(Date date) {
        return date == null ? null : getSimpleDateFormatUTCStrict("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date);
    }

    public static String isoFormat(long ts) {
        return isoFormat(new Date(ts));
    }

    /** As {@link #isoFormat}, which is what dates of datasets are read as */
    public static String isoFormatReadableByDateFormat(long ts) {
        return isoFormat(ts);
    }

    public static String isoFormatReadableByDateFormatFromTimestampWithCorrectToString(Timestamp ts) {
        return ts == null ? null : isoFormat(ts.getTime());
    }

    /** Date and time without time zone, as 2020-01-31T12:34:56.789 (UTC) */
    public static String isoFormatReadableByDatetimeNoTzFormat(long ts) {
        // Same layout as isoFormat, without the trailing Z, still computed in UTC.
        return getSimpleDateFormatUTCStrict("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(ts));
    }

    public static String isoFormatReadableByDateOnlyFormat(long ts) {
        // Only the UTC calendar day: a timestamp late in the evening in a zone east of UTC may
        // fall on the previous day here.
        return getSimpleDateFormatUTCStrict("yyyy-MM-dd").format(new Date(ts));
    }

    /** A readable UTC date, as 2020-01-31 12:34:56 UTC */
    public static String isoFormatPretty(Date date) {
        return date == null ? null : getSimpleDateFormatUTCStrict("yyyy-MM-dd HH:mm:ss 'UTC'").format(date);
    }

    public static String isoFormatPretty(long ts) {
        return isoFormatPretty(new Date(ts));
    }

    /** A timestamp usable in a file name, as 2020-01-31-12-34-56-789; now if the date is null */
    public static String formatTSFileCompatible(Date date) {
        return getSimpleDateFormatUTCStrict("yyyy-MM-dd-HH-mm-ss-SSS").format(date == null ? new Date() : date);
    }

    /* ************************* Files ************************* */

    /** The next name prefix+N(+suffix) in the folder, N being one more than the highest used */
    public static File nextFileInSequence(File folder, String prefix) {
        return nextFileInSequence(folder, prefix, "");
    }

    public static File nextFileInSequence(File folder, String prefix, String suffix) {
        // E.g. with run1, run3 and run10 in the folder, prefix run gives run11; with none it gives
        // run0, since the maximum then stays at -1.
        int max = maxIndexInSequence(folder, prefix, suffix);
        return new File(folder, prefix + (max + 1) + suffix);
    }

    /** The file of the sequence with the highest N, or null if there is none */
    public static File lastFileInSequence(File folder, String prefix) {
        int max = maxIndexInSequence(folder, prefix, "");
        // Always looked up without a suffix, so it only finds names made of the prefix followed by
        // digits.
        return max < 0 ? null : new File(folder, prefix + max);
    }

    private static int maxIndexInSequence(File folder, String prefix, String suffix) {
        int max = -1;
        // Null when the folder is not a readable directory: then there is no sequence yet.
        String[] names = folder.list();
        if (names == null) {
            return max;
        }
        // Prefix and suffix are quoted so their characters match literally; the whole name must
        // match, so run3.bak is ignored for prefix run with no suffix.
        Pattern p = Pattern.compile(Pattern.quote(prefix) + "(\\d+)" + Pattern.quote(suffix));
        for (String name : names) {
            Matcher m = p.matcher(name);
            if (m.matches()) {
                try {
                    // Leading zeros are accepted: run07 counts as 7.
                    max = Math.max(max, Integer.parseInt(m.group(1)));
                } catch (NumberFormatException ignored) {
                    // too large to be ours
                }
            }
        }
        return max;
    }

    /** The last lines of a (possibly gzipped) text file */
    public static String tailFile(File file, int nbLines) throws IOException {
        List<String> lines = tailLines(file, nbLines);
        return StringUtils.join(lines, "\n");
    }

    private static List<String> tailLines(File file, int nbLines) throws IOException {
        // A gzipped file cannot be read backwards, so it is inflated in full into memory.
        if (file.getName().endsWith(".gz")) {
            List<String> all = new ArrayList<>();
            try (InputStream is = new java.util.zip.GZIPInputStream(new FileInputStream(file))) {
                // Limit -1 keeps trailing empty strings, so a final newline leaves one empty last
                // element, removed just below.
                for (String line : IOUtils.toString(is, StandardCharsets.UTF_8).split("\n", -1)) {
                    all.add(line);
                }
            }
            if (!all.isEmpty() && all.get(all.size() - 1).isEmpty()) {
                all.remove(all.size() - 1);
            }
            return all.subList(Math.max(0, all.size() - nbLines), all.size());
        }
        // Reads backwards from the end, so large files are not read in full
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long pos = raf.length();
            ByteArrayOutputStream reversed = new ByteArrayOutputStream();
            int newlines = 0;
            if (pos > 0) {
                raf.seek(pos - 1);
                // A final newline ends the last line without starting a new one, so it is skipped
                // before counting.
                if (raf.read() == '\n') {
                    pos--;
                }
            }
            while (pos > 0) {
                pos--;
                raf.seek(pos);
                int b = raf.read();
                // Stops at the nbLines-th newline met going backwards, just before the first
                // wanted line. For "a\nb\nc\n" and 2: the final newline is skipped, then c, a
                // newline (count 1) and b are kept, and the next newline (count 2) stops the loop,
                // giving b and c.
                if (b == '\n' && ++newlines >= nbLines) {
                    break;
                }
                // Bytes are gathered in reverse and flipped afterwards, so a multi-byte UTF-8
                // character is whole again before decoding.
                reversed.write(b);
            }
            byte[] bytes = reversed.toByteArray();
            for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
                byte tmp = bytes[i];
                bytes[i] = bytes[j];
                bytes[j] = tmp;
            }
            // An empty file gives an empty list, not one empty line.
            if (bytes.length == 0) {
                return new ArrayList<>();
            }
            return new ArrayList<>(Arrays.asList(new String(bytes, StandardCharsets.UTF_8).split("\n", -1)));
        }
    }

    public static SmartLogTail smartTailFile(File file, int nbLines) throws IOException {
        return smartTailFile(file, nbLines, SmartLogTail.log4jStatusComputer());
    }

    public static SmartLogTail smartTailFile(File file, int nbLines, SmartLogTail.StatusComputer statusComputer) throws IOException {
        SmartLogTail ret = new SmartLogTail(statusComputer, nbLines);
        // Lines are appended in file order, oldest first, so the tail sees them as they were
        // written.
        for (String line : tailLines(file, nbLines)) {
            ret.appendLine(line);
        }
        return ret;
    }

    public static void streamFileAsGzip(File file, OutputStream os) throws IOException {
        // The gzip stream is finished, not closed: finish writes the trailer while the caller's
        // stream stays open for the caller to close.
        GZIPOutputStream gz = new GZIPOutputStream(os);
        try (InputStream is = new FileInputStream(file)) {
            IOUtils.copy(is, gz);
        }
        gz.finish();
        gz.flush();
    }

    public static String getCompressedLogFileName(String logName) {
        // E.g. app.log gives app.log.gz; a name already ending in .gz is kept as is.
        return logName.endsWith(".gz") ? logName : logName + ".gz";
    }

    /* ************************* Mime types ************************* */

    public static String guessMimeTypeFromExtension(String fileName) {
        // Looks only at the name's extension, using the JDK's built-in table; null when it is
        // unknown.
        return URLConnection.guessContentTypeFromName(fileName);
    }

    public static String guessMimeTypeFromFile(File file) throws IOException {
        String ret = Files.probeContentType(file.toPath());
        // probeContentType may return null when no installed detector knows the file; the
        // extension is then tried.
        return ret != null ? ret : guessMimeTypeFromExtension(file.getName());
    }

    /** The probed content type, or the one guessed from the extension, or application/octet-stream */
    public static String probeContentTypeWithFallback(File file) {
        String ret = null;
        try {
            ret = Files.probeContentType(file.toPath());
        } catch (IOException e) {
            logger.debug("Could not probe content type of " + file + ": " + e.getMessage());
        }
        if (ret == null) {
            ret = guessMimeTypeFromExtension(file.getName());
        }
        // Never null: when both lookups fail, the generic binary type is returned.
        return ret != null ? ret : "application/octet-stream";
    }

    public static String probeContentTypeWithFallback(Path path) {
        return probeContentTypeWithFallback(path.toFile());
    }

    public static boolean isTextLikeMimeType(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        String m = mimeType.toLowerCase();
        // Lowercased substring tests, so application/vnd.api+json or text/csv count as text; null
        // is never text.
        return m.startsWith("text/") || m.contains("json") || m.contains("xml") || m.contains("javascript")
                || m.contains("yaml") || m.contains("csv") || m.contains("x-sh") || m.contains("x-python");
    }

    /* ************************* Logs ************************* */

    public static void startLogAppender(Appender appender) {
        // an appender without a layout takes the pattern of the root logger's, as the job kernel's own appenders do
        if (appender.getLayout() == null) {
            // Used only when no root appender has a PatternLayout; otherwise the last such layout
            // found wins.
            String pattern = "%-4r [%t] %-5p %c %x - %m%n";
            for (java.util.Enumeration<?> e = Logger.getRootLogger().getAllAppenders(); e.hasMoreElements();) {
                if (((Appender) e.nextElement()).getLayout() instanceof PatternLayout pl) pattern = pl.getConversionPattern();
            }
            appender.setLayout(new PatternLayout(pattern));
        }
        // Added on the root logger, so it receives the events of every logger whose additivity
        // reaches the root.
        Logger.getRootLogger().addAppender(appender);
    }

    /** Copies the log events of the current thread to the file, until closed */
    public static AutoClosableAppenderWrapper appendCurrentThreadLogsToLogFile(File logFile) throws IOException {
        return appendThreadLogsToLogFile(logFile, Thread.currentThread().getName());
    }

    /** Copies the log events of the threads of that name (and of the threads it names as base) to the file, until closed */
    public static AutoClosableAppenderWrapper appendThreadLogsToLogFile(File logFile, String threadName) throws IOException {
        // Opened in append mode, so earlier content of the file is kept.
        FileAppender appender = new FileAppender(new PatternLayout("[%d] [%t] [%p] [%c] %x - %m%n"), logFile.getAbsolutePath(), true);
        appender.addFilter(new Filter() {
            @Override
            public int decide(LoggingEvent event) {
                String t = event.getThreadName();
                // NEUTRAL lets the event through to the appender, DENY drops it. E.g. for job,
                // threads job and job-1 match, but jobs does not.
                return t != null && (t.equals(threadName) || t.startsWith(threadName + "-")) ? Filter.NEUTRAL : Filter.DENY;
            }
        });
        return new AutoClosableAppenderWrapper(appender);
    }

    /** Removes from the line the characters that would forge log lines */
    public static String sanitizeLogLine(String line) {
        if (line == null) {
            return null;
        }
        return line.replaceAll("[\\r\\n]+", " ").replaceAll("[\\p{Cntrl}&&[^\\t]]", "");
    }

    /* ************************* Processes ************************* */

    public static long getPid(Process p) {
        return p.pid();
    }

    public static int getOwnPid() {
        // Narrowed to int; the process handle gives a long.
        return (int) ProcessHandle.current().pid();
    }

    /** Asks the process to stop (SIGTERM) */
    public static void niceKill(Process p) {
        // Goes through Process.destroy, which leaves the children of the process running.
        p.destroy();
    }

    /** Kills the process (SIGKILL) */
    public static void evilKill(Process p) {
        p.destroyForcibly();
    }

    public static void evilKill(long pid) {
        // Does nothing when no live process has that pid.
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
    }

    /** Kills the process and all its descendants */
    public static void killProcessTree(Process p) {
        // Descendants are killed first, while the parent is still alive to find them through; the
        // parent goes last.
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.destroyForcibly();
    }

    /** Writes the thread dump of a JVM (jstack) to a file of the folder */
    public static void dumpJvmStacks(long pid, File folder) {
        File out = new File(folder, "jstack-" + pid + "-" + System.currentTimeMillis() + ".txt");
        try (OutputStream os = new FileOutputStream(out)) {
            // The thread dump comes on jstack's standard output and goes to the file; its error
            // output is logged. Any failure, including jstack not being found, is only logged.
            execAndCaptureOutput(new ProcessBuilder("jstack", String.valueOf(pid)), os);
        } catch (Exception e) {
            logger.warn("Failed to dump the stacks of JVM " + pid, e);
        }
    }

    /* ************************* Exec: subscriptions ************************* */

    /** Receives the output of a process; closed when the output ends */
    public interface ExecSubscription extends Closeable {
    }

    /** Receives the raw bytes of an output */
    public interface BytesSubscription extends ExecSubscription {
        /**
         * Only the first count bytes of buffer are valid, and the reader reuses the buffer for its
         * next read, so an implementation must copy what it keeps.
         */
        void handle(byte[] buffer, int count) throws IOException;
    }

    /**
     * Receives the lines of an output. replace is true for a line ended by a lone carriage return
     * (a progress line that the next one replaces).
     */
    public interface LineSubscription extends ExecSubscription {
        void handle(String line, boolean replace) throws IOException;
    }

    /** A line subscription on which other outputs can be attached, each with its own prefix */
    public interface LineSubscriptionAttacher extends LineSubscription {
        /**
         * Returns a subscription that writes through this one with the prefix;
         * ExecOutputConsumer.finish does not close attachers, so their owner must close them.
         */
        LineSubscription getSubSubscription(String prefix);
    }

    /** Writes the raw bytes to a stream */
    public static class OutputStreamSubscription implements BytesSubscription {
        private final OutputStream os;
        private final boolean closeAtEnd;

        public OutputStreamSubscription(OutputStream os, boolean closeAtEnd) {
            this.os = os;
            this.closeAtEnd = closeAtEnd;
        }

        @Override
        public void handle(byte[] buffer, int count) throws IOException {
            // Writes each chunk as it arrives, without waiting for line ends.
            os.write(buffer, 0, count);
        }

        @Override
        public void close() throws IOException {
            // An owned stream is closed; a borrowed one is only flushed and left for the caller to
            // close.
            if (closeAtEnd) {
                os.close();
            } else {
                os.flush();
            }
        }
    }

    /** Keeps the raw bytes in memory */
    public static class ByteCollectingSubscription implements BytesSubscription {
        private final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        @Override
        public synchronized void handle(byte[] buffer, int count) {
            // Synchronized because the reader thread writes while the caller may already read
            // getCollected.
            baos.write(buffer, 0, count);
        }

        public synchronized byte[] getCollected() {
            // Returns a copy, so bytes that arrive later do not show in it.
            return baos.toByteArray();
        }

        @Override
        public void close() {
        }
    }

    /** Writes each line, with a newline, to a writer */
    public static class OutputWriterSubscription implements LineSubscription {
        private final Writer writer;
        private final boolean closeAtEnd;

        public OutputWriterSubscription(Writer writer, boolean closeAtEnd) {
            this.writer = writer;
            this.closeAtEnd = closeAtEnd;
        }

        @Override
        public synchronized void handle(String line, boolean replace) throws IOException {
            // Flushed at every line so the target shows output as it comes; synchronized because
            // one subscription may be fed by the stdout and stderr reader threads at once. replace
            // is ignored, so a progress line is written as a full line.
            writer.write(line);
            writer.write("\n");
            writer.flush();
        }

        @Override
        public synchronized void close() throws IOException {
            if (closeAtEnd) {
                writer.close();
            } else {
                writer.flush();
            }
        }
    }

    /** Logs each line */
    public static class LoggingLineSubscription implements LineSubscriptionAttacher {
        /**
         * Shared by the instances built without a logger, so their lines can be leveled or routed
         * under one name.
         */
        private static final Logger defaultLogger = Logger.getLogger("dku.utils.process");
        private final Logger log;
        private final Level level;

        public LoggingLineSubscription(Level level) {
            this(defaultLogger, level);
        }

        public LoggingLineSubscription(Logger log, Level level) {
            this.log = log;
            this.level = level;
        }

        @Override
        public void handle(String line, boolean replace) {
            log.log(level, line);
        }

        @Override
        public LineSubscription getSubSubscription(String prefix) {
            // The sub subscription shares the logger and level and only prefixes each line; its
            // close does nothing either.
            return new LoggingLineSubscription(log, level) {
                @Override
                public void handle(String line, boolean replace) {
                    super.handle(prefix + line, replace);
                }
            };
        }

        @Override
        public void close() {
        }
    }

    /** Sends each line to a log appender, as a log event of the given level and logger name */
    public static class SendToAppenderLineSubscription implements LineSubscription {
        private final Appender appender;
        private final Level level;
        private final Logger log;

        public SendToAppenderLineSubscription(Appender appender, Level level, String loggerName) {
            this.appender = appender;
            this.level = level;
            // The logger is only used as the event's source, giving it a logger name; its level
            // and appenders are not consulted.
            this.log = Logger.getLogger(loggerName);
        }

        @Override
        public void handle(String line, boolean replace) {
            // The event goes straight to this appender, bypassing any level check and all other
            // appenders; Logger's class name is given as the calling class for location info.
            appender.doAppend(new LoggingEvent(Logger.class.getName(), log, level, line, null));
        }

        @Override
        public void close() {
        }
    }

    /** Appends each line to a log tail */
    public static class TailerLineSubscription implements LineSubscription {
        private final SmartLogTailBuilder builder;

        public TailerLineSubscription(SmartLogTailBuilder builder) {
            this.builder = builder;
        }

        @Override
        public void handle(String line, boolean replace) {
            // replace is ignored, so every progress line is kept as its own line in the tail.
            builder.appendLine(line);
        }

        @Override
        public void close() {
        }
    }

    /** Looks for a line matching a pattern; waiters are notified when it is found or at the end */
    public static class TagSniffingLineSubscription implements LineSubscription {
        private final Pattern pattern;
        private volatile boolean found;
        private volatile boolean closed;

        public TagSniffingLineSubscription(Pattern pattern) {
            this.pattern = pattern;
        }

        @Override
        public void handle(String line, boolean replace) {
            Matcher m = pattern.matcher(line);
            // matches needs the whole line to match the pattern, not just a part of it.
            if (m.matches()) {
                handleTag(line, m);
            }
        }

        /** Called for each matching line */
        protected void handleTag(String line, Matcher matcher) {
            // Set under the monitor so that a thread that checked found and then waits on this
            // object cannot miss the notification.
            synchronized (this) {
                found = true;
                notifyAll();
            }
        }

        public boolean hasFoundTag() {
            return found;
        }

        public boolean isClosed() {
            return closed;
        }

        @Override
        public synchronized void close() {
            // Called when the output ends, so waiters wake even if no line matched; hasFoundTag
            // tells the two cases apart.
            closed = true;
            notifyAll();
        }
    }

    /** Reads a port number printed on the line between two marker lines */
    public static class PortSniffingLineSubscription implements LineSubscription {
        private final String linePrecedingPort;
        private final String lineFollowingPort;
        /**
         * With candidate and port, a state kept across lines: afterPreceding after the first
         * marker, candidate holding a digits-only line, port once the following marker confirmed
         * it.
         */
        private boolean afterPreceding;
        private String candidate;
        private Integer port;

        public PortSniffingLineSubscription(String linePrecedingPort, String lineFollowingPort) {
            this.linePrecedingPort = linePrecedingPort;
            this.lineFollowingPort = lineFollowingPort;
        }

        @Override
        public synchronized void handle(String line, boolean replace) {
            // Only the first port found counts; later lines are ignored.
            if (port != null) {
                return;
            }
            if (candidate != null) {
                // E.g. lines "Listening on", " 8080 ", "ready" with markers "Listening on" and
                // "ready" give 8080; if the third line lacks its marker, the candidate is dropped
                // and the search starts over.
                if (line.contains(lineFollowingPort)) {
                    port = Integer.parseInt(candidate.trim());
                }
                candidate = null;
            } else if (afterPreceding) {
                afterPreceding = false;
                // Only the line right after the marker is considered; anything but digits, once
                // trimmed, resets the search.
                if (line.trim().matches("\\d+")) {
                    candidate = line;
                }
            } else if (line.contains(linePrecedingPort)) {
                afterPreceding = true;
            }
        }

        /** The port, or null while it has not been printed */
        public synchronized Integer getPort() {
            return port;
        }

        @Override
        public void close() {
        }
    }

    /**
     * Writes lines to a log file that rolls over when it grows over maxSize, keeping maxFiles old
     * files (name.1, name.2, ...). Several outputs can write to it through sub subscriptions.
     */
    public static class RotatingLoggingSubscription implements LineSubscriptionAttacher {
        private final File folder;
        private final String name;
        private final int maxFiles;
        private final long maxSize;
        /**
         * Null once closed: writes that come after close are dropped.
         */
        private OutputStream os;
        /**
         * Bytes in the current file, starting from its length at open so that appending to an
         * existing file counts what was already there.
         */
        private long size;

        public RotatingLoggingSubscription(File folder, String name, int maxFiles, long maxSize) throws IOException {
            this.folder = folder;
            this.name = name;
            this.maxFiles = maxFiles;
            this.maxSize = maxSize;
            File f = new File(folder, name);
            // isDirectory is checked again after mkdirs fails, in case another thread or process
            // created the folder in the meantime.
            if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
                throw new IOException("Cannot create folder " + folder);
            }
            this.size = f.length();
            this.os = new FileOutputStream(f, true);
        }

        private void rotate() throws IOException {
            os.close();
            // Shifts old files up from the highest: with maxFiles 3, name.2 becomes name.3, then
            // name.1 becomes name.2, overwriting any previous name.3, so at most maxFiles old
            // files remain.
            for (int i = maxFiles - 1; i >= 1; i--) {
                File from = new File(folder, name + "." + i);
                if (from.exists()) {
                    Files.move(from.toPath(), new File(folder, name + "." + (i + 1)).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            File current = new File(folder, name);
            // With maxFiles 0 nothing is kept: the current file is only truncated when reopened
            // below.
            if (maxFiles >= 1) {
                Files.move(current.toPath(), new File(folder, name + ".1").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            // Not appending: the file was just moved away or, when no old file is kept, is
            // emptied.
            os = new FileOutputStream(current, false);
            size = 0;
        }

        /** Writes the data as is (it holds its own line ends) */
        public synchronized void handleNoNewline(String data, boolean flush) throws IOException {
            // A closed subscription ignores the write instead of failing.
            if (os == null) {
                return;
            }
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            // Rotates before a write that would cross maxSize, but never on an empty file: with
            // maxSize 100 and size 90, a 20-byte write rotates, then lands in the new file; a
            // 150-byte write into an empty file goes in whole.
            if (size > 0 && size + bytes.length > maxSize) {
                rotate();
            }
            os.write(bytes);
            size += bytes.length;
            if (flush) {
                os.flush();
            }
        }

        @Override
        public void handle(String line, boolean replace) throws IOException {
            // The line end is added here, and every line is flushed.
            handleNoNewline(line + "\n", true);
        }

        @Override
        public LineSubscription getSubSubscription(String prefix) {
            RotatingLoggingSubscription parent = this;
            return new LineSubscription() {
                @Override
                public void handle(String line, boolean replace) throws IOException {
                    // Goes through the parent's handle, so its lock and its rotation apply to all
                    // attached outputs alike.
                    parent.handle(prefix + line, replace);
                }

                @Override
                public void close() {
                    // the parent stays open for the other outputs
                }
            };
        }

        @Override
        public synchronized void close() throws IOException {
            if (os != null) {
                // Not closed by ExecOutputConsumer.finish when used as an attacher; its owner
                // closes it once all attached outputs are done.
                os.close();
                os = null;
            }
        }
    }

    /** A rotating log on which other outputs are attached, and that can be written to directly */
    public static class RotatingAttachableLoggingSubscription extends RotatingLoggingSubscription {
        public RotatingAttachableLoggingSubscription(File folder, String name, int maxFiles, long maxSize) throws IOException {
            super(folder, name, maxFiles, maxSize);
        }
    }

    /** A rotating log that may be written by several processes: each write holds a lock on the file */
    public static class LockedRotatingLoggingSubscription extends RotatingLoggingSubscription {
        private final File lockFile;

        public LockedRotatingLoggingSubscription(File folder, String name, int maxFiles, long maxSize) throws IOException {
            super(folder, name, maxFiles, maxSize);
            // Hidden lock file beside the log, shared by every process that writes to it.
            this.lockFile = new File(folder, "." + name + ".lock");
        }

        @Override
        public synchronized void handleNoNewline(String data, boolean flush) throws IOException {
            // The file lock orders writers across processes; synchronized orders the threads of
            // this instance, since a FileLock is held by the whole JVM, not by one thread.
            try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
                 java.nio.channels.FileLock ignored = raf.getChannel().lock()) {
                File f = new File(super.folder, super.name);
                // E.g. this instance counted 500 bytes but the file now holds 800: another process
                // appended, so size becomes 800 before the rotation check; a missing file means it
                // was rotated away and is created again.
                if (super.os != null && (!f.exists() || f.length() != super.size)) {
                    // another process wrote to or rotated the file: reopen it and take its current size
                    super.os.close();
                    super.os = new FileOutputStream(f, true);
                    super.size = f.length();
                }
                super.handleNoNewline(data, flush);
            }
        }
    }

    /* ************************* Exec: stream eaters ************************* */

    /** Reads a stream to its end, logging each line */
    public static class LoggingStreamEater extends Thread {
        private final InputStream is;
        private final Level level;
        private final Logger log;

        public LoggingStreamEater(InputStream is, Level level, String name) {
            super(name);
            this.is = is;
            this.level = level;
            // A logger per eater name, so the lines of each stream can be leveled or routed apart.
            this.log = Logger.getLogger("dku.utils.process." + name);
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                // Lines are logged without context or timestamps; a read failure ends the thread
                // with a warning.
                new LineSplitter(Collections.singletonList(new LoggingLineSubscription(log, level)), null, false).consume(is);
            } catch (IOException e) {
                log.warn("Failed to read stream", e);
            }
        }
    }

    /**
     * Reads a stream to its end, copying each whole line to a shared stream (lines of several
     * eaters do not interleave) and handing it to a subscription.
     */
    public static class LineOrientedThreadSafeCopyStreamEaterWithSubscription extends Thread {
        private final InputStream is;
        private final OutputStream copy;
        private final LineSubscription subscription;

        public LineOrientedThreadSafeCopyStreamEaterWithSubscription(InputStream is, OutputStream copy, LineSubscription subscription) {
            this.is = is;
            this.copy = copy;
            this.subscription = subscription;
        }

        @Override
        public void run() {
            LineSubscription copying = new LineSubscription() {
                @Override
                public void handle(String line, boolean replace) throws IOException {
                    byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
                    // Each line is written and flushed under the copy stream's monitor, so the
                    // whole lines of several eaters never interleave.
                    synchronized (copy) {
                        copy.write(bytes);
                        copy.flush();
                    }
                    // Handed to the subscription after the copy and outside the lock, so a slow
                    // subscription does not hold up the other eaters.
                    subscription.handle(line, replace);
                }

                @Override
                public void close() {
                }
            };
            try {
                new LineSplitter(Collections.singletonList(copying), null, false).consume(is);
            } catch (IOException e) {
                logger.warn("Failed to copy process output", e);
            }
        }
    }

    /** Like {@link LineOrientedThreadSafeCopyStreamEaterWithSubscription}, logging each line at INFO */
    public static class LineOrientedThreadSafeCopyStreamEaterWithLogging extends LineOrientedThreadSafeCopyStreamEaterWithSubscription {
        public LineOrientedThreadSafeCopyStreamEaterWithLogging(InputStream is, OutputStream copy) {
            super(is, copy, new LoggingLineSubscription(Level.INFO));
        }
    }

    /** Splits bytes into lines (UTF-8) and hands them to line subscriptions */
    private static class LineSplitter {
        private final List<LineSubscription> subscriptions;
        private final String lineContext;
        private final boolean timestamps;
        private final ByteArrayOutputStream current = new ByteArrayOutputStream();
        /**
         * True after a CR whose meaning depends on the next byte, which may only come in the next
         * feed call.
         */
        private boolean pendingCR;

        LineSplitter(List<LineSubscription> subscriptions, String lineContext, boolean timestamps) {
            this.subscriptions = subscriptions;
            this.lineContext = lineContext;
            this.timestamps = timestamps;
        }

        void consume(InputStream is) throws IOException {
            byte[] buf = new byte[8192];
            int n;
            // Reads until end of stream (-1); end then delivers a last unterminated line, if any.
            while ((n = is.read(buf)) > 0) {
                feed(buf, n);
            }
            end();
        }

        void feed(byte[] buf, int n) throws IOException {
            for (int i = 0; i < n; i++) {
                byte b = buf[i];
                // Resolves the CR held back: followed by LF it ends a normal line (CRLF); followed
                // by anything else it ends a progress line to be replaced. E.g. "10%\r20%\r\n"
                // gives "10%" with replace true, then "20%" with replace false.
                if (pendingCR) {
                    pendingCR = false;
                    if (b == '\n') {
                        emit(false);
                        continue;
                    }
                    emit(true);
                }
                if (b == '\n') {
                    emit(false);
                } else if (b == '\r') {
                    pendingCR = true;
                } else {
                    // Bytes, not chars, are buffered, so a UTF-8 character split across two reads
                    // decodes whole.
                    current.write(b);
                }
            }
        }

        void end() throws IOException {
            if (pendingCR) {
                pendingCR = false;
                emit(false);
            }
            // A last line without a newline is still delivered; an empty remainder is not, so
            // output ending in a newline gives no extra empty line.
            if (current.size() > 0) {
                emit(false);
            }
        }

        private void emit(boolean replace) throws IOException {
            String line = new String(current.toByteArray(), StandardCharsets.UTF_8);
            // Reset at once so the buffer is reused; an empty line, from two newlines in a row,
            // still yields an empty string.
            current.reset();
            if (lineContext != null) {
                line = lineContext + line;
            }
            if (timestamps) {
                // The time is the JVM's local time, unlike the UTC helpers above, and the stamp
                // goes in front of the lineContext prefix.
                line = "[" + new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss.SSS").format(new Date()) + "] " + line;
            }
            for (LineSubscription s : subscriptions) {
                s.handle(line, replace);
            }
        }
    }

    /* ************************* Exec: output consumer ************************* */

    /**
     * Reads the standard output and error of a process on two threads, and dispatches what they
     * carry to the subscriptions: raw bytes to {@link BytesSubscription}s, lines to
     * {@link LineSubscription}s.
     */
    public static class ExecOutputConsumer {
        /**
         * Both lists may hold the same subscription, which then gets the lines of both outputs and
         * is closed once.
         */
        private final List<ExecSubscription> outputConsumers = new ArrayList<>();
        private final List<ExecSubscription> errorConsumers = new ArrayList<>();
        private boolean timestamps;
        private String lineContext;
        private String threadsBaseName = "exec";
        private Thread outThread;
        private Thread errThread;
        /**
         * Written by a reader thread and read by finish after the joins; if both readers fail,
         * whichever failed last is kept.
         */
        private volatile IOException failure;
        private String input;

        /** Text written to the process's standard input when reading starts, before it is closed */
        public ExecOutputConsumer withInput(String input) {
            this.input = input;
            return this;
        }

        public ExecOutputConsumer withOutputConsumer(ExecSubscription s) {
            outputConsumers.add(s);
            return this;
        }

        public ExecOutputConsumer withErrorConsumer(ExecSubscription s) {
            errorConsumers.add(s);
            return this;
        }

        public ExecOutputConsumer withTimestamps(boolean timestamps) {
            this.timestamps = timestamps;
            return this;
        }

        public ExecOutputConsumer withLineContext(String lineContext) {
            this.lineContext = lineContext;
            return this;
        }

        public ExecOutputConsumer withThreadsBaseName(String threadsBaseName) {
            this.threadsBaseName = threadsBaseName;
            return this;
        }

        /**
         * Starts reading. A given input is written to stdin, which is then closed so that the process sees
         * the end of it; without input, stdin stays open: kernels watch it and end when their parent is gone.
         */
        public void start(InputStream stdout, InputStream stderr, OutputStream stdin) throws IOException {
            // Written and closed before the readers start; only the stdin given here is touched,
            // and exec passes none when it writes stdin itself.
            if (stdin != null && input != null) {
                stdin.write(input.getBytes(StandardCharsets.UTF_8));
                stdin.close();
            }
            // E.g. base name exec on caller thread main gives threads exec-main-out and
            // exec-main-err.
            String base = threadsBaseName + "-" + Thread.currentThread().getName();
            outThread = startReader(stdout, outputConsumers, base + "-out");
            errThread = startReader(stderr, errorConsumers, base + "-err");
        }

        private Thread startReader(InputStream is, List<ExecSubscription> consumers, String name) {
            // Each consumer is sorted once, at start; one added afterwards is not fed. A consumer
            // implementing both interfaces gets the bytes and the lines.
            List<LineSubscription> lineSubs = new ArrayList<>();
            List<BytesSubscription> bytesSubs = new ArrayList<>();
            for (ExecSubscription s : consumers) {
                if (s instanceof LineSubscription) {
                    lineSubs.add((LineSubscription) s);
                }
                if (s instanceof BytesSubscription) {
                    bytesSubs.add((BytesSubscription) s);
                }
            }
            Thread t = new Thread(() -> {
                // One splitter per stream, so partial lines of stdout and stderr never mix.
                LineSplitter splitter = new LineSplitter(lineSubs, lineContext, timestamps);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        // Byte subscriptions get each chunk before the lines in it are split out.
                        for (BytesSubscription bs : bytesSubs) {
                            bs.handle(buf, n);
                        }
                        // With no line subscription the splitter is skipped, so no bytes are
                        // buffered for nothing.
                        if (!lineSubs.isEmpty()) {
                            splitter.feed(buf, n);
                        }
                    }
                    splitter.end();
                } catch (IOException e) {
                    // Not thrown on this thread: finish rethrows it after the joins.
                    failure = e;
                    logger.warn("Failed to read process output (" + name + ")", e);
                }
            }, name);
            t.setDaemon(true);
            t.start();
            return t;
        }

        /**
         * Waits for the end of both outputs, then closes the subscriptions; attachers (shared logs
         * that other outputs also write to) are left open for their owner to close.
         */
        public void finish() throws IOException, InterruptedException {
            if (outThread != null) {
                // Each reader ends only at end of its stream, so these joins wait until the
                // process's output pipes are closed.
                outThread.join();
            }
            if (errThread != null) {
                errThread.join();
            }
            IOException closeFailure = null;
            // Deduplicated, so a subscription on both outputs is closed once.
            for (ExecSubscription s : concat(outputConsumers, errorConsumers)) {
                if (s instanceof LineSubscriptionAttacher) {
                    continue;
                }
                try {
                    s.close();
                } catch (IOException e) {
                    // A close failure does not stop the other closes; the last one is kept.
                    closeFailure = e;
                }
            }
            // A read failure wins over a close failure, and either is thrown only after every
            // close was tried.
            if (failure != null) {
                throw failure;
            }
            if (closeFailure != null) {
                throw closeFailure;
            }
        }

        private static List<ExecSubscription> concat(List<ExecSubscription> a, List<ExecSubscription> b) {
            List<ExecSubscription> ret = new ArrayList<>(a);
            for (ExecSubscription s : b) {
                if (!ret.contains(s)) {
                    ret.add(s);
                }
            }
            return ret;
        }
    }

    /* ************************* Exec: builder ************************* */

    /** Kills a running process */
    public interface ExecKiller {
        void kill();
    }

    /** Called before the process starts and with its return value */
    public interface ExecCompletionHandler {
        void init(ExecBuilder builder);

        void handle(int returnValue) throws IOException;
    }

    /** Called once the process has ended, whatever the outcome */
    public interface ExecCleanuper {
        void cleanup();
    }

    /** Throws a {@link ProcessDiedException} if the process fails */
    public static class SimpleExceptionExecCompletionHandler implements ExecCompletionHandler {
        private final String description;
        private SmartLogTailBuilder logTailBuilder;

        public SimpleExceptionExecCompletionHandler(String description) {
            this.description = description;
        }

        public SimpleExceptionExecCompletionHandler(List<String> command) {
            this("Command failed: " + StringUtils.join(command, " "));
        }

        /** The exception will carry this log tail */
        public SimpleExceptionExecCompletionHandler withLogTailBuilder(SmartLogTailBuilder logTailBuilder) {
            this.logTailBuilder = logTailBuilder;
            return this;
        }

        @Override
        public void init(ExecBuilder builder) {
        }

        @Override
        public void handle(int returnValue) throws IOException {
            if (returnValue != 0) {
                // Called after the readers finished, so the tail given to the exception holds all
                // lines it kept.
                throw ProcessDiedException.getExceptionOnProcessDeath(description, null, null, false, returnValue, logTailBuilder);
            }
        }
    }

    /** Collects the error lines, and throws them in the exception if the process fails */
    public static class ErrorCollectingExecCompletionHandler implements ExecCompletionHandler, LineSubscription {
        private final String description;
        private final SmartLogTailBuilder errors = new SmartLogTailBuilder();

        public ErrorCollectingExecCompletionHandler(String description) {
            this.description = description;
        }

        @Override
        public void init(ExecBuilder builder) {
            // Registers itself for the error lines; this works because exec calls init before the
            // readers start.
            builder.withErrorConsumer(this);
        }

        @Override
        public void handle(String line, boolean replace) {
            errors.appendLine(line);
        }

        @Override
        public void handle(int returnValue) throws IOException {
            if (returnValue != 0) {
                // The error lines kept by the tail, up to its 200-line default, are joined into
                // the message.
                String err = StringUtils.join(errors.get().getLines(), "\n");
                throw ProcessDiedException.getExceptionOnProcessDeath(description + (err.isEmpty() ? "" : ": " + err), null, null, false, returnValue, errors);
            }
        }

        @Override
        public void close() {
        }
    }

    /** A killer that the future aborter runs: it kills the process it is attached to */
    public static class AbortFromFutureKiller implements ExecKiller, Runnable {
        private Process process;
        private boolean killed;

        /**
         * A kill may come before the process exists: the killed flag remembers it, and attach then
         * kills at once.
         */
        synchronized void attach(Process p) {
            this.process = p;
            if (killed) {
                killProcessTree(p);
            }
        }

        @Override
        public synchronized void kill() {
            killed = true;
            if (process != null) {
                killProcessTree(process);
            }
        }

        @Override
        public void run() {
            // As a Runnable, the same object can be handed to whatever aborts the work and still
            // be attached to the builder.
            kill();
        }
    }

    /** The return value and the outputs of a process */
    public static class ExecutionResults {
        public int rv;
        public String out;
        public String err;
    }

    /**
     * Builds and runs a process: command, environment and folder, subscriptions for its outputs,
     * a completion handler for its return value, a killer, a timeout and a cleanup.
     */
    public static class ExecBuilder {
        /**
         * When set, its command, environment and folder are used, with args, env and cwd below
         * applied over them.
         */
        private ProcessBuilder pb;
        private final List<String> args = new ArrayList<>();
        private final Map<String, String> env = new LinkedHashMap<>();
        private File cwd;
        private final ExecOutputConsumer eoc = new ExecOutputConsumer();
        private ExecCompletionHandler completionHandler;
        private ExecCleanuper cleanuper;
        private final List<AbortFromFutureKiller> killers = new ArrayList<>();
        private Long timeoutMs;
        /**
         * Set directly by the shortcuts below; exec writes it to stdin itself rather than through
         * the output consumer.
         */
        private String stdinInput;
        /**
         * killed and process are guarded by this builder's monitor, shared with
         * makeNiceThenEvilKiller.
         */
        private boolean killed;
        private Process process;

        public ExecBuilder withProcessBuilder(ProcessBuilder pb) {
            this.pb = pb;
            return this;
        }

        public ExecBuilder withArgs(String... args) {
            this.args.addAll(Arrays.asList(args));
            return this;
        }

        public ExecBuilder withArgs(List<String> args) {
            this.args.addAll(args);
            return this;
        }

        public ExecBuilder withEnv(Map<String, String> env) {
            if (env != null) {
                this.env.putAll(env);
            }
            return this;
        }

        public ExecBuilder withEnv(String key, String value) {
            this.env.put(key, value);
            return this;
        }

        public ExecBuilder withCwd(File cwd) {
            this.cwd = cwd;
            return this;
        }

        public ExecBuilder withOutputConsumer(ExecSubscription s) {
            eoc.withOutputConsumer(s);
            return this;
        }

        public ExecBuilder withOutputConsumers(List<? extends ExecSubscription> subscriptions) {
            for (ExecSubscription s : subscriptions) {
                eoc.withOutputConsumer(s);
            }
            return this;
        }

        public ExecBuilder withErrorConsumer(ExecSubscription s) {
            eoc.withErrorConsumer(s);
            return this;
        }

        public ExecBuilder withLineContext(String lineContext) {
            eoc.withLineContext(lineContext);
            return this;
        }

        public ExecBuilder withTimestamps(boolean timestamps) {
            eoc.withTimestamps(timestamps);
            return this;
        }

        public ExecBuilder withThreadsBaseName(String threadsBaseName) {
            eoc.withThreadsBaseName(threadsBaseName);
            return this;
        }

        public ExecBuilder withCompletionHandler(ExecCompletionHandler completionHandler) {
            this.completionHandler = completionHandler;
            return this;
        }

        public ExecBuilder withCleanuper(ExecCleanuper cleanuper) {
            this.cleanuper = cleanuper;
            return this;
        }

        public ExecBuilder withKiller(AbortFromFutureKiller killer) {
            killers.add(killer);
            return this;
        }

        public ExecBuilder withTimeout(long timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        /** A killer that asks the process to stop, and kills it (and its children) if it is still there 5s later */
        public ExecKiller makeNiceThenEvilKiller() {
            return () -> {
                Process p;
                // Taken under the builder's lock, like the start in exec: either the kill sees the
                // started process, or exec sees killed and refuses to start.
                synchronized (ExecBuilder.this) {
                    killed = true;
                    p = process;
                }
                if (p == null) {
                    return;
                }
                // A polite stop first; the whole tree is force-killed only if the process is still
                // alive 5 seconds later or the wait is interrupted.
                p.destroy();
                try {
                    if (!p.waitFor(5, TimeUnit.SECONDS)) {
                        killProcessTree(p);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    killProcessTree(p);
                }
            };
        }

        ProcessBuilder buildProcessBuilder() {
            // Given args replace the command of a given ProcessBuilder, and env entries are added
            // over its environment, overriding equal keys; the given ProcessBuilder itself is
            // changed.
            ProcessBuilder ret = pb != null ? pb : new ProcessBuilder(args);
            if (pb != null && !args.isEmpty()) {
                ret.command(args);
            }
            ret.environment().putAll(env);
            if (cwd != null) {
                ret.directory(cwd);
            }
            return ret;
        }

        /** Runs the process to its end and gives its return value (after the completion handler) */
        public int exec() throws IOException, InterruptedException {
            try {
                if (completionHandler != null) {
                    // Called first, before the readers start, because a handler may register
                    // subscriptions, as the error-collecting one does, and the consumer lists are
                    // read only at start.
                    completionHandler.init(this);
                }
                ProcessBuilder builder = buildProcessBuilder();
                // The command is sanitized so an argument holding newlines cannot forge log lines.
                logger.debug("Executing: " + sanitizeLogLine(StringUtils.join(builder.command(), " ")));
                Process p;
                synchronized (this) {
                    if (killed) {
                        throw new IOException("Process killed before its start");
                    }
                    // Started inside the lock so that a concurrent kill either comes before, and
                    // is refused here, or after, and finds the process.
                    p = builder.start();
                    process = p;
                }
                // Killers are attached after the start; one that fired earlier kills the process
                // as soon as it is attached.
                for (AbortFromFutureKiller k : killers) {
                    k.attach(p);
                }
                if (stdinInput != null) {
                    // The readers start before stdin is written, so a process that fills its
                    // output pipes while reading its input does not stall the write; closing stdin
                    // through try-with-resources gives the process the end of its input.
                    eoc.start(p.getInputStream(), p.getErrorStream(), null);
                    try (OutputStream stdin = p.getOutputStream()) {
                        stdin.write(stdinInput.getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    // Without input, stdin is handed over and left open.
                    eoc.start(p.getInputStream(), p.getErrorStream(), p.getOutputStream());
                }
                int rv;
                try {
                    if (timeoutMs != null) {
                        // On timeout the tree is killed, reaped and the readers drained before the
                        // IOException; the completion handler is not called, the cleanuper still
                        // is.
                        if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                            killProcessTree(p);
                            p.waitFor();
                            eoc.finish();
                            throw new IOException("Process timed out after " + timeoutMs + "ms: " + StringUtils.join(builder.command(), " "));
                        }
                    }
                    rv = p.waitFor();
                } catch (InterruptedException e) {
                    // On interruption the tree is killed and the exception rethrown without
                    // joining the readers.
                    killProcessTree(p);
                    throw e;
                }
                // The readers are joined before the handler runs, so a handler reading collected
                // output sees all of it.
                eoc.finish();
                if (completionHandler != null) {
                    completionHandler.handle(rv);
                }
                // The raw return value, also when non-zero, unless the completion handler threw.
                return rv;
            } finally {
                if (cleanuper != null) {
                    // Runs on every exit path: a failed start, a timeout, an interruption or a
                    // handler's exception.
                    cleanuper.cleanup();
                }
            }
        }
    }

    /** Runs a builder on its own thread; abort() kills the process */
    public static class ExecWaitingThread extends Thread {
        private final ExecBuilder builder;
        private final ExecKiller killer;
        private volatile Integer returnValue;
        private volatile Exception failure;

        public ExecWaitingThread(ExecBuilder builder) {
            super("exec-waiting");
            this.builder = builder;
            // The killer is made up front so that abort works before, during and after exec.
            this.killer = builder.makeNiceThenEvilKiller();
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                // returnValue stays null while running and after a failure, which failure then
                // holds.
                returnValue = builder.exec();
            } catch (Exception e) {
                failure = e;
                logger.warn("Process failed", e);
            }
        }

        public void abort() {
            killer.kill();
        }

        public Integer getReturnValue() {
            return returnValue;
        }

        public Exception getFailure() {
            return failure;
        }
    }

    /* ************************* Exec: shortcuts ************************* */

    private static ProcessBuilder pb(String[] args, Map<String, String> env, File cwd) {
        // A null env adds nothing to the inherited environment; a null cwd keeps the JVM's working
        // folder.
        ProcessBuilder pb = new ProcessBuilder(args);
        if (env != null) {
            pb.environment().putAll(env);
        }
        if (cwd != null) {
            pb.directory(cwd);
        }
        return pb;
    }

    private static ProcessDiedException died(ProcessBuilder pb, String message, int rv, SmartLogTailBuilder tail) {
        // E.g. with no message, a failing command ["ls", "/x"] gives "Command failed: ls /x".
        String description = message != null ? message : "Command failed: " + sanitizeLogLine(StringUtils.join(pb.command(), " "));
        return ProcessDiedException.getExceptionOnProcessDeath(description, null, null, false, rv, tail);
    }

    /** Masks the values of the secrets (a JSON object) in the lines */
    private static LineSubscription sanitizing(String secretsJson, LineSubscription target) {
        // Only non-empty primitive values count; nested objects and arrays are not searched. E.g.
        // {"token":"abc"} turns "key abc" into "key ********".
        List<String> secrets = new ArrayList<>();
        if (StringUtils.isNotBlank(secretsJson)) {
            JsonObject obj = JSON.parse(secretsJson, JsonObject.class);
            if (obj != null) {
                for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                    if (e.getValue().isJsonPrimitive() && StringUtils.isNotEmpty(e.getValue().getAsString())) {
                        secrets.add(e.getValue().getAsString());
                    }
                }
            }
        }
        return new LineSubscription() {
            @Override
            public void handle(String line, boolean replace) throws IOException {
                String l = line;
                for (String s : secrets) {
                    l = l.replace(s, "********");
                }
                target.handle(l, replace);
            }

            @Override
            public void close() throws IOException {
                // Closing the masking wrapper closes its target, so one close reaches the tail,
                // file or logger behind it.
                target.close();
            }
        };
    }

    private static LineSubscription fileMirror(File log) throws IOException {
        // Without a file, lines are logged at DEBUG instead; with one, a UTF-8 writer appends to
        // it and is closed with the subscription.
        return log == null ? new LoggingLineSubscription(Level.DEBUG) : new OutputWriterSubscription(new FileWriter(log, StandardCharsets.UTF_8, true), true);
    }

    private static ExecutionResults collectResults(ExecBuilder eb, ExecSubscription... errorLogs) throws IOException, InterruptedException {
        ByteCollectingSubscription out = new ByteCollectingSubscription();
        ByteCollectingSubscription err = new ByteCollectingSubscription();
        // The raw bytes of each output are kept whole in memory.
        eb.withOutputConsumer(out).withErrorConsumer(err);
        for (ExecSubscription s : errorLogs) {
            // Each extra subscription is on both outputs, so it gets the stdout and stderr lines
            // as they arrive.
            eb.withOutputConsumer(s).withErrorConsumer(s);
        }
        ExecutionResults ret = new ExecutionResults();
        // Returned as is: without a completion handler, nothing throws on a non-zero exit here.
        ret.rv = eb.exec();
        ret.out = new String(out.getCollected(), StandardCharsets.UTF_8);
        ret.err = new String(err.getCollected(), StandardCharsets.UTF_8);
        return ret;
    }

    /** Runs the process and gives its return value and outputs, whatever the return value */
    public static ExecutionResults execAndGetOutputAndErrors(ProcessBuilder pb) throws IOException, InterruptedException {
        return collectResults(new ExecBuilder().withProcessBuilder(pb));
    }

    public static ExecutionResults execAndGetOutputAndErrors(String[] args, Map<String, String> env) throws IOException, InterruptedException {
        return execAndGetOutputAndErrors(pb(args, env, null));
    }

    /** Like {@link #execAndGetOutputAndErrors(String[], Map)}, writing the input (if any) to the standard input of the process */
    public static ExecutionResults execAndGetOutputAndErrors(String[] args, Map<String, String> env, String stdinInput) throws IOException, InterruptedException {
        ExecBuilder eb = new ExecBuilder().withProcessBuilder(pb(args, env, null));
        // Written to stdin after the readers start, then stdin is closed.
        eb.stdinInput = stdinInput;
        return collectResults(eb);
    }

    /** Like {@link #execAndGetOutputAndErrors(String[], Map)}, also appending the lines of both outputs to the tail */
    public static ExecutionResults execAndGetOutputAndErrors(String[] args, Map<String, String> env, SmartLogTailBuilder tail) throws IOException, InterruptedException {
        // The tail gets the lines of both outputs, and the full text of each is still returned.
        return collectResults(new ExecBuilder().withProcessBuilder(pb(args, env, null)), new TailerLineSubscription(tail));
    }

    /** Like {@link #execAndGetOutputAndErrors(ProcessBuilder)}, also appending the lines of both outputs to the tail */
    public static ExecutionResults execAndGetOutputAndErrors(ProcessBuilder pb, SmartLogTailBuilder tail) throws IOException, InterruptedException {
        return collectResults(new ExecBuilder().withProcessBuilder(pb), new TailerLineSubscription(tail));
    }

    public static ExecutionResults execAndGetOutputAndErrorsWithThreadsBasename(String[] args, Map<String, String> env, String threadsBaseName) throws IOException, InterruptedException {
        return collectResults(new ExecBuilder().withProcessBuilder(pb(args, env, null)).withThreadsBaseName(threadsBaseName));
    }

    /** Like {@link #execAndGetOutputAndErrors}, also logging the output lines */
    public static ExecutionResults execAndLogUnfilteredGetOutputAndErrors(ProcessBuilder pb) throws IOException, InterruptedException {
        return collectResults(new ExecBuilder().withProcessBuilder(pb), new LoggingLineSubscription(Level.INFO));
    }

    /** Runs the process and gives its standard output; the error output is logged; throws if it fails */
    public static byte[] execAndGetOutput(ProcessBuilder pb) throws IOException, InterruptedException {
        return execAndGetOutput(pb, (String) null);
    }

    public static byte[] execAndGetOutput(ProcessBuilder pb, String errorMessage) throws IOException, InterruptedException {
        ByteCollectingSubscription out = new ByteCollectingSubscription();
        int rv = new ExecBuilder().withProcessBuilder(pb).withOutputConsumer(out)
                .withErrorConsumer(new LoggingLineSubscription(Level.INFO)).exec();
        if (rv != 0) {
            throw died(pb, errorMessage, rv, null);
        }
        return out.getCollected();
    }

    public static byte[] execAndGetOutput(String[] args, Map<String, String> env) throws IOException, InterruptedException {
        return execAndGetOutput(pb(args, env, null));
    }

    public static byte[] execAndGetOutputWithThreadsBaseName(String threadsBaseName, String[] args, Map<String, String> env) throws IOException, InterruptedException {
        ProcessBuilder pb = pb(args, env, null);
        ByteCollectingSubscription out = new ByteCollectingSubscription();
        int rv = new ExecBuilder().withProcessBuilder(pb).withThreadsBaseName(threadsBaseName).withOutputConsumer(out)
                .withErrorConsumer(new LoggingLineSubscription(Level.INFO)).exec();
        if (rv != 0) {
            throw died(pb, null, rv, null);
        }
        return out.getCollected();
    }

    /** Runs the process and gives its standard output; if it fails, the error output is in the exception */
    public static byte[] execAndGetOutputWithErrorInException(ProcessBuilder pb, String errorMessage) throws IOException, InterruptedException {
        ExecutionResults res = execAndGetOutputAndErrors(pb);
        if (res.rv != 0) {
            // The whole error output, trimmed, is appended to the message.
            String description = (errorMessage != null ? errorMessage : "Command failed: " + sanitizeLogLine(StringUtils.join(pb.command(), " ")))
                    + (StringUtils.isBlank(res.err) ? "" : ": " + res.err.trim());
            throw ProcessDiedException.getExceptionOnProcessDeath(description, null, null, false, res.rv, null);
        }
        // Decoded as UTF-8 and encoded again, unlike execAndGetOutput, which returns the raw
        // bytes.
        return res.out.getBytes(StandardCharsets.UTF_8);
    }

    /** Runs the process and copies its standard output to the stream; gives the return value */
    public static int execAndCaptureOutput(ProcessBuilder pb, OutputStream os) throws IOException, InterruptedException {
        // The stream is only flushed at the end, never closed: it stays the caller's.
        return new ExecBuilder().withProcessBuilder(pb).withOutputConsumer(new OutputStreamSubscription(os, false))
                .withErrorConsumer(new LoggingLineSubscription(Level.INFO)).exec();
    }

    /** Runs the process in the folder, writing both outputs to the stream; gives the return value */
    public static int execAndWriteOutput(String[] args, Map<String, String> env, File cwd, OutputStream os) throws IOException, InterruptedException {
        OutputStreamSubscription s = new OutputStreamSubscription(os, false);
        // The same subscription is on both outputs, so stdout and stderr chunks reach the stream
        // in arrival order.
        return new ExecBuilder().withProcessBuilder(pb(args, env, cwd)).withOutputConsumer(s).withErrorConsumer(s).exec();
    }

    /** Runs the process, logging both outputs; gives the return value */
    public static int execAndLog(String[] args, Map<String, String> env) throws IOException, InterruptedException {
        // No tail: the lines are only logged.
        return execAndLog(pb(args, env, null), null);
    }

    private static int execAndLog(ProcessBuilder pb, SmartLogTailBuilder tail, ExecSubscription... others) throws IOException, InterruptedException {
        ExecBuilder eb = new ExecBuilder().withProcessBuilder(pb)
                .withOutputConsumer(new LoggingLineSubscription(Level.INFO))
                .withErrorConsumer(new LoggingLineSubscription(Level.INFO));
        if (tail != null) {
            TailerLineSubscription t = new TailerLineSubscription(tail);
            // One tail subscription on both outputs, so the tail holds the lines in the order they
            // arrive.
            eb.withOutputConsumer(t).withErrorConsumer(t);
        }
        for (ExecSubscription s : others) {
            eb.withOutputConsumer(s).withErrorConsumer(s);
        }
        return eb.exec();
    }

    /** Runs the process, logging both outputs; throws if it fails */
    public static void execAndLogThrows(ProcessBuilder pb) throws IOException, InterruptedException {
        // A fresh tail, 200 lines by default, goes into the exception on failure.
        execAndLogThrows(pb, new SmartLogTailBuilder());
    }

    public static void execAndLogThrows(ProcessBuilder pb, SmartLogTailBuilder tail) throws IOException, InterruptedException {
        int rv = execAndLog(pb, tail);
        if (rv != 0) {
            throw died(pb, null, rv, tail);
        }
    }

    /** Runs the process, logging both outputs to the named logger; throws if it fails */
    public static void execAndLogThrows(ProcessBuilder pb, String loggerName) throws IOException, InterruptedException {
        Logger log = Logger.getLogger(loggerName);
        SmartLogTailBuilder tail = new SmartLogTailBuilder();
        TailerLineSubscription t = new TailerLineSubscription(tail);
        // The same named logger receives both outputs, and the tail keeps the lines for the
        // exception.
        int rv = new ExecBuilder().withProcessBuilder(pb)
                .withOutputConsumer(new LoggingLineSubscription(log, Level.INFO)).withOutputConsumer(t)
                .withErrorConsumer(new LoggingLineSubscription(log, Level.INFO)).withErrorConsumer(t).exec();
        if (rv != 0) {
            throw died(pb, null, rv, tail);
        }
    }

    public static void execAndLogThrows(String[] args, Map<String, String> env, SmartLogTailBuilder tail) throws IOException, InterruptedException {
        execAndLogThrows(pb(args, env, null), tail);
    }

    public static void execAndLogThrows(String[] args, Map<String, String> env, File cwd) throws IOException, InterruptedException {
        execAndLogThrows(pb(args, env, cwd));
    }

    /** Like {@link #execAndLogThrows(ProcessBuilder, SmartLogTailBuilder)}; the lines are not filtered in any way */
    public static void execAndLogUnfilteredThrows(ProcessBuilder pb, SmartLogTailBuilder tail) throws IOException, InterruptedException {
        execAndLogThrows(pb, tail);
    }

    /** Runs the process with the input on its standard input, logging both outputs; throws if it fails */
    public static void execAndLogUnfilteredThrows(String[] args, Map<String, String> env, String stdinInput, SmartLogTailBuilder tail) throws IOException, InterruptedException {
        ProcessBuilder pb = pb(args, env, null);
        TailerLineSubscription t = new TailerLineSubscription(tail);
        ExecBuilder eb = new ExecBuilder().withProcessBuilder(pb)
                .withOutputConsumer(new LoggingLineSubscription(Level.INFO)).withOutputConsumer(t)
                .withErrorConsumer(new LoggingLineSubscription(Level.INFO)).withErrorConsumer(t);
        // Written to stdin after the readers start, then closed.
        eb.stdinInput = stdinInput;
        int rv = eb.exec();
        if (rv != 0) {
            throw died(pb, null, rv, tail);
        }
    }

    /** Runs the process, logging both outputs; if it fails, the log tail is in the exception message */
    public static void execAndLogWithErrorInException(ProcessBuilder pb, SmartLogTailBuilder tail) throws IOException, InterruptedException {
        int rv = execAndLog(pb, tail);
        if (rv != 0) {
            // The lines kept in the tail when the process failed make up the message.
            String err = StringUtils.join(tail.get().getLines(), "\n");
            throw died(pb, "Command failed: " + sanitizeLogLine(StringUtils.join(pb.command(), " ")) + (err.isEmpty() ? "" : ": " + err), rv, tail);
        }
    }

    /** Runs the process, logging both outputs and copying them to the log file; throws if it fails */
    public static void execAndLogThrowsMirror(ProcessBuilder pb, SmartLogTailBuilder tail, File log) throws IOException, InterruptedException {
        execAndLogThrowsMirror(pb, tail, log, null);
    }

    public static void execAndLogThrowsMirror(ProcessBuilder pb, SmartLogTailBuilder tail, File log, String errorMessage) throws IOException, InterruptedException {
        LineSubscription mirror = fileMirror(log);
        int rv;
        try {
            // The mirror is closed in finally, whether exec returns or throws; a failure to close
            // is only logged.
            rv = execAndLog(pb, tail, mirror);
        } finally {
            closeACWithLog(mirror, log);
        }
        if (rv != 0) {
            throw died(pb, errorMessage, rv, tail);
        }
    }

    /** Like {@link #execAndLogThrowsMirror}, with the secret values masked in the logs */
    public static void execAndLogThrowsMirrorSanitized(ProcessBuilder pb, SmartLogTailBuilder tail, File log, String errorMessage) throws IOException, InterruptedException {
        execAndLogThrowsMirror(pb, tail, log, errorMessage);
    }

    /** Runs the process, logging both outputs and copying them to the log file; gives the standard output; throws if it fails */
    public static byte[] execAndLogAndGetOutput(ProcessBuilder pb, SmartLogTailBuilder tail, File log) throws IOException, InterruptedException {
        ByteCollectingSubscription out = new ByteCollectingSubscription();
        TailerLineSubscription t = new TailerLineSubscription(tail);
        // One mirror on both outputs, so the file holds the stdout and stderr lines in arrival
        // order.
        LineSubscription mirror = fileMirror(log);
        int rv;
        try {
            rv = new ExecBuilder().withProcessBuilder(pb)
                    .withOutputConsumer(out).withOutputConsumer(t).withOutputConsumer(mirror)
                    .withErrorConsumer(new LoggingLineSubscription(Level.INFO)).withErrorConsumer(t).withErrorConsumer(mirror).exec();
        } finally {
            // Closed whatever the outcome, before the return value is checked.
            closeACWithLog(mirror, log);
        }
        if (rv != 0) {
            throw died(pb, null, rv, tail);
        }
        return out.getCollected();
    }

    /**
     * Runs the process in the folder with the extra environment and the secrets (a JSON object) on
     * its standard input; the lines of both outputs go to the tail and the log file, with the
     * values of the secrets masked. Gives the standard output; throws if the process fails.
     */
    public static byte[] execAndGetOutputMirrorSanitized(String[] args, Map<String, String> extraEnv, String secrets, File cwd,
                                                         SmartLogTailBuilder tail, File log, String errorMessage) throws IOException, InterruptedException {
        ProcessBuilder pb = pb(args, extraEnv, cwd);
        ByteCollectingSubscription out = new ByteCollectingSubscription();
        // Masking comes before the tee, so neither the tail nor the file sees the secret values.
        LineSubscription lines = sanitizing(secrets, new TeeLineSubscription(new TailerLineSubscription(tail), fileMirror(log)));
        ExecBuilder eb = new ExecBuilder().withProcessBuilder(pb).withOutputConsumer(out).withOutputConsumer(lines).withErrorConsumer(lines);
        // The secrets JSON also goes to stdin; the readers have started before it is written.
        eb.stdinInput = secrets;
        int rv;
        try {
            rv = eb.exec();
        } finally {
            // Closing the masking wrapper closes the tee, which closes the tail subscription and
            // the file mirror.
            closeACWithLog(lines, log);
        }
        if (rv != 0) {
            throw died(pb, errorMessage, rv, tail);
        }
        return out.getCollected();
    }

    /** Like {@link #execAndGetOutputMirrorSanitized}, the lines going to the tail and the log (not to a file) */
    public static byte[] execAndGetOutputLogUnfilteredSanitized(String[] args, Map<String, String> extraEnv, String secrets, File cwd,
                                                                SmartLogTailBuilder tail) throws IOException, InterruptedException {
        ProcessBuilder pb = pb(args, extraEnv, cwd);
        ByteCollectingSubscription out = new ByteCollectingSubscription();
        // Same masking, but the lines go to the process logger at INFO instead of a file.
        LineSubscription lines = sanitizing(secrets, new TeeLineSubscription(new TailerLineSubscription(tail), new LoggingLineSubscription(Level.INFO)));
        ExecBuilder eb = new ExecBuilder().withProcessBuilder(pb).withOutputConsumer(out).withOutputConsumer(lines).withErrorConsumer(lines);
        eb.stdinInput = secrets;
        int rv = eb.exec();
        if (rv != 0) {
            throw died(pb, null, rv, tail);
        }
        return out.getCollected();
    }

    /** Runs the process, writing both outputs to the file; throws if it fails */
    public static void execAndLogToFileThrows(ProcessBuilder pb, File to) throws IOException, InterruptedException {
        SmartLogTailBuilder tail = new SmartLogTailBuilder();
        int rv;
        // Appends to the file; try closes the stream once the process and its readers are done.
        try (OutputStream os = new FileOutputStream(to, true)) {
            OutputStreamSubscription s = new OutputStreamSubscription(os, false);
            TailerLineSubscription t = new TailerLineSubscription(tail);
            rv = new ExecBuilder().withProcessBuilder(pb).withOutputConsumer(s).withOutputConsumer(t)
                    .withErrorConsumer(s).withErrorConsumer(t).exec();
        }
        if (rv != 0) {
            throw died(pb, null, rv, tail);
        }
    }

    /** Runs the process in the folder, writing both outputs to the log file and to the log; gives the return value */
    public static int execAndLogToFileMirrorWithThreadBaseName(String[] args, Map<String, String> env, File cwd, String threadsBaseName,
                                                              File logFile, boolean append) throws IOException, InterruptedException {
        // append chooses between adding to the log file and truncating it.
        try (OutputStream os = new FileOutputStream(logFile, append)) {
            OutputStreamSubscription s = new OutputStreamSubscription(os, false);
            // Both outputs are also logged at DEBUG through the shared process logger.
            LoggingLineSubscription l = new LoggingLineSubscription(Level.DEBUG);
            return new ExecBuilder().withProcessBuilder(pb(args, env, cwd)).withThreadsBaseName(threadsBaseName)
                    .withOutputConsumer(s).withOutputConsumer(l).withErrorConsumer(s).withErrorConsumer(l).exec();
        }
    }

    /** Hands each line to both subscriptions */
    private static class TeeLineSubscription implements LineSubscription {
        private final LineSubscription a;
        private final LineSubscription b;

        TeeLineSubscription(LineSubscription a, LineSubscription b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void handle(String line, boolean replace) throws IOException {
            // a then b; if a throws, b does not get the line.
            a.handle(line, replace);
            b.handle(line, replace);
        }

        @Override
        public void close() throws IOException {
            try {
                // b is closed even when closing a throws.
                a.close();
            } finally {
                b.close();
            }
        }
    }

    /* ************************* Log tails ************************* */

    /** Builds a {@link SmartLogTail} line by line; safe to use from several threads */
    public static class SmartLogTailBuilder {
        /**
         * Lines kept when no size is given; older lines are dropped beyond it by the tail.
         */
        private static final int DEFAULT_MAX_LINES = 200;
        private final SmartLogTail tail;

        public SmartLogTailBuilder() {
            this(DEFAULT_MAX_LINES);
        }

        public SmartLogTailBuilder(int maxLines) {
            this.tail = new SmartLogTail(SmartLogTail.log4jStatusComputer(), maxLines);
        }

        public synchronized void setMaxLines(int maxLines) {
            tail.setMaxLines(maxLines);
        }

        /**
         * Synchronized because the stdout and stderr reader threads append to the same tail.
         */
        public synchronized void appendLine(String line) {
            tail.appendLine(line);
        }

        /** Appends the line and logs it */
        public void appendLine(String line, Logger log, Level level) {
            // Logs outside the lock; only the append is synchronized.
            log.log(level, line);
            appendLine(line);
        }

        /** A snapshot of the tail built so far */
        public synchronized SmartLogTail get() {
            // A snapshot, so appends after this call do not change what was returned.
            return tail.snapshot();
        }
    }
}
