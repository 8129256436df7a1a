package com.daltetra.dip.futures;

import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Aborting a future reaches the threads that its work starts, also those started after the abort. */
class FutureAborterTest {
    @Test
    void aThreadStartedAfterTheAbortSeesItselfAborted() throws Exception {
        FutureAborter aborter = FutureAborter.init();
        try {
            aborter.abort();
            AtomicBoolean childAborted = new AtomicBoolean();
            Thread child = new Thread(() -> childAborted.set(FutureAborter.isAborted()));
            child.start();
            child.join();
            assertTrue(FutureAborter.isAborted());
            assertTrue(childAborted.get());
        } finally {
            FutureAborter.deinit();
        }
    }
}
