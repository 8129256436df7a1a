/*
 * Captures an endpoint's current served-entity settings, environment variables and tags.
 * getTagsList turns the tag map into the SimpleKeyValue list form that the tag request bodies use.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel.actual;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

/**
 * The as-is configuration of a Databricks endpoint
 */
public class DatabricksEndpointConfig {

    public DatabricksAPIDeploymentInfra.@NonNull ServedEntitySettings servedEntitySettings;
    public @NonNull Map<String,String> environmentVars;
    public @NonNull Map<String,String> tags;

    public DatabricksEndpointConfig(DatabricksAPIDeploymentInfra.@NonNull ServedEntitySettings servedEntitySettings, @NonNull Map<String,String> environmentVars, @NonNull Map<String,String> tags) {
        this.servedEntitySettings = servedEntitySettings;
        this.environmentVars = environmentVars;
        this.tags = tags;
    }

    /**
     * Builds a new list with one SimpleKeyValue per map entry, in the map's iteration order; an
     * empty map gives an empty list, and a map holding team=ml gives one entry with key team and
     * value ml.
     */
    public List<SimpleKeyValue> getTagsList() {
        return tags.entrySet().stream()
                .map(e -> new SimpleKeyValue(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

}
