/*
 * Signals a failed data export as an ExportException subtype, adding no fields or behavior of its
 * own.
 */
package com.daltetra.dip.projects.importexport;

public class DataExportFailedException extends ExportException {
    private static final long serialVersionUID = 1L;

    public DataExportFailedException(String message) {
        super(message);
    }

    /**
     * Passes the underlying failure up as the cause so its stack trace stays available.
     */
    public DataExportFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
