package com.daltetra.dip.exceptions;

import java.io.IOException;

/**
 * Thrown when an external process that a job runs fails.
 */
public class ExternalProcessFailedException extends IOException {
    private static final long serialVersionUID = 1L;
}
