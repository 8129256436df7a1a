/*
 * Measures a tool output by serializing it to JSON into a stream that discards the bytes but
 * counts them, and throws IllegalArgumentException once the count would pass a limit read, in MB,
 * from a configuration property.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.CountingOutputStream;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.NullOutputStream;

import java.io.IOException;

/** Internal guard to avoid trying to process arbitrarily large tool outputs. */
public final class AgentToolOutputSizeLimiter {
    static final String MAX_OUTPUT_SIZE_MB_PROPERTY = "dku.agents.tools.maxOutputSizeMB";
    private static final long DEFAULT_MAX_OUTPUT_SIZE_MB = 50L;
    private static final long BYTES_PER_MB = 1024L * 1024L;

    private AgentToolOutputSizeLimiter() {
    }

    public static void failIfTooLarge(AgentToolRunner.AgentToolOutput output) {
        // Read on each call; with the default of 50 the limit is 50 × 1,048,576 = 52,428,800
        // bytes.
        long maxOutputSizeBytes = DKUApp.getParams().getLongParam(MAX_OUTPUT_SIZE_MB_PROPERTY, DEFAULT_MAX_OUTPUT_SIZE_MB)
                * BYTES_PER_MB;
        try {
            JSON.json(output, new CountingOutputStream(NullOutputStream.NULL_OUTPUT_STREAM) {
                @Override
                protected void beforeWrite(int n) {
                    // Checked before each write, so serialization stops at the first write that
                    // would pass the limit; a write ending exactly at the limit is allowed.
                    if (getByteCount() + n > maxOutputSizeBytes) {
                        throw new OutputTooLargeException();
                    }
                    super.beforeWrite(n);
                }
            });
        } catch (OutputTooLargeException e) {
            throw new IllegalArgumentException(String.format(
                    "Tool output is too large to be processed safely: serialized output size exceeds the configured limit of %.2f MB. Reduce the tool output size or increase %s.",
                    maxOutputSizeBytes / (double) BYTES_PER_MB,
                    MAX_OUTPUT_SIZE_MB_PROPERTY));
        } catch (IOException e) {
            throw new RuntimeException("Failed to measure tool output size", e);
        }
    }

    /**
     * Private marker used only to unwind out of serialization and be told apart from real IO
     * errors.
     */
    private static final class OutputTooLargeException extends RuntimeException {
    }
}
