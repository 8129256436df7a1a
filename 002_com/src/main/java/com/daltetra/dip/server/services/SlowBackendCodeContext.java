/*
 * Records where slow code was reported inside a backend transaction so SlowCodeReporter can log it
 * and group repeats. capture combines the transaction's recorded stack text with two views of the
 * current stack, both anchored at PerfUtils.markSlowCode. The longer view is used for display and
 * serialization, and the shorter view is used for deduplication.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.SlowCodeReporter;
import com.daltetra.dip.utils.StackUtils;
import com.google.gson.JsonObject;

import java.util.List;

public class SlowBackendCodeContext extends SlowCodeReporter.SlowCodeContext {
    public static SlowBackendCodeContext capture(TransactionRef t) {
        // This is the stack text stored by the transaction's debug info, not the current thread's
        // stack.
        String transactionStackTrace = t.getDebugInfo().getFormattedStackStrace();
        try {
            // Throwing and catching a fresh exception is how the current thread's stack is
            // obtained here.
            throw new IllegalStateException();
        } catch (IllegalStateException ise) {
            StackTraceElement[] stackTrace = ise.getStackTrace();
            // The display view is cut from the markSlowCode frame with 30 passed as the frame
            // limit.
            List<StackTraceElement> cleanStackTrace = StackUtils.getStackFrom(
                stackTrace,
                "com.daltetra.dip.utils.PerfUtils",
                "markSlowCode",
                30
            );
            // The deduplication view uses the same anchor with a limit of 10, so reports from one
            // call site compare equal.
            List<StackTraceElement> simpleStackTrace = StackUtils.getShortStackForDeduplication(
                stackTrace,
                "com.daltetra.dip.utils.PerfUtils",
                "markSlowCode",
                10
            );
            return new SlowBackendCodeContext(transactionStackTrace, cleanStackTrace, simpleStackTrace);
        }
    }

    private SlowBackendCodeContext(
        String txStackTrace,
        List<StackTraceElement> cleanStackTrace,
        List<StackTraceElement> simpleStackTrace
    ) {
        // The kind string identifies this report type to the reporter.
        super("slow_code_path_backend_transaction");
        this.txStackTrace = txStackTrace;
        this.cleanStackTrace = cleanStackTrace;
        this.simpleStackTrace = simpleStackTrace;
    }

    @Override
    public List<StackTraceElement> getStackTrace() {
        return cleanStackTrace;
    }

    @Override
    public List<StackTraceElement> getSimpleStackTrace() {
        return simpleStackTrace;
    }

    @Override
    public JsonObject serialize() {
        JsonObject json = new JsonObject();
        // The JSON holds only the display stack and the transaction stack; the short deduplication
        // stack is not serialized.
        json.addProperty("stackTrace", StackUtils.getStringStack(cleanStackTrace));
        json.addProperty("transactionStartingThreadStackTrace", txStackTrace);
        return json;
    }

    private final String txStackTrace;
    private final List<StackTraceElement> cleanStackTrace;
    private final List<StackTraceElement> simpleStackTrace;
}
