/*
 * Base model for pivot responses: record counts, filter facets, engine and sample metadata, plus
 * side responses keyed by SideResponseKey. A static block registers a JSON adapter for the
 * side-response map. It writes the map as an object whose field names are the key names and whose
 * values are arrays. It reads the map back, choosing the concrete response class from each key.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.dip.pivot.backend.common.ResponseValidator;
import com.daltetra.dip.shaker.server.SampleMetadata;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Sets;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@UIModel
public abstract class PivotTableResponse {

    public enum PivotEngine {
        SQL, LINO
    }

    public List<FilterFacet> filterFacets = new ArrayList<>();
    public Map<SideResponseKey, List<PivotTableResponse>> sideResponses = new HashMap<>();

    public long beforeFilterRecords;
    public long afterFilterRecords;

    public PivotEngine engine;

    public SampleMetadata sampleMetadata;

    public ColumnSummary columnsSummary;

    /**
     * Validation runs before either field is assigned, so if the validator throws, neither count
     * is written.
     */
    public void setRecordCounts(long totalRecordsBeforeFiltering, long totalRecordsAfterFiltering) {
        ResponseValidator.validateRecordsCount(totalRecordsBeforeFiltering, totalRecordsAfterFiltering);
        this.beforeFilterRecords = totalRecordsBeforeFiltering;
        this.afterFilterRecords = totalRecordsAfterFiltering;
    }

    static {
        JSON.registerAdapter(
                new TypeToken<Map<SideResponseKey, List<PivotTableResponse>>>() {}.getType(),
                new JSON.Adapter<Map<SideResponseKey, List<PivotTableResponse>>>() {
            // Each response is first serialized through the context, so its runtime class decides
            // the fields written. The resulting list of JsonElements is then serialized as the
            // array for that key's name.
            @Override public JsonElement serialize(Map<SideResponseKey, List<PivotTableResponse>> src, Type type, JsonSerializationContext context) {
                JsonObject jsonObject = new JsonObject();

                for (Map.Entry<SideResponseKey, List<PivotTableResponse>> entry : src.entrySet()) {
                    List<JsonElement> serializedResponses = entry.getValue().stream().map(context::serialize).collect(Collectors.toList());
                    jsonObject.add(entry.getKey().name(), context.serialize(serializedResponses));
                }

                return jsonObject;
            }

            // Each field name must be a SideResponseKey constant name, or valueOf throws
            // IllegalArgumentException once the entry is reached. A value that is not an array
            // yields an empty list for that key.
            @Override
            public Map<SideResponseKey,List<PivotTableResponse>> deserialize(JsonElement src, Type type, JsonDeserializationContext context) throws JsonParseException {
                Map<SideResponseKey,List<PivotTableResponse>> res = new HashMap<>();

                JsonObject jsonObject = src.getAsJsonObject();

                for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                    List<PivotTableResponse> deserializedResponses = new ArrayList<>();
                    JsonElement jsonElement = entry.getValue();

                    // Lists all five SideResponseKey constants, so every valid key is read as a
                    // PivotTableTensorResponse.
                    Set<String> tensorKeys = Sets.newHashSet(
                            SideResponseKey.REFERENCE_LINES.name(),
                            SideResponseKey.GAUGE_MAX.name(),
                            SideResponseKey.GAUGE_MIN.name(),
                            SideResponseKey.GAUGE_TARGETS.name(),
                            SideResponseKey.GAUGE_RANGES.name()
                    );

                    if (jsonElement.isJsonArray()) {
                        for (JsonElement element : jsonElement.getAsJsonArray()) {
                            PivotTableResponse response;
                            if (tensorKeys.contains(entry.getKey())) {
                                response = context.deserialize(element, PivotTableTensorResponse.class);
                            } else {
                                response = context.deserialize(element, PivotTableResponse.class);
                            }

                            deserializedResponses.add(response);
                        }
                    }

                    res.put(SideResponseKey.valueOf(entry.getKey()), deserializedResponses);
                }

                return res;
            }
        });
    }
}
