package com.daltetra.dip.projects.importexport;

import java.io.IOException;

/**
 * Raised when exporting a project or a bundle fails.
 */
public class ExportException extends IOException {
    private static final long serialVersionUID = 1L;

    public ExportException(String message) {
        super(message);
    }

    public ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
