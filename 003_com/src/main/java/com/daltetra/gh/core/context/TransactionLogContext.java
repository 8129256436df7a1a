package com.daltetra.gh.core.context;

import com.daltetra.dip.utils.DKULogger;

/**
 * The database transaction that the current thread runs in, for the logs: each container records
 * whether the transaction is read-only and when it began, and logs its duration when it closes.
 */
public class TransactionLogContext {
    private static final ThreadLocal<TransactionLogContextContainer> current = new ThreadLocal<>();

    public static class TransactionLogContextContainer implements AutoCloseable {
        public final boolean readOnly;
        public final long start = System.currentTimeMillis();
        private final TransactionLogContextContainer previous;
        private final boolean owned;

        private TransactionLogContextContainer(boolean readOnly, TransactionLogContextContainer previous, boolean owned) {
            this.readOnly = readOnly;
            this.previous = previous;
            this.owned = owned;
        }

        /**
         * Puts back the container that was current before this one was opened.
         */
        @Override
        public void close() {
            if (!owned) return;
            logger.debugV("%s transaction done in %d ms", readOnly ? "Read" : "Write", System.currentTimeMillis() - start);
            if (previous == null) {
                current.remove();
            } else {
                current.set(previous);
            }
        }
    }

    public static TransactionLogContextContainer getCurrent() {
        return current.get();
    }

    /**
     * Opens a new container, which stands for the current transaction until it is closed.
     */
    public static TransactionLogContextContainer newTransaction(boolean readOnly) {
        TransactionLogContextContainer container = new TransactionLogContextContainer(readOnly, current.get(), true);
        current.set(container);
        return container;
    }

    /**
     * Inside a transaction, the existing one stays current and closing the result does nothing.
     */
    public static TransactionLogContextContainer newTransactionOrKeepExisting(boolean readOnly) {
        TransactionLogContextContainer existing = current.get();
        return existing == null ? newTransaction(readOnly) : new TransactionLogContextContainer(existing.readOnly, existing, false);
    }

    private static final DKULogger logger = DKULogger.getLogger("gh.transactions");
}
