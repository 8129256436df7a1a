/*
 * Measures each run's active time, keyed by conversation and run ids. Starting a run creates a
 * running stopwatch, pause and resume stop and restart it, and elapsedMs reports the accumulated
 * time until the run is discarded. Calls for an unknown run do nothing or return null.
 */
package com.daltetra.dip.server.cobuild;

import com.google.common.base.Stopwatch;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class CobuildRunTimingService {
    private final ConcurrentHashMap<RunKey, Timer> timers = new ConcurrentHashMap<>();

    public void startRun(String conversationId, String runId) {
        // put replaces any existing timer, so starting the same run again resets its elapsed time
        // to zero.
        timers.put(new RunKey(conversationId, runId), new Timer());
    }

    public void pauseRun(String conversationId, String runId) {
        Timer timer = timers.get(new RunKey(conversationId, runId));
        if (timer != null) {
            timer.pause();
        }
    }

    public void resumeRun(String conversationId, String runId) {
        Timer timer = timers.get(new RunKey(conversationId, runId));
        if (timer != null) {
            timer.resume();
        }
    }

    public @Nullable Long elapsedMs(String conversationId, String runId) {
        Timer timer = timers.get(new RunKey(conversationId, runId));
        return timer != null ? timer.elapsedMs() : null;
    }

    public void discardRun(String conversationId, String runId) {
        timers.remove(new RunKey(conversationId, runId));
    }

    private record RunKey(String conversationId, String runId) {
    }

    /**
     * Methods are synchronized so each check-then-act on the stopwatch cannot interleave across
     * threads, and the isRunning checks make repeated pause or resume calls harmless, since
     * Stopwatch throws when stopped twice or started twice.
     */
    private static final class Timer {
        private final Stopwatch stopwatch = Stopwatch.createStarted();

        synchronized void pause() {
            if (this.stopwatch.isRunning()) {
                this.stopwatch.stop();
            }
        }

        synchronized void resume() {
            if (!this.stopwatch.isRunning()) {
                this.stopwatch.start();
            }
        }

        synchronized long elapsedMs() {
            return this.stopwatch.elapsed(TimeUnit.MILLISECONDS);
        }
    }
}
