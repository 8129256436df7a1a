/*
 * Declares the contract for a processor of messages of type T: set-up, handling of one message,
 * flushing of pending output, shutdown, and a name used to identify it.
 */
package com.daltetra.dip.processors;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;

import java.io.IOException;

public interface AbstractProcessor<T> {
    public void init() throws IOException, DKUSecurityException, CodedException;

    public void process(T msg) throws Exception;

    void shutdown() throws IOException, InterruptedException;

    void flush() throws IOException;

    public String getProcessorName();
}
