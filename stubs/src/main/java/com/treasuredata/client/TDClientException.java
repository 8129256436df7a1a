package com.treasuredata.client;

/**
 * Stand-in for the Treasure Data client class TDClientException, which is not served by the
 * registries of this build: a failed call to the Treasure Data service.
 */
public class TDClientException extends RuntimeException {
    public TDClientException(String message) {
        super(message);
    }
}
