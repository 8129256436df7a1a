/*
 * Carries the creation timestamp string, one of the candidates Event.timestamp compares.
 */
package com.daltetra.dip.externalinfras.k8s.cli;

public class EventMetadata {
    public String creationTimestamp;
}
