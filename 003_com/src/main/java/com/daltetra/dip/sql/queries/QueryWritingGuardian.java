/*
 * Caps the length of generated SQL on each thread by keeping a running total across nested
 * generation scopes. The first guardian on a thread creates that thread's state with the
 * configured limit, which defaults to 10,000,000, and each later one pushes a saved copy of the
 * current state. Each close pops one level and clears the thread-local once no saved level
 * remains, so every guardian must be closed on the thread that created it, normally with
 * try-with-resources. Writers report progress through updateAboveMark and read the total through
 * getMark; without an open guardian, updates are ignored and the mark is 0.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayDeque;

public class QueryWritingGuardian implements AutoCloseable {
    public static final String DKU_SQL_GENERATION_MAX_QUERY_LENGTH = "dku.sql.generation.maxQueryLength";
    /**
     * mark is the length already committed by enclosing scopes, and aboveMark is what the current
     * scope has reported on top of it.
     */
    private static class CurrentStatus {
        int mark;
        int aboveMark;
        private final int maxQueryLength;
        private ArrayDeque<CurrentStatus> stack;

        CurrentStatus(int maxQueryLength) {
            this.maxQueryLength = maxQueryLength;
        }
        /**
         * Copies leave stack null, so only the thread's root status ever holds saved levels.
         */
        private CurrentStatus(CurrentStatus status) {
            mark = status.mark;
            aboveMark = status.aboveMark;
            maxQueryLength = status.maxQueryLength;
        }
        void push() {
            if (stack == null) {
                stack= new ArrayDeque<>();
            }
            final CurrentStatus current = new CurrentStatus(this);
            stack.push(current);
            // The new level starts where the enclosing one stood: with mark 100 and aboveMark 40,
            // the inner scope gets mark 140 and aboveMark 0.
            this.mark = current.mark + current.aboveMark;
            this.aboveMark = 0;
        }
        /**
         * Restores the enclosing level's values; true means there was no saved level, which tells
         * close to drop the thread-local.
         */
        boolean pop() {//true ==> empty
            if (stack == null || stack.isEmpty()){
                return true;
            } else {
                final CurrentStatus last = stack.pop();
                this.mark = last.mark;
                this.aboveMark = last.aboveMark;
                return false;
            }
        }
        /**
         * Replaces aboveMark rather than adding to it, so callers pass the scope's full length so
         * far. With mark 9,999,000 and aboveMark 2,000, the total of 10,001,000 exceeds the
         * default limit, so this logs and throws IllegalArgumentException.
         */
        void updateAndCheck(int aboveMark) {
            this.aboveMark = aboveMark;
            if (this.mark + aboveMark > maxQueryLength ) {
                logger.errorV("Aborting query SQL writing, query is too longs, reached %d bytes", this.mark + aboveMark);
                throw new IllegalArgumentException("query too long, bailing out");
            }
        }
        int getMark() {
            return this.mark + this.aboveMark;
        }
    }
    private static final ThreadLocal<CurrentStatus> currentStatusTL = new ThreadLocal<>();

    public QueryWritingGuardian() {
        // The limit is read on every construction, but only the outermost guardian uses it; nested
        // ones keep the limit already in place.
        final int maxQueryLength = DKUApp.getParams().getIntParam(DKU_SQL_GENERATION_MAX_QUERY_LENGTH, 10_000_000);
        if (currentStatusTL.get() != null) {
            currentStatusTL.get().push();
        } else {
            currentStatusTL.set(new CurrentStatus(maxQueryLength));
        }
    }

    public static int getMark() {
        if (currentStatusTL.get() != null)
            return currentStatusTL.get().getMark();
        else
            return 0;
    }

    public static void updateAboveMark(int aboveMark) {
        if (currentStatusTL.get() != null)
            currentStatusTL.get().updateAndCheck(aboveMark);
    }

    @Override
    public void close() {
        if (currentStatusTL.get() != null){
            boolean empty = currentStatusTL.get().pop();
            if (empty) {
                currentStatusTL.remove();
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.sql.guardian");
}
