/*
 * Keeps one resource usage context per thread, which ComputeResourceUsage reads at construction.
 * Threads created afterwards start with their parent's context.
 */
package com.daltetra.dip.resourceusage;

public class CurrentComputeResourceUsageContext {

    public static ComputeResourceUsageContext get() {
        return itl.get();
    }
    
    public static void setInCurrentThread(ComputeResourceUsageContext cruCtx) {
        itl.set(cruCtx);
    }
    
    /** Sets the context only when the current thread has none yet. */
    public static void setInCurrentThreadIfNull(ComputeResourceUsageContext cruCtx) {
        if (itl.get() == null) {
            itl.set(cruCtx);
        }
    }

    public static void clear() {
        itl.set(null);
    }

    
    /**
     * childValue returns the parent's reference, so a child thread shares the same object, and
     * field changes made on it are seen by both threads.
     */
    private static InheritableThreadLocal<ComputeResourceUsageContext> itl = new InheritableThreadLocal<ComputeResourceUsageContext>() {
        @Override
        public ComputeResourceUsageContext childValue(ComputeResourceUsageContext parent) {
            return parent;
        }
    };
}
