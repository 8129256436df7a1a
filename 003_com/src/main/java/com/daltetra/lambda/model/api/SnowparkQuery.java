/*
 * Reads a Snowpark-style request whose rows are two-element JSON arrays of an index and a features
 * JSON string. Each row becomes an index paired with either the parsed features object or a
 * SinglePredictionQuery, and rows keep their order.
 */
package com.daltetra.lambda.model.api;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

public class SnowparkQuery {
    public List<JsonArray> data;

    public List<Pair<Integer, JsonObject>> toItems() {
        return data.stream()
                .map(SnowparkQuery::extractItems)
                .collect(Collectors.toList());
    }

    public List<Pair<Integer, SinglePredictionQuery>> toSinglePredictionQueries() {
        return data.stream()
                .map(SnowparkQuery::extractItems)
                .map(SnowparkQuery::convertToSinglePredictionQuery)
                .collect(Collectors.toList());
    }

    private static Pair<Integer, JsonObject> extractItems(JsonArray arr) {
        // Any row without exactly two elements stops the whole conversion; for example, the row
        // [3, "{\"a\":1}"] yields the pair (3, {"a":1}).
        if (arr.size() != 2) {
            throw new IllegalArgumentException("Snowpark row should have a length of 2 in the form [(int) index, (String) features_json]");
        }
        int index = arr.get(0).getAsInt();
        String featuresStr = arr.get(1).getAsString();

        JsonObject features = JSON.parse(featuresStr, JsonObject.class);
        return new Pair<>(index, features);
    }

    private static Pair<Integer, SinglePredictionQuery> convertToSinglePredictionQuery(Pair<Integer, JsonObject> pair) {
        // The already parsed features object is mapped onto SinglePredictionQuery, and the row
        // index is carried over unchanged.
        SinglePredictionQuery predictionQuery = JSON.parse((JsonElement) pair.second, SinglePredictionQuery.class);
        return new Pair<>(pair.first, predictionQuery);
    }
}
