/*
 * Enumerates the three sort options offered for alert occurrences.
 */
package com.daltetra.dip.mira.alerting;

public enum AlertOccurrenceSort {
    SUBJECT,
    STATE,
    OPENED
}
