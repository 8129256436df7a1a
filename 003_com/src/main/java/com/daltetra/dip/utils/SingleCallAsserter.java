package com.daltetra.dip.utils;

/**
 * Fails if a call that must happen once happens again.
 */
public class SingleCallAsserter {
    private boolean called;

    public synchronized void call(String what) {
        if (called) {
            throw new IllegalStateException("Unexpected second call: " + what);
        }
        called = true;
    }
}
