package com.daltetra.dip.utils;

public class SystemUtils {
    /**
     * Runs the given runnable and exits with status code 1 if an exception is thrown.
     */
    public static void runAndExitIfExceptionIsThrown(final ExceptionUtils.ThrowingRunnable<?> throwingRunnable) {
        runAndExitIfExceptionIsThrown(throwingRunnable, 1);
    }

    /**
     * Runs the given runnable and exits with the given status code if an exception is thrown.
     */
    public static void runAndExitIfExceptionIsThrown(final ExceptionUtils.ThrowingRunnable<?> throwingRunnable, final int exitStatusCode) {
        try {
            throwingRunnable.run();
        } catch (final Throwable e) {
            logger.error("Exception thrown, aborting process.", e);
            // System.exit does not return, so this method returns only if the runnable completes.
            System.exit(exitStatusCode);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.systemutils");
}
