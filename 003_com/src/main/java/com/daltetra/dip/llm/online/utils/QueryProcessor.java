package com.daltetra.dip.llm.online.utils;

import java.util.concurrent.CompletableFuture;

/**
 * Asynchronously processes queries of type Q into results of type R.
 */
public interface QueryProcessor<Q, R> {

    /**
     * Implementations may block the caller, as BlockingQueryProcessor does while it is full.
     */
    CompletableFuture<R> submit(Q query);
}
