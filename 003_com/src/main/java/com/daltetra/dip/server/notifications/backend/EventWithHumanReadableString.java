package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;

/**
 * Interface to be implemented by object that represent an event
 * and that have a nice human-readable representation
 */
public interface EventWithHumanReadableString {
    /**
     * Renders user and object references through mk rather than as raw strings.
     */
    public String toHumanReadableString(MarkupFormatter mk);
}
