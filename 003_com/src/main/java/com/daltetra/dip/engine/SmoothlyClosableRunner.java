/*
 * Shares one runner among several users by reference count and closes it asynchronously when the
 * count reaches zero. The creator holds the first reference, incRefCount adds one and close drops
 * one; at zero the wrapper is dead.
 */
package com.daltetra.dip.engine;

/**
 * Base class for a wrapper around a runner (or whatever AutoCloseable resource).
 * Upon closing the underlying runner, it can be in a non-blocking manner handled
 * by asyncCloser.
 */
@SuppressWarnings("squid:S517")
public abstract class SmoothlyClosableRunner<Runner extends AutoCloseable> implements AutoCloseable {
    protected Runner runner;
    protected int refCount;
    private AsyncCloser asyncCloser;

    public SmoothlyClosableRunner(Runner runner) {
        this.asyncCloser = new AsyncCloser();
        this.runner = runner;
        this.refCount = 1;
    }

    public void setAsyncCloser(AsyncCloser asyncCloser) {
        this.asyncCloser = asyncCloser;
    }

    protected void decRefCount() {
        final Runner toClose;
        synchronized(this) {
            assertNotClosed();
            refCount--;
            // Example: one incRefCount raises the count from 1 to 2. The first close leaves 1, and
            // the second reaches 0 and takes the runner.
            toClose = refCount == 0 ? runner : null;
            if (toClose != null) {
                // Cleared under the lock so only this caller gets the runner; the close is
                // scheduled after the lock is released.
                runner = null;
            }
        }

        if (toClose != null) {
            final String resourceName = String.format("%s::%s", this.getClass().getSimpleName(), toClose.getClass().getSimpleName());
            asyncCloser.close(toClose, resourceName);
        }
    }

    public synchronized void incRefCount() {
        assertNotClosed();
        refCount++;
    }

    protected void assertNotClosed() {
        if (this.refCount == 0) {
            throw new IllegalStateException("Smoothly closable runner is dead");
        }
    }

    @Override
    public void close() throws Exception {
        synchronized (this) {
            // A repeated close on a dead wrapper returns quietly instead of throwing.
            if (refCount == 0) {
                return;
            }
        }
        decRefCount();
    }
}
