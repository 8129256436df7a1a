/*
 * Keeps one action context per thread, recording what kind of action is running, who triggered it
 * and when it started. Callers attach a context, work under it, and close it. Closing lowers a
 * nesting count, and the thread-local is cleared only once that count reaches zero. The
 * write-transaction aspect stores its start time and queued work on the same container, and
 * getAuthCtxIdentifier reads the caller's identity from it.
 */
package com.daltetra.gh.core.context;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.history.ActionType;

import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class GovernActionContext {
    /**
     * Holds at most one container per thread; every accessor below reads or clears only the
     * calling thread's value.
     */
    private static final ThreadLocal<ContextContainer> currentContext = new ThreadLocal<>();

    public static ContextContainer attachNewContext(ActionType actionType, @Nullable AuthCtx authCtx) {
        ContextContainer context = new ContextContainer(actionType, authCtx);
        return attachContext(context);
    }

    /**
     * Refuses to attach over an existing context instead of replacing it, so an outer caller's
     * context is never silently lost.
     */
    public static ContextContainer attachContext(ContextContainer context) {
        if (currentContext.get() != null) {
            throw new IllegalStateException("Context already exists");
        }
        currentContext.set(context);
        return context;
    }

    /**
     * Example: the first call creates a container at level 1, and a nested call raises it to 2.
     * The inner close drops it to 1 and keeps it attached; the outer close drops it to 0 and
     * clears it.
     */
    public static ContextContainer attachReuseCurrentContextOrCreateIfNone(ActionType actionType, @Nullable AuthCtx authCtx) {
        ContextContainer context = currentContext.get();
        if (context != null) {
            context.nestedLevel += 1;
            return context;
        } else {
            return attachNewContext(actionType, authCtx);
        }
    }

    public static boolean hasContext() {
        final @Nullable ContextContainer context = currentContext.get();
        return context != null;
    }

    public static ContextContainer getContext() {
        final @Nullable ContextContainer context = currentContext.get();
        if (context == null) {
            throw new IllegalStateException("Context has not been created");
        }
        return context;
    }

    /**
     * Clears the thread's context whatever its nesting level, unlike cleanupContext.
     */
    public static ContextContainer removeContext() {
        final @Nullable ContextContainer context = currentContext.get();
        if (context == null) {
            throw new IllegalStateException("Context has not been created");
        }
        currentContext.remove();
        return context;
    }

    /**
     * Decides by the nesting level of whichever container is attached now, not the one being
     * closed.
     */
    public static void cleanupContext() {
        final @Nullable ContextContainer context = currentContext.get();
        if (context != null) {
            if (context.nestedLevel <= 0) {
                currentContext.remove();
            }
        }
    }

    /**
     * Returns null when there is no auth context or its source is NONE; throws
     * IllegalStateException when no context is attached.
     */
    public static @Nullable String getAuthCtxIdentifier() {
        return Optional.ofNullable(getContext().authCtx)
            .map(authCtx -> authCtx.getAuthSource() == AuthCtx.AuthSource.NONE ? null : authCtx)
            .map(AuthCtx::getIdentifier)
            .orElse(null);
    }

    public static class ContextContainer implements AutoCloseable {
        public final ActionType actionType;
        public final @Nullable AuthCtx authCtx;
        public final OffsetDateTime actionStart;

        public Long actionId;
        /**
         * transactionStart and queuedExecutorContext are set together by the outermost write
         * transaction and cleared when it ends.
         */
        public OffsetDateTime transactionStart;
        /**
         * Starts at 1 for the creator; each reuse adds one and each close removes one.
         */
        private long nestedLevel = 1;
        public QueuedExecutorContext queuedExecutorContext;

        private ContextContainer(ActionType actionType, @Nullable AuthCtx authCtx) {
            this.actionType = Objects.requireNonNull(actionType, "actionType cannot be null");
            this.authCtx = authCtx;
            this.actionStart = OffsetDateTime.now();
        }

        @Override
        public void close() {
            nestedLevel -= 1;
            GovernActionContext.cleanupContext();
        }
    }
}
