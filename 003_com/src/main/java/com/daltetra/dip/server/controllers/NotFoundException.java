package com.daltetra.dip.server.controllers;

import java.io.IOException;

/**
 * Thrown when a requested object does not exist; controllers answer it with HTTP 404.
 */
public class NotFoundException extends IOException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
