/*
 * Holds the traffic routes for a serving endpoint; the list starts empty, so callers can append
 * routes without a null check.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class DatabricksServingEndpointTrafficConfig {

    public @NonNull List<DatabricksServingEndpointTrafficRoute> routes = new ArrayList<>();

}
