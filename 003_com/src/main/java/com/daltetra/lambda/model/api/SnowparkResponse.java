/*
 * Builds a Snowpark-style reply from indexed responses, turning each pair into a two-element JSON
 * array of the index and the response's JSON form, in input order.
 */
package com.daltetra.lambda.model.api;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.gson.JsonArray;

import java.util.List;
import java.util.stream.Collectors;

public class SnowparkResponse {
    public List<JsonArray> data;

    public static <T> SnowparkResponse fromResponses(List<Pair<Integer, T>> responses) {
        SnowparkResponse response = new SnowparkResponse();
        response.data = responses.stream()
                .map(pair -> {
                    // each row is [index, response json]
                    JsonArray row = new JsonArray(2);
                    // The index comes first so each output row can be matched to the query row it
                    // answers.
                    row.add(pair.first);
                    row.add(JSON.json(pair.second));
                    return row;
                })
                .collect(Collectors.toList());

        return response;
    }
}
