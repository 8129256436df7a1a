package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;

import java.io.IOException;
import java.util.Map;

/**
 * Connection tester used through try-with-resources. close() narrows its signature to IOException,
 * so callers need not catch Exception.
 */
public interface FSTestProvider extends AutoCloseable {
    /**
     * Performs the connection test.
     * 
     * @return Metadata about the tested connection
     */
    Map<String, String> test(boolean withWriteTest)
            throws IOException, CodedException, DKUSecurityException;

    @Override
    void close() throws IOException;
}
