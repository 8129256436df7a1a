/*
 * Wraps one global Dropwizard MetricRegistry for the whole process. It flattens nested JVM metric
 * sets into dot-separated names, exposes the registry over JMX, and creates timers and long gauges
 * on demand. Timing helpers return AutoCloseable contexts, so a try-with-resources block records
 * the elapsed time on close. The gauge helpers are synchronized, so their look-up-then-register
 * steps do not race with each other.
 */
package com.daltetra.dip;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.JvmAttributeGaugeSet;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Timer;
import com.codahale.metrics.jvm.ClassLoadingGaugeSet;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.codahale.metrics.jvm.ThreadStatesGaugeSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DSSMetrics {
    static MetricRegistry registry = new MetricRegistry(); // Global registry

    public static MetricRegistry registry() {
        return registry;
    }

    public static void registerJVMMetrics() {
        // MetricRegistry.register throws IllegalArgumentException for a name already in use, so
        // this may run only once per process.
        recRegistryAll("jvm.threads.", new ThreadStatesGaugeSet());
        recRegistryAll("jvm.memory.", new MemoryUsageGaugeSet());
        recRegistryAll("jvm.gc.", new GarbageCollectorMetricSet());
        recRegistryAll("jvm.classes.", new ClassLoadingGaugeSet());
        recRegistryAll("jvm.attrs.", new JvmAttributeGaugeSet());
    }

    public static void startJMXReporter() {
        // The reporter is not kept anywhere, so nothing here stops it once started.
        JmxReporter reporter = JmxReporter.forRegistry(DSSMetrics.registry()).build();
        reporter.start();
    }


    public static void recRegistryAll(String prefix, MetricSet metricSet) {
        for (Map.Entry<String, Metric> e : metricSet.getMetrics().entrySet()) {
            Metric metric = e.getValue();
            if (metric instanceof MetricSet) {
                // Nested sets extend the prefix with their key and a dot. Example: prefix
                // "jvm.gc.", an entry "a" that is a set, and an inner key "b" give the name
                // "jvm.gc.a.b".
                recRegistryAll(prefix + e.getKey() + ".", (MetricSet) metric);
            } else {
                registry.register(prefix + e.getKey(), metric);
            }
        }
    }

    public static TimeCtx timeCtx(String x) {
        // registry.timer returns the existing timer of that name or creates one, so repeated calls
        // with the same name feed one timer.
        return new TimeCtx(registry.timer(x).time());
    }

    public static TimeCtx timeCtx(Timer timer) {
        return new TimeCtx(timer.time());
    }

    public static class TimeCtx implements AutoCloseable {
        Timer.Context context;

        TimeCtx(Timer.Context context) {
            this.context = context;
        }

        @Override
        public void close() {
            // Stops the timer context, which records the elapsed time into its timer.
            context.close();
        }
    }

    public static class MTimeCtx implements AutoCloseable {

        private final List<Timer.Context> contexts;

        MTimeCtx(List<Timer.Context> contexts) {
            this.contexts = contexts;
        }

        @Override
        public void close() {
            for (Timer.Context context : contexts) {
                context.close();
            }
        }
    }

    public static MTimeCtx  mtimeCtx(String... names) {
        List<Timer.Context> ctxs = new ArrayList<>();
        for (String name: names)
        {
            // Timers start in argument order. A repeated name starts two contexts on the same
            // timer, and each adds one sample.
            ctxs.add(registry.timer(name).time());
        }
        return new MTimeCtx(ctxs);
    }

    public static synchronized SettableLongGauge settableLongGauge(String key) {
        // Throws ClassCastException at the cast below if the key already holds a metric that is
        // not a SettableLongGauge.
        Metric metric = registry.getMetrics().get(key);
        if (metric == null) {
            metric = new SettableLongGauge();
            registry.register(key, metric);
        }
        return (SettableLongGauge)metric;
    }

    public static synchronized void setSettableLongGauge(String key, long value) {
        Metric metric = registry.getMetrics().get(key);
        if (metric == null) {
            // The value is set before registration, so reporters never see a newly registered
            // gauge at 0 when a value was given.
            SettableLongGauge slg = new SettableLongGauge();
            slg.setValue(value);
            registry.register(key, slg);
        } else {
            ((SettableLongGauge) metric).setValue(value);
        }
    }

    public static class SettableLongGauge implements Gauge<Long> {

        /**
         * volatile so that reporter threads reading getValue see the latest value from setValue.
         */
        private volatile long value = 0;

        public void setValue(long value) {
            this.value = value;
        }

        @Override
        public Long getValue() {
            return value;
        }
    }

}
