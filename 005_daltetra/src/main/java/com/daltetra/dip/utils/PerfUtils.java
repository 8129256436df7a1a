package com.daltetra.dip.utils;

import com.daltetra.dip.DKUApp;
import com.daltetra.dss.shadelib.org.apache.http.HttpRequest;
import com.daltetra.dss.shadelib.org.apache.http.HttpRequestInterceptor;
import com.daltetra.dss.shadelib.org.apache.http.protocol.HttpContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public final class PerfUtils {

    private PerfUtils() {}

    /**
     * Contains a list of handlers to be executed upon marking some "slow code".
     *
     * Handlers are executed in arbitrary order.
     * Handlers exceptions are caught by the wrapper built in {@link #registerSlowCodeHandler(ExceptionUtils.ThrowingRunnable)}
     * and logged, but not re-thrown.
     */
    private static final List<Runnable> handlers = new CopyOnWriteArrayList<>();

    /** To ensure that a handler execution itself, which could lead to mark some slow code, does not trigger handlers again. */
    private static final ThreadLocal<Boolean> inHandler = ThreadLocal.withInitial(() -> false);

    /** For each thread, the number of nested calls to {@link #slowCodeMarkInhibited()} */
    private static final ThreadLocal<Integer> slowCodeMarkInhibitionDepth = ThreadLocal.withInitial(() -> 0);

    /**
     * Registers a handler to be run upon every call to {@link #markSlowCode()}.
     * To enable or disable the execution of registered handlers, use key {@code dku.perf.slowCodeHandler.enabled} in DSS config
     *
     * <p>Nested calls to {@link #markSlowCode()}, such as from code executed within handlers, will not trigger handlers.
     * @param handler The handler to register
     */
    public static void registerSlowCodeHandler(ExceptionUtils.ThrowingRunnable<?> handler) {
        // The flag is read at registration time. When it is disabled the handler is never stored,
        // and changing the flag later does not affect handlers already registered.
        boolean slowCodeHandlerEnabled = DKUApp.getParams().getBoolParam("dku.perf.slowCodeHandler.enabled", true);
        if (slowCodeHandlerEnabled) {
            Runnable handlerInstance = () -> {
                // The flag is per thread, so while any handler runs on this thread, markSlowCode
                // calls from inside it skip every handler, including the other registered ones.
                if (!Boolean.FALSE.equals(inHandler.get())) {
                    return; // Do not re-trigger
                }
                try {
                    inHandler.set(true);
                    handler.run();
                } catch (Exception e) {
                    // Only Exceptions are caught, so one failing handler does not stop the others.
                    // Errors still propagate.
                    logger.error("Error in slow code handler", e);
                } finally {
                    // remove() restores the initial false and clears this thread's entry.
                    inHandler.remove();
                }
            };

            handlers.add(handlerInstance);
        }
    }

    /**
     * You can indicate that some code is slow by calling this method.
     * Handlers registered via {@link #registerSlowCodeHandler(ExceptionUtils.ThrowingRunnable)} will be executed upon calling this method.
     *
     * <p>This method may be inhibited by wrapping code not allowed to execute, into a try-with-resources block
     * using {@link #slowCodeMarkInhibited()}.
     */
    public static void markSlowCode() {
        // Inhibition is per thread. Other threads still run handlers while this one is inhibited.
        if (slowCodeMarkInhibitionDepth.get() > 0) {
            return;
        }
        // CopyOnWriteArrayList iterates over a snapshot, so handlers registered during this loop
        // do not run until the next call.
        handlers.forEach(Runnable::run);
    }

    /**
     * Inhibit code marking for the current thread.
     * While an instance of this class is open, there should be no call to {@link #markSlowCode()} in the current thread.
     *
     * <p>Method {@link #markSlowCode()}} will not trigger the registered handlers in the current thread, while this
     * instance of {@link AutoCloseable} is not closed yet.</p>
     *
     * @see PerfUtils#registerSlowCodeHandler(ExceptionUtils.ThrowingRunnable)
     * @see PerfUtils#markSlowCode()
     */
    public static AutoCloseable slowCodeMarkInhibited() {
        // Activate thread's inhibition
        slowCodeMarkInhibitionDepth.set(slowCodeMarkInhibitionDepth.get() + 1);

        // Return Autocloseable resource to deactivate inhibition
        return () -> {
            // Each close undoes one level of nesting. Inhibition ends, and the thread-local is
            // cleared, only when the outermost instance is closed.
            int nextDepth = slowCodeMarkInhibitionDepth.get() - 1;

            if (nextDepth <= 0) {
                // Depth marks that there shouldn't be any masking of code execution, clean up thread local
                slowCodeMarkInhibitionDepth.remove();
            } else {
                // Other 'slowCodeMarkInhibited' triggers are currently alive
                slowCodeMarkInhibitionDepth.set(nextDepth);
            }
        };
    }

    /**
     * Calls {@link #markSlowCode()} in interceptor phase prior to the request to be HTTP-executed.
     */
    public static final HttpRequestInterceptor MARK_HTTP_REQUEST_INTERCEPTOR = new HttpRequestInterceptor() {
        @Override
        public void process(HttpRequest httpRequest, HttpContext httpContext) {
            // This runs on the calling thread before the request is sent, so it respects that
            // thread's inhibition.
            PerfUtils.markSlowCode();
        }
    };

    private static final Logger logger = Logger.getLogger("dku.perfutils");
}
