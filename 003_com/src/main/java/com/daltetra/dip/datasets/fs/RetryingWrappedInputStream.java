/*
 * Wraps a stream obtained from streamFrom. When a read fails with a retriable IOException, it
 * closes the broken stream, reopens it at the byte offset already delivered to the caller, and
 * repeats the same read. The three read overloads share one retry loop through ReadAction, whose
 * lambdas advance pos only by bytes actually returned, so pos marks where a reopen must resume.
 * Retries come from a fixed budget; once that is spent, reading goes on only while the average
 * progress between recent failures reaches a configured minimum.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

public abstract class RetryingWrappedInputStream extends InputStream {
    private static DKULogger logger = DKULogger.getLogger("dip.retriable.stream");

    /**
     * Null after a retriable failure, until the next attempt reopens it at pos.
     */
    private InputStream current;
    private long pos = 0;
    private int retriesLeft;
    private final long sleepAt;
    private boolean slept = false;
    private long lastPos = 0;
    /**
     * Bytes read between consecutive failures, indexed by the retry count left at each failure.
     * With the default 5 retries the slots fill from 5 down to 1, and slot 0 is then reused for
     * every later failure.
     */
    private final long[] advances;
    private final long minAvgAdvance;
    private int tryNumber = 1;

    public RetryingWrappedInputStream() throws IOException {
        // streamFrom runs here, before subclass field initializers, so an implementation must not
        // rely on subclass instance fields; a null position asks for the stream from its start.
        current = streamFrom(null);
        sleepAt = DKUApp.getParams().getLongParam("testHarness.sleep.in.retriable.at", -1);
        // Negative settings are clamped to zero, which gives a one-slot window and a minimum
        // advance of Long.MAX_VALUE, so the first retriable failure ends the read.
        retriesLeft = Math.max(0, DKUApp.getParams().getIntParam("dku.retriableStream.maxRetries", Integer.valueOf(5)));
        advances = new long[(int) retriesLeft + 1];
        minAvgAdvance = (retriesLeft == 0) ? Long.MAX_VALUE :
            DKUApp.getParams().getLongParam("dku.retriableStream.minAdvancePerTry", 10_000_000L);
    }

    abstract protected InputStream streamFrom(Long position) throws IOException;

    /**
     * If this exception is not retriable, the connector will not even attempt a retry.
     */
    protected boolean isRetriable(IOException caught) {
        // Walks the whole cause chain, so an IOException wrapping a SocketException is retriable;
        // subclasses may override this test.
        Throwable e = caught;
        while (e != null) {
            if (e instanceof SocketException) {
                return true;
            }
            e = e.getCause();
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        logger.info("close stream after retries (if any)");
        if (current != null) current.close();
    }

    /**
     * The argument is the budget before this failure's decrement, so the last budgeted retry still
     * passes. Once the budget is spent, the mean of all slots decides: six slots totalling
     * 60,000,000 bytes average 10,000,000, which meets the default minimum, so the read goes on.
     */
    private boolean shouldRetryRead(int retriesLeft) {
        if (retriesLeft > 0) {
            return true;
        } else if (advances.length > 0) {
            // try to see if we got to advance sufficiently, using a sliding window
            long totalAdvance = 0;
            for (long l : advances) {
                totalAdvance += l;
            }
            long avgAdvance = totalAdvance / advances.length;
            if (avgAdvance >= minAvgAdvance) {
                logger.info("Retries advanced sufficiently in the stream, proceeding ("
                            + avgAdvance + " >= " + minAvgAdvance + ")");

                if (advances.length > 1) {
                    // Shifts every value one slot up and drops the oldest, so the next failure,
                    // written to slot 0, joins the most recent ones in the window.
                    System.arraycopy(advances, 0, advances, 1, advances.length - 1);
                }
                return true;
            } else {
                logger.info("Insufficient advance in the stream, stopping retries");
                return false;
            }
        } else {
            return false;
        }
    }

    /*
     * Devised to have something like:
     * try {
     *      try {
     *         int n = current.read(b);
     *         if (n > 0) pos += n;
     *         return n;
     *      } catch (IOException e) {
     *          ....
     *
     * but with read() factorized.
     */

    interface ReadAction {
        int read() throws IOException;
    }

    /**
     * Used to gather all checks done when reading bytes.
     */
    private int retriableRead(ReadAction reader) throws IOException {

        // A test harness hook: it sleeps once, the first time pos passes the configured offset,
        // and swallows any exception from the sleep.
        if (sleepAt >= 0 && !slept && pos > sleepAt) {
            slept = true;
            try {
                long sleep = DKUApp.getParams().getLongParam("testHarness.sleep.in.retriable.amount", 60_000L);
                if (sleep > 0) {
                    logger.info("Start sleeping for " + sleep);
                    Thread.sleep(sleep);
                }
            } catch (Exception e) {
                logger.info("I was sleeping", e);
            }
        }

        IOException lastException = null;
        // The decrement cancels the loop's first increment, so tryNumber grows only on retries and
        // counts attempts across all reads for the trace log.
        tryNumber--;
        int retriesLeftAtBeginningOfRead = retriesLeft;
        while (true) {
            tryNumber++;

            if (logger.isTraceEnabled()) {
                logger.trace("Read from stream, tryNumber=" + tryNumber + " retriesLeft=" + retriesLeft);
            }

            if (current == null) {
                // reopen the stream at the current position after a failure
                current = streamFrom(pos);
            }
            retriesLeftAtBeginningOfRead = retriesLeft;
            try {
                return reader.read();
            } catch (IOException e) {
                lastException = e;
                logger.info("Failed to read from stream :" + ExceptionUtils.getMessageWithCauses(e));
                if (!isRetriable(e)) {
                    throw e;
                } else {
                    // Recorded before the decrement, in the slot for the budget then left.
                    advances[(int) retriesLeft] = pos - lastPos;
                    lastPos = pos;
                    if (retriesLeft > 0)
                        retriesLeft--;
                    try {
                        current.close();
                    } catch (Exception e2) {
                        logger.warn("Failed to close broken stream", e2);
                    }
                    // A close failure is only logged. Clearing current makes the next pass reopen
                    // at pos, right after the last byte returned.
                    current = null;
                    if (!shouldRetryRead(retriesLeftAtBeginningOfRead)) {
                        if (lastException != null)
                            throw new IOException("No retry left for this read", lastException);
                        throw new IOException("No retry left for this read");
                    }
                }
            }
        }
    }

    @Override
    public int read() throws IOException {
        return (int) retriableRead(() -> {
            int b = current.read();
            // Only a real byte advances pos; -1 at end of stream does not.
            if (b >= 0) pos++;
            return b;
        });
    }

    @Override
    public int read(byte[] b) throws IOException {
        return (int) retriableRead(() -> {
            int n = current.read(b);
            if (n > 0) pos += n;
            return n;
        });
    }

    @Override
    public int read(byte[] b, final int off, final int len) throws IOException {
        return (int) retriableRead(() -> {
            int n = current.read(b, off, len);
            if(n > 0) pos += n;
            return n;
        });
    }
}
