package com.treasuredata.client.model;

/**
 * Stand-in for the Treasure Data client class TDBulkImportSession, which is not served by the
 * registries of this build: the state of one bulk import session as the service reports it.
 */
public class TDBulkImportSession {
    public enum ImportStatus { UPLOADING, PERFORMING, READY, COMMITTING, COMMITTED, UNKNOWN }

    private final ImportStatus status;
    private final long validRecords;
    private final long errorRecords;
    private final String errorMessage;

    public TDBulkImportSession(ImportStatus status, long validRecords, long errorRecords, String errorMessage) {
        this.status = status;
        this.validRecords = validRecords;
        this.errorRecords = errorRecords;
        this.errorMessage = errorMessage;
    }

    public ImportStatus getStatus() {
        return status;
    }

    public long getValidRecords() {
        return validRecords;
    }

    public long getErrorRecords() {
        return errorRecords;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean hasErrorOnPerform() {
        return errorMessage != null && !errorMessage.isEmpty();
    }
}
