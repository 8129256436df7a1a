/*
 * Names a geometry column and an aggregation function, which may be null.
 */
package com.daltetra.dip.pivot.backend.model;

import org.jspecify.annotations.Nullable;

public class GeometryColumn {
    public String column;
    public Aggregation.@Nullable Function aggregationFunction;
}
