package com.daltetra.dip.util;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.json.MetricsModule;
import com.daltetra.dip.DSSMetrics;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.prometheus.client.Collector;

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

    /** How much of the metrics the dumps show; DEFAULT, the level their routes take, is the only one named. */
    public enum MetricsVerbosity {
        DEFAULT
    }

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

    public static void printMetrics(OutputStream out, boolean gc, MetricsVerbosity verbosity) throws IOException {
        printMetrics(out, gc);
    }

    /** Whether a Prometheus sample family is shown at this verbosity: at DEFAULT, every one. */
    public static boolean prometheusSamplesMatchVerbosity(Collector.MetricFamilySamples samples, MetricsVerbosity verbosity) {
        return verbosity == MetricsVerbosity.DEFAULT;
    }
}
