/*
 * Caps how many pages are requested per screenshot batch and, optionally, over the whole run.
 * Callers ask computeNextPaginationSize for the next batch size, report the pages actually handled
 * with recordProcessedPages, and loop while hasRemainingPages holds. A null maxPagesToProcess
 * means no overall limit.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import org.jspecify.annotations.Nullable;

public final class ScreenshotPaginationLimiter {

    private final int maxPaginationSize;
    private final @Nullable Integer maxPagesToProcess;
    private int processedPages;

    public ScreenshotPaginationLimiter(int maxPaginationSize,
                                       @Nullable Integer maxPagesToProcess) {
        if (maxPaginationSize <= 0) {
            throw new IllegalArgumentException("maxPaginationSize must be greater than 0");
        }
        if (maxPagesToProcess != null && maxPagesToProcess <= 0) {
            throw new IllegalArgumentException("maxPagesToProcess must be greater than 0");
        }
        this.maxPaginationSize = maxPaginationSize;
        this.maxPagesToProcess = maxPagesToProcess;
    }

    public int computeNextPaginationSize() {
        if (maxPagesToProcess == null) {
            return maxPaginationSize;
        }

        // Example: with a batch size of 10 and a limit of 25 this yields 10, 10, 5, then 0. The
        // outer max keeps the result at 0 when the recorded pages overshoot the limit.
        return Math.max(0, Math.min(maxPaginationSize, maxPagesToProcess - processedPages));
    }

    public void recordProcessedPages(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("Processed page count cannot be negative");
        }
        this.processedPages += count;
    }

    public boolean hasRemainingPages() {
        return maxPagesToProcess == null || processedPages < maxPagesToProcess;
    }
}
