/*
 * Declares the lifecycle of an event target: init, then process for each Event, plus flush and
 * shutdown. Each method may fail with IOException.
 */
package com.daltetra.dip.eventserver;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;

import java.io.IOException;

public interface EventRequestTargetProcessor {
    void init() throws IOException, DKUSecurityException, CodedException;
    void process(Event rawEvent) throws IOException, Exception;
    void shutdown() throws IOException, InterruptedException;
    public void flush() throws IOException;
}
