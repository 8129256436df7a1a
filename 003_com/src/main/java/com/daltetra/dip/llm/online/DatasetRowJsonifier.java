/*
 * Builds a JSON object from a dataset name, an object id and an optional tag.
 */
package com.daltetra.dip.llm.online;

import com.google.gson.JsonObject;

import java.util.Optional;

@FunctionalInterface
public interface DatasetRowJsonifier {
    JsonObject apply(String datasetName, String objectId, Optional<String> tag);
}
