/*
 * Keys for side requests and side responses attached to pivots.
 */
package com.daltetra.dip.pivot.backend.model;

public enum SideResponseKey {
    REFERENCE_LINES,
    GAUGE_MAX,
    GAUGE_MIN,
    GAUGE_TARGETS,
    GAUGE_RANGES
}
