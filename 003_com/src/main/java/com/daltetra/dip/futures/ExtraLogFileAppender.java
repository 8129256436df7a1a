/*
 * Log4j appender that writes each formatted event, plus stack-trace lines when the layout omits
 * them, to a file chosen per thread. Callers register the shared instance through setupIfNeeded,
 * then bracket work with startLoggingToExtraFile and stopLoggingToExtraFile. Events on threads
 * with no file set are not written anywhere.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class ExtraLogFileAppender extends AppenderSkeleton {

    /**
     * Threads created while a file is set inherit it at creation; later changes in the parent do
     * not reach them.
     */
    private static InheritableThreadLocal<File> extraOutput = new InheritableThreadLocal<>();
    private static final ExtraLogFileAppender INSTANCE = new ExtraLogFileAppender();

    public static void setupIfNeeded() {
        DKUtils.startLogAppender(INSTANCE);
    }

    public static void startLoggingToExtraFile(File output) {
        extraOutput.set(output);
    }

    public static void stopLoggingToExtraFile() {
        extraOutput.remove();
    }

    public void close() {
    }

    public boolean requiresLayout() {
        return true;
    }

    @Override
    protected void append(LoggingEvent event) {
        String data = layout.format(event);
        // When the layout does not render the throwable, each stack-trace line is added here with
        // a line separator.
        if (layout.ignoresThrowable()) {
            String[] throwableStrings = event.getThrowableStrRep();
            if (throwableStrings != null) {
                StringBuilder dataBuilder = new StringBuilder(data);
                for (int i = 0; i < throwableStrings.length; ++i) {
                    dataBuilder.append(throwableStrings[i]);
                    dataBuilder.append(Layout.LINE_SEP);
                }
                data = dataBuilder.toString();
            }
        }

        File output = extraOutput.get();
        if (output != null) {
            try {
                // Append mode keeps earlier output; failures are printed rather than thrown, so
                // the logging call still returns normally.
                FileUtils.writeStringToFile(output, data, StandardCharsets.UTF_8, true);
            } catch (IOException e) {
                System.out.println("Failed to log to extra log file: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
