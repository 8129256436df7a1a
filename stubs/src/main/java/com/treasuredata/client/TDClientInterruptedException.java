package com.treasuredata.client;

/**
 * Stand-in for the Treasure Data client class TDClientInterruptedException, which is not served
 * by the registries of this build: a call to the Treasure Data service that was interrupted.
 */
public class TDClientInterruptedException extends TDClientException {
    public TDClientInterruptedException(String message) {
        super(message);
    }
}
