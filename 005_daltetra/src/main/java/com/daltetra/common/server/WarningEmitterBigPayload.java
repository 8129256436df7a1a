package com.daltetra.common.server;

import com.daltetra.dip.utils.DKULogger;

/**
 * Counts the bytes of one HTTP response and logs a warning, once, when the response grows past
 * WARNING_THRESHOLD_BYTES.
 */
public class WarningEmitterBigPayload {
    public static final long WARNING_THRESHOLD_BYTES = 100L * 1024 * 1024;

    private long byteCount;
    private boolean warned;

    public void incrementByteCount(long n) {
        byteCount += n;
        if (!warned && byteCount > WARNING_THRESHOLD_BYTES) {
            warned = true;
            logger.warn("Big HTTP response payload: more than " + WARNING_THRESHOLD_BYTES + " bytes written (thread " + Thread.currentThread().getName() + ")");
        }
    }

    public long getByteCount() {
        return byteCount;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.server.payload");
}
