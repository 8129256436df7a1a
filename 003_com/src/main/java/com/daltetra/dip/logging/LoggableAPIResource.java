package com.daltetra.dip.logging;

import java.util.Map;

/**
 * An object handled by an API call that can say, for the logs, which object it is.
 */
public interface LoggableAPIResource {
    /**
     * The values that identify the object, by name.
     */
    Map<String, Object> getLoggableIdentifiers();

    /**
     * The identifiers as one line of text.
     */
    default String getFormattedLoggableIdentifier() {
        return String.valueOf(getLoggableIdentifiers());
    }
}
