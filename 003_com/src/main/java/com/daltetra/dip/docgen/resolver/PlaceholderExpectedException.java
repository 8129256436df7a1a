package com.daltetra.dip.docgen.resolver;

import com.daltetra.dip.utils.DKULogger;

/**
 * A placeholder that can't be resolved for a reason the user can act on (missing data, wrong
 * object kind): the resolver reports it as a warning and removes the placeholder.
 */
public class PlaceholderExpectedException extends Exception {
    private static final long serialVersionUID = 1L;

    public PlaceholderExpectedException(String message) {
        super(message);
    }

    public PlaceholderExpectedException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Logs the cause, which the user-facing warning does not show, and wraps it */
    public static PlaceholderExpectedException createWithLog(String message, Exception cause) {
        logger.warn(message, cause);
        return new PlaceholderExpectedException(message, cause);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.docgen.export");
}
