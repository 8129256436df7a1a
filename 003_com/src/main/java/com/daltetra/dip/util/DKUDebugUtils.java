package com.daltetra.dip.util;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.json.MetricsModule;
import com.daltetra.dip.DSSMetrics;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Dumps of the running backend for its debugging routes: the stacks of all threads, and the
 * metrics registry.
 */
public class DKUDebugUtils {

    /** One block per live thread: its name, id and state, then its stack frames. */
    public static void printAllStacks(Writer writer) {
        PrintWriter pw = new PrintWriter(writer);
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            pw.println("\"" + t.getName() + "\" id=" + t.getId() + " state=" + t.getState() + (t.isDaemon() ? " daemon" : ""));
            for (StackTraceElement frame : e.getValue()) {
                pw.println("    at " + frame);
            }
            pw.println();
        }
        pw.flush();
    }

    /** The whole metrics registry as JSON, after a garbage collection when gc is set. */
    public static void printMetrics(OutputStream out, boolean gc) throws IOException {
        if (gc) {
            System.gc();
        }
        ObjectMapper om = new ObjectMapper().registerModule(new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false, MetricFilter.ALL));
        om.writerWithDefaultPrettyPrinter().writeValue(out, DSSMetrics.registry());
    }
}
