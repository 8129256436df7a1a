/*
 * Endpoint configuration that adds a list of left-join lookup mappings, empty by default.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

public class DatasetsLookupEndpointConfig extends LambdaEndpointConfig {

	public List<PredictionFeaturesLeftJoinMapping> lookups = new ArrayList<>();
}
