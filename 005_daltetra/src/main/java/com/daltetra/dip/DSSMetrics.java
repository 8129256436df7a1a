/*
 * Keeps one process-wide Dropwizard MetricRegistry and wraps it in static helpers for registering
 * JVM gauges, exposing metrics over JMX, timing code blocks, marking meters and holding gauges
 * whose values callers set directly. All helpers read and write the same static registry, so a
 * name used by one helper is visible to every other. Timers and meters are created on first use by
 * name, so callers never register them in advance.
 */
package com.daltetra.dip;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.jmx.JmxReporter;
import com.codahale.metrics.jvm.JvmAttributeGaugeSet;
import com.codahale.metrics.Meter;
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
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public class DSSMetrics {
    /**
     * Shared by every helper in this class; replacing it would detach metrics already handed out
     * as contexts or gauges.
     */
    static MetricRegistry registry = new MetricRegistry();

    public static MetricRegistry registry() {
        return registry;
    }

    /**
     * Each set gets its own prefix, so gauges from different sets cannot clash by name.
     * MetricRegistry.register rejects a name that already exists, so a second call fails on the
     * first duplicate.
     */
    public static void registerJVMMetrics() {
        recRegistryAll("jvm.threads.", new ThreadStatesGaugeSet());
        recRegistryAll("jvm.memory.", new MemoryUsageGaugeSet());
        recRegistryAll("jvm.gc.", new GarbageCollectorMetricSet());
        recRegistryAll("jvm.classes.", new ClassLoadingGaugeSet());
        recRegistryAll("jvm.attrs.", new JvmAttributeGaugeSet());
    }

    /**
     * The reporter exposes metrics registered both before and after this call as MBeans; each call
     * starts another reporter over the same registry.
     */
    public static void startJMXReporter() {
        final JmxReporter reporter = JmxReporter.forRegistry(registry()).build();
        reporter.start();
    }
    
    /**
     * Flattens nested metric sets into dotted names, recursing once per level. With prefix
     * "jvm.memory.", a gauge under key "heap.used" becomes "jvm.memory.heap.used", and a set under
     * key "pools" has its members registered under "jvm.memory.pools.".
     */
    @SuppressWarnings("unchecked")
    public static void recRegistryAll(String prefix, MetricSet x) {
        for (Map.Entry<String, Metric> e : x.getMetrics().entrySet()) {
            Metric m = e.getValue();
            if (m instanceof MetricSet) {
                recRegistryAll(prefix + e.getKey() + ".", (MetricSet)m);
            } else {
                registry.register(prefix + e.getKey(), m);
            }
        }
    }
    
    /**
     * Only timers and meters are dropped; gauges, counters and histograms stay. The next timer or
     * meter lookup by the same name creates a fresh metric starting from zero.
     */
    public static void clearAllTimersAndMeters() {
        registry.removeMatching((String name, Metric metric) -> {
            return metric instanceof Timer || metric instanceof Meter;
        });
    }

    /* ********* traditional codahale methods --- abstraction ********* */

    public static abstract class TimeCtx implements AutoCloseable {
        /**
         * The no-op close lets callers use either subclass in try-with-resources without checking
         * which one they got.
         */
        @Override
        public void close() {
        }
    }
    
    public static class RealTimeCtx extends TimeCtx {
        /**
         * Started when this object is built; closing it records the elapsed time into its timer.
         */
        Timer.Context context;
        
        RealTimeCtx(Timer.Context context) {
            this.context = context;
        }
        
        public void close() {
            this.context.close();
        }
    }

    /**
     * Returned when timing is turned off, so the caller's try-with-resources block works the same
     * but records nothing.
     */
    public static class FakeTimeCtx extends TimeCtx {
        @Override
        public void close() {
        }
    }
    
    /**
     * Looks up or creates the timer by name and starts it immediately, so the timed span begins at
     * this call.
     */
    public static TimeCtx timeCtx(String x) {
        return new RealTimeCtx(registry.timer(x).time());
    }

    public static TimeCtx timeCtx(Timer timer) {
        return new RealTimeCtx(timer.time());
    }

    /**
     * The condition is checked once, at the start; changing it inside the block has no effect on
     * what gets recorded.
     */
    public static TimeCtx timeCtxIf(boolean condition, String x) {
        if (condition) {
            return new RealTimeCtx(registry.timer(x).time());
        }
        else {
            return new FakeTimeCtx();
        }
    }

    public static TimeCtx timeCtxIf(BooleanSupplier conditionSupplier, String x) {
        return timeCtxIf(conditionSupplier.getAsBoolean(), x);
    }

    /**
     * The predicate is tested on the timer name itself, which allows filtering timers by name.
     */
    public static TimeCtx timeCtxIf(Predicate<String> predicate, String x){
        boolean condition = predicate.test(x);
        return timeCtxIf(condition, x);
    }

    /**
     * Times several timers over the same span. An empty list is allowed, and then close does
     * nothing.
     */
    public static class MTimeCtx implements AutoCloseable {
        private final List<Timer.Context> contexts;
        
        MTimeCtx(List<Timer.Context> contexts) {
            this.contexts = contexts;
        }

        @Override
        public void close() {
            // Contexts stop in the order the names were given; a name passed twice records two
            // samples into the same timer.
            for (Timer.Context context : contexts) {
                context.close();
            }
        }
    }
    
    /**
     * All timers start in a loop, so later names start slightly after earlier ones.
     */
    public static MTimeCtx mtimeCtx(String ...names) {
        List<Timer.Context> ctxs = new ArrayList<Timer.Context>();
        for (String name : names) {
            ctxs.add(registry.timer(name).time());
        }
        return new MTimeCtx(ctxs);
    }

    public static MTimeCtx mtimeCtxIf(boolean condition, String ...names) {
        if (condition) {
            return mtimeCtx(names);
        }
        // Returns an empty context instead of null, so close stays safe when the condition is
        // false.
        return new MTimeCtx(new ArrayList<Timer.Context>());
    }

    public static MTimeCtx mtimeCtxIf(BooleanSupplier conditionSupplier, String ...names) {
        return mtimeCtxIf(conditionSupplier.getAsBoolean(), names);
    }

    /**
     * Unlike the boolean overloads, the predicate is applied per name, so only the matching names
     * are timed.
     */
    public static MTimeCtx mtimeCtxIf(Predicate<String> predicate, String ...names) {
        List<Timer.Context> ctxs = new ArrayList<Timer.Context>();
        for (String name : names) {
            if (predicate.test(name))
                ctxs.add(registry.timer(name).time());
        }
        return new MTimeCtx(ctxs);
    }
    
    /**
     * A single event; the meter is created by name if it does not exist yet.
     */
    public static void markMeter(String name) {
        markMeter(name, 1);
    }

    public static void markMeter(String name, long eventCount) {
        registry.meter(name).mark(eventCount);
    }
    
    public static void markMeterIf(BooleanSupplier conditionSupplier, String name) {
        markMeterIf(conditionSupplier, name, 1);
    }

    /**
     * The supplier is evaluated on every call, so the condition can change between marks.
     */
    public static void markMeterIf(BooleanSupplier conditionSupplier, String name, long eventCount) {
        if (conditionSupplier.getAsBoolean()) {
            markMeter(name, eventCount);
        }
    }

    /* ********* slightly quirky methods --- abstraction ********* */

    public static synchronized SettableLongGauge settableLongGauge(String key) {
        // Synchronized so that two callers asking for the same new key cannot both try to register
        // it. A key already held by a metric of another type fails at the cast.
        @SuppressWarnings("unchecked")
        Metric m = registry.getMetrics().get(key);
        if (m == null) {
            m = new SettableLongGauge();
            registry.register(key, m);
        }
        return (SettableLongGauge)m;
    }

    /**
     * A new gauge gets its value before it is registered, so a reporter never reads the initial 0
     * for it.
     */
    public static synchronized void setSettableLongGauge(String key, long value) {
        @SuppressWarnings("unchecked")
        Metric m = registry.getMetrics().get(key);
        if (m == null) {
            SettableLongGauge slg = new SettableLongGauge();
            slg.setValue(value);
            registry.register(key, slg);
        } else {
            ((SettableLongGauge)m).setValue(value);
        }
    }

    public static class SettableLongGauge implements Gauge<Long> {
        /**
         * Volatile so that a value set by one thread is seen by reporter threads; it reads 0 until
         * the first set.
         */
        private volatile long value = 0L;
        public void setValue(long x) { this.value = x; }
        public Long getValue() { return value; }
    }

    /* ********* slightly quirky methods --- abstraction ********* */

    public static synchronized SettableDoubleGauge settableDoubleGauge(String key) {
        // Same lookup-or-register pattern as the long variant, and both lock the class, so long
        // and double lookups wait on each other.
        @SuppressWarnings("unchecked")
        Metric m = registry.getMetrics().get(key);
        if (m == null) {
            m = new SettableDoubleGauge();
            registry.register(key, m);
        }
        return (SettableDoubleGauge)m;
    }

    public static synchronized void setSettableDoubleGauge(String key, double value) {
        @SuppressWarnings("unchecked")
        Metric m = registry.getMetrics().get(key);
        if (m == null) {
            SettableDoubleGauge slg = new SettableDoubleGauge();
            slg.setValue(value);
            registry.register(key, slg);
        } else {
            ((SettableDoubleGauge)m).setValue(value);
        }
    }

    public static class SettableDoubleGauge implements Gauge<Double> {
        /**
         * Volatile for the same cross-thread visibility as the long gauge; starts at 0.0.
         */
        private volatile double value = 0.0;
        public void setValue(double x) { this.value = x; }
        public Double getValue() { return value; }
    }
}
