/*
 * Design-side config for a dataset lookup endpoint: the lookup mappings it applies and the test
 * queries kept with it.
 */
package com.daltetra.lambda.model.studioconfig;

import java.util.ArrayList;
import java.util.List;

public class DSSDatasetsLookupEndpointConfig extends DSSLambdaEndpointConfig {
    public List<ApiEndpointQuery> testQueries = new ArrayList<>();

    public List<DSSPredictionFeaturesLeftJoinMapping> lookups = new ArrayList<>();
}
