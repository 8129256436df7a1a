package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.metrics.probes.Probe;

import java.io.IOException;

/**
 * A interface to implement by {@link MetricComputer} instances which are able
 * to provide to query by themselves.
 *
 */
public interface QueryBasedProbeComputer {

    /**
     * Returns the query to compute the probe value for the specified probe.
     */
    String getQuery(Probe probe) throws IOException;

}
