/*
 * Measures the active time of a conversation's turn, keyed by conversation id, leaving out paused
 * spans. startTurn creates a fresh running timer, pauseTurn and resumeTurn stop and restart it,
 * elapsedMs reads it, and discardTurn drops it. Calls for an id with no timer do nothing, or
 * return null from elapsedMs.
 */
package com.daltetra.dip.server.cobuild;

import com.google.common.base.Stopwatch;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.springframework.stereotype.Service;

@Service
public class CobuildTurnTimingService {

    private final ConcurrentHashMap<String, TurnTimer> timers = new ConcurrentHashMap<>();

    /**
     * Replaces any existing timer for the id, so starting again resets the count to zero.
     */
    public void startTurn(String conversationId) {
        timers.put(conversationId, new TurnTimer());
    }

    public void pauseTurn(String conversationId) {
        TurnTimer timer = timers.get(conversationId);
        if (timer != null) {
            timer.pause();
        }
    }

    public void resumeTurn(String conversationId) {
        TurnTimer timer = timers.get(conversationId);
        if (timer != null) {
            timer.resume();
        }
    }

    @Nullable
    public Long elapsedMs(String conversationId) {
        TurnTimer timer = timers.get(conversationId);
        return timer != null ? timer.elapsedMs() : null;
    }

    public void discardTurn(String conversationId) {
        timers.remove(conversationId);
    }

    private static final class TurnTimer {
        /**
         * The stopwatch runs from creation. The timer methods are synchronized since the
         * concurrent map guards only the lookup, not the stopwatch itself.
         */
        private final Stopwatch stopwatch = Stopwatch.createStarted();

        /**
         * Pause and resume check state first, because Guava's Stopwatch throws when stopped twice
         * or started twice; a repeated call here changes nothing.
         */
        synchronized void pause() {
            if (stopwatch.isRunning()) {
                stopwatch.stop();
            }
        }

        synchronized void resume() {
            if (!stopwatch.isRunning()) {
                stopwatch.start();
            }
        }

        synchronized long elapsedMs() {
            return stopwatch.elapsed(TimeUnit.MILLISECONDS);
        }
    }
}
