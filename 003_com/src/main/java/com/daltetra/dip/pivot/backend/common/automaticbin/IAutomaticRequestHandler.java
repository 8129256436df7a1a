/*
 * Contract for replacing automatic aggregation levels, which may throw IOException.
 */
package com.daltetra.dip.pivot.backend.common.automaticbin;

import java.io.IOException;

public interface IAutomaticRequestHandler {
    void replaceAutomaticAggregationLevels() throws IOException;
}
