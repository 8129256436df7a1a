package com.daltetra.dip.pivot.backend.model;

import java.io.IOException;

/**
 * Cached chart data that cannot be read back as it was written.
 */
public class CorruptedDataException extends IOException {
    private static final long serialVersionUID = 1L;

    public CorruptedDataException(String message) {
        super(message);
    }
}
