/*
 * Marker type for a probe's type-specific parameters, chosen per probe type.
 */
package com.daltetra.dip.metrics.probes;

public interface ProbeConfiguration {
}
