/*
 * Writes a server-sent-events stream into a servlet response. Events, and an optional keep-alive
 * chunk sent from one background thread, share the same output stream, so every write runs under
 * this object's lock. The first failed write marks the emitter interrupted and runs the registered
 * callback once. close stops the keep-alive thread.
 */
package com.daltetra.dip.streaming.endpoints.httpsse;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.ExceptionUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class MiniSSEEmitter implements AutoCloseable {

    private final HttpServletResponse resp;
    /**
     * Milliseconds to sleep after each event is written; 0 turns the pause off.
     */
    private final long throttle;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ExceptionUtils.ThrowingRunnable<Exception> interruptCallback = null;
    private boolean interrupted = false;

    public MiniSSEEmitter(HttpServletResponse resp, boolean sendEmptyChunk) {
        this(resp, DKUApp.getParams().getLongParam("dip.llm.stream.throttle.ms", 0L), sendEmptyChunk);
    }

    public MiniSSEEmitter(HttpServletResponse resp, long throttle, boolean sendEmptyChunk) {
        this.resp = resp;
        // Asks intermediate proxies not to buffer and declares the event-stream type, so each
        // event reaches the client as soon as it is flushed.
        resp.setHeader("X-Accel-Buffering", "no");
        resp.setHeader("Content-type", "text/event-stream");
        this.throttle = throttle;
        if (sendEmptyChunk) {
            long emptyChunkPeriod = DKUApp.getParams().getLongParam("dku.llm.stream.emptyChunkPeriod.ms", 200L);
            // The first keep-alive fires after one period and then repeats every period, which is
            // 200 ms unless configured otherwise.
            executor.scheduleAtFixedRate(() -> sendEmptyChunk(resp), emptyChunkPeriod, emptyChunkPeriod, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void sendEmptyChunk(HttpServletResponse resp) {
        try {
            // An event with empty data, sent so the connection sees traffic between real events.
            resp.getOutputStream().write("data: \n\n".getBytes(StandardCharsets.UTF_8));
            resp.getOutputStream().flush();
        } catch (IOException e) {
            try {
                if (!interrupted) {
                    interrupted = true;
                    if (interruptCallback != null)
                        interruptCallback.run();
                }
            } catch (Exception ex) {
                // A callback failure becomes an unchecked exception. Under
                // ScheduledExecutorService rules, a periodic task that throws gets no further
                // runs, so the keep-alives stop.
                throw new RuntimeException(ex);
            }
        }
    }

    public synchronized void initSuccess() {
        resp.setContentType("text/event-stream");
    }

    public synchronized void setInterruptCallback(ExceptionUtils.ThrowingRunnable<Exception> interruptCallback) {
        // Only one callback may be set. This is checked only when assertions are enabled.
        assert this.interruptCallback == null;
        this.interruptCallback = interruptCallback;
    }

    public synchronized void sendEventWithData(String eventType, String eventData, boolean urgent) throws Exception {
        try {
            if (eventType != null) {
                resp.getOutputStream().write(("event: " + eventType + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // The blank line after the data line ends the event for the client.
            resp.getOutputStream().write(("data: " + eventData + "\n\n").getBytes(StandardCharsets.UTF_8));
            resp.getOutputStream().flush();
            if (urgent) {
                // For urgent events, an extra empty comment line that SSE clients ignore is
                // written and flushed on its own.
                resp.getOutputStream().write(":\n\n".getBytes(StandardCharsets.UTF_8));
                resp.getOutputStream().flush();
            }
            if (throttle > 0L) {
                try {
                    // The sleep happens while holding the lock, so keep-alive chunks and other
                    // events wait for it too.
                    Thread.sleep(throttle);
                } catch (InterruptedException e) {
                    logger.warn("Interrupted while waiting for throttle", e);
                    throw e;
                }
            }
        } catch (IOException e) {
            if (interrupted) {
                // After the first failure, later write failures are swallowed, so the callback
                // runs and the exception surfaces only once.
                return;
            }
            interrupted = true;
            if (interruptCallback != null) {
                interruptCallback.run();
            }
            throw e;
        }
    }

    public synchronized boolean isInterrupted() {
        return interrupted;
    }

    @Override
    public void close() throws Exception {
        // Stops further keep-alive runs. The response itself is left open.
        executor.shutdown();
    }

    protected static Logger logger = Logger.getLogger("dku.streaming.httpsse");

}
