/*
 * Stores one dataset-backed lookup join as public fields. It reuses the key-pair and behavior
 * types of PredictionFeaturesLeftJoinMapping but names its source by datasetRef with a
 * packagingType. Unlike that class, its three behavior fields have no defaults and start null.
 */
package com.daltetra.lambda.model.studioconfig;

import com.daltetra.lambda.model.serverconfig.DatasetResource;
import com.daltetra.lambda.model.serverconfig.PredictionFeaturesLeftJoinMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSSPredictionFeaturesLeftJoinMapping {
    public String datasetRef;

    public DatasetResource.PackagingType packagingType;

    public List<PredictionFeaturesLeftJoinMapping.KeyEltMatching> on = new ArrayList<>();

    public PredictionFeaturesLeftJoinMapping.MissingLookupKeyBehavior missingLookupKeyBehavior;

    public PredictionFeaturesLeftJoinMapping.NotFoundBehavior notFoundBehavior;

    public PredictionFeaturesLeftJoinMapping.MultiMatchBehavior multiMatchBehavior;

    public Map<String, String> columnsMapping = new HashMap<>();

}
