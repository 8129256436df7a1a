package com.daltetra.dip.webapps;

/**
 * Interface for WebAppHandler that expand the standard code that they save with variables
 */
public interface CustomWebAppHandler {
    /**
     * Expands variables in the standard code the handler saves, as part of conversion.
     */
    void expandVariablesForConversion();
}
