/*
 * Adds header extraction for results keyed by JSON-encoded identifier objects.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class GenericMultiTimeseriesExtractor<T> extends GenericTimeseriesExtractor<T> {
    List<String> extractHeadersFromMap(Map<String, ?> m) {
        // Only the first key is parsed, so all keys are taken to share its fields, and an empty
        // map makes next() throw. A key {"store":"A","item":"3"} gives the headers store and item.
        String firstRowKey = m.keySet().iterator().next();
        JsonObject tsIdentifiersHeaders = (JsonObject) JSON.parse(firstRowKey, JsonObject.class);
        List<String> headerRow = new ArrayList<>();
        for (String identifierName : tsIdentifiersHeaders.keySet()) {
            headerRow.add(identifierName);
        }
        return headerRow;
    }
}
