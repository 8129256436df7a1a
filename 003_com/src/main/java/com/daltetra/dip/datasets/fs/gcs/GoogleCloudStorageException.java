package com.daltetra.dip.datasets.fs.gcs;

import java.io.IOException;

/**
 * A failed Google Cloud Storage call. The code is the HTTP status the service answered with, or 0
 * when the failure did not come with one.
 */
public class GoogleCloudStorageException extends IOException {
    private static final long serialVersionUID = 1L;

    private final int code;

    public GoogleCloudStorageException(String message) {
        this(message, null);
    }

    public GoogleCloudStorageException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
    }

    public GoogleCloudStorageException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
