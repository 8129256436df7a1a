/*
 * Guards formula evaluation with a per-thread allocation limit and an interruption check.
 * beginThreadAllocationCheck installs a checker in a ThreadLocal and returns a closeable that
 * removes it, and check() is polled during evaluation.
 */
package com.daltetra.dip.expressions;

import com.daltetra.dip.util.ThreadAllocationChecker;

public class FormulaMemorySafetyUtils {

    private static final ThreadLocal<ThreadAllocationChecker> tac = new ThreadLocal<>();

    public static ThreadAllocationCheckContext beginThreadAllocationCheck(long memorySafetyLimit) {
        // A limit of zero or less disables the check. A nested begin on a thread already being
        // checked returns a no-op, so only the outermost close removes the checker.
        if(memorySafetyLimit > 0 && tac.get() == null) {
            tac.set(new ThreadAllocationChecker(memorySafetyLimit));
            // ThreadLocal.remove acts on the current thread, so this must be closed on the thread
            // that began the check.
            return tac::remove;
        } else {
            return () -> {};
        }

    }

    public interface ThreadAllocationCheckContext extends AutoCloseable {

        /**
         * Redeclared without throws Exception so try-with-resources needs no catch clause.
         */
        void close();

    }
    
    public static class InterruptedRuntimeException extends RuntimeException {
        public InterruptedRuntimeException(String errorMessage) {
            super(errorMessage);
        }

    }

    public static void check() {
        if(Thread.currentThread().isInterrupted()) {
            // Re-asserts the interrupt flag before throwing, so code above the catch can still see
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new InterruptedRuntimeException("Formula evaluation was interrupted");
        }
        ThreadAllocationChecker threadAllocationChecker = FormulaMemorySafetyUtils.tac.get();
        // With no checker installed, only the interruption test applies.
        if(threadAllocationChecker == null) {
            return;
        }
        threadAllocationChecker.failIfAboveLimit();
    }
}
