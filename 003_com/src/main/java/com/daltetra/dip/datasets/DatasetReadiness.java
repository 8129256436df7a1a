/*
 * Holds the outcome of a readiness check as a status, an error and a hash, with factories for the
 * usual combinations: READY with a hash, NOT_READY or ERROR with an error and no hash.
 * getHashOrThrow turns an ERROR back into an exception and otherwise returns the hash.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;

import java.io.IOException;

public class DatasetReadiness {
    public static enum ReadinessStatus {
        READY,
        NOT_READY,
        ERROR
    }

    public ReadinessStatus status;
    public Throwable error;
    public String hash;

    public DatasetReadiness(ReadinessStatus status, Throwable error, String hash) {
        this.status = status;
        this.error = error;
        this.hash = hash;
    }

    /**
     * Shallow: the new object shares the same error and hash references.
     */
    public DatasetReadiness copy() {
        return new DatasetReadiness(status, error, hash);
    }

    /**
     * Only ERROR throws; NOT_READY returns its hash, which is null when built by notReady. An
     * error of another type, such as an IllegalStateException, is wrapped in an IOException.
     */
    public String getHashOrThrow() throws IOException, InterruptedException, DKUSecurityException, CodedException {
        if (status == ReadinessStatus.ERROR) {
            if (error instanceof IOException)
                throw (IOException)error;
            if (error instanceof InterruptedException)
                throw (InterruptedException)error;
            if (error instanceof DKUSecurityException)
                throw (DKUSecurityException)error;
            if (error instanceof CodedException)
                throw (CodedException)error;
            throw new IOException(error);
        } else {
            return hash;
        }
    }

    public boolean isReady() {
        return status == ReadinessStatus.READY;
    }

    public static DatasetReadiness ready(String hash) {
        return new DatasetReadiness(ReadinessStatus.READY, null, hash);
    }

    public static DatasetReadiness notReady(Throwable error) {
        return new DatasetReadiness(ReadinessStatus.NOT_READY, error, null);
    }

    public static DatasetReadiness error(Throwable error) {
        return new DatasetReadiness(ReadinessStatus.ERROR, error, null);
    }
}
