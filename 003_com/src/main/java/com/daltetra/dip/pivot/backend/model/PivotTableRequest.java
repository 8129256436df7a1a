/*
 * Base model for pivot requests, read from JSON as one of twelve concrete request classes chosen
 * by the value of its "type" field. A static block registers that deserializer with JSON when the
 * class is initialised. Subclasses can build a matching serializer with getSerializer, which
 * writes the same field on output. Every request carries a list of row filters and nested side
 * requests keyed by SideResponseKey. isFiltered reads the filters to tell whether any active one
 * narrows the rows.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.dip.pivot.backend.model.boxplots.PTBoxplotsRequest;
import com.daltetra.dip.pivot.backend.model.density.PT2DDensityRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrAdminRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrGridRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapRawGeometryRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapScatterRequest;
import com.daltetra.dip.pivot.backend.model.maps.PivotTableFiltersRequest;
import com.daltetra.dip.pivot.backend.model.maps.PivotTableWebappRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterMultiplePairsRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterRequest;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

@UIModel
public abstract class PivotTableRequest {
    public RequestType type;

    public enum RequestType {
        AGGREGATED_ND, AGGREGATED_GEO_ADMIN, AGGREGATED_GEO_GRID, BOXPLOTS,
        SCATTER_NON_AGGREGATED, MAP_SCATTER_NON_AGGREGATED, SCATTER_MULTIPLE_PAIRS_NON_AGGREGATED,
        DENSITY_2D, RAW_GEOMETRY,
        NO_PIVOT_AGGREGATED, WEBAPP, FILTERS
    }

    public static class RequestedFilterFacet {
        public int filterIdx;
        public int maxFacetValues;
    }

    /**
     * Initialised empty, so a freshly built request reports isFiltered() as false.
     */
    public List<RowFilter> filters = new ArrayList<>();
    public @Nullable Boolean includeAggregationFiltersForFacets;
    public @Nullable List<RequestedFilterFacet> requestedFilterFacets;

    public boolean computeUsableColumns;

    public Map<SideResponseKey, List<PivotTableRequest>> sideRequests = new HashMap<>();

    static {
        // Polymorphic deserialization based on the "type" property
        JSON.registerAdapter(PivotTableRequest.class, (JsonDeserializer<PivotTableRequest>) (jsonElement, scriptType, jsonDeserializationContext) -> {
            JsonObject jsonObj = jsonElement.getAsJsonObject();
            // If "type" is missing, get returns null and this line throws NullPointerException; an
            // unknown name makes valueOf throw IllegalArgumentException.
            RequestType type = RequestType.valueOf(jsonObj.get("type").getAsString());
            // Every RequestType constant has its own case here, so a new constant needs a case or
            // the default throws Error.
            switch (type) {
                case AGGREGATED_ND:
                    return jsonDeserializationContext.deserialize(jsonElement, PivotTableTensorRequest.class);
                case NO_PIVOT_AGGREGATED:
                    return jsonDeserializationContext.deserialize(jsonElement, SimpleAggregatedRequest.class);
                case AGGREGATED_GEO_ADMIN:
                    return jsonDeserializationContext.deserialize(jsonElement, PTMapAggrAdminRequest.class);
                case AGGREGATED_GEO_GRID:
                    return jsonDeserializationContext.deserialize(jsonElement, PTMapAggrGridRequest.class);
                case BOXPLOTS:
                    return jsonDeserializationContext.deserialize(jsonElement, PTBoxplotsRequest.class);
                case MAP_SCATTER_NON_AGGREGATED:
                    return jsonDeserializationContext.deserialize(jsonElement, PTMapScatterRequest.class);
                case SCATTER_NON_AGGREGATED:
                    return jsonDeserializationContext.deserialize(jsonElement, PTScatterRequest.class);
                case SCATTER_MULTIPLE_PAIRS_NON_AGGREGATED:
                    return jsonDeserializationContext.deserialize(jsonElement, PTScatterMultiplePairsRequest.class);
                case DENSITY_2D:
                    return jsonDeserializationContext.deserialize(jsonElement, PT2DDensityRequest.class);
                case RAW_GEOMETRY:
                    return jsonDeserializationContext.deserialize(jsonElement, PTMapRawGeometryRequest.class);
                case WEBAPP:
                    return jsonDeserializationContext.deserialize(jsonElement, PivotTableWebappRequest.class);
                case FILTERS:
                    return jsonDeserializationContext.deserialize(jsonElement, PivotTableFiltersRequest.class);

                default:
                    throw new Error("unreachable");
            }
        });
    }

    /**
     * Walks the filters in order and returns true at the first active filter that restricts rows;
     * inactive filters are skipped. Facet types first get a type-specific check, then may fall
     * through to the shared range check below.
     */
    public boolean isFiltered() {
        for (RowFilter rf : filters) {
            if (!rf.active) {
                continue;
            }

            switch (rf.filterType) {
                case EXPLICIT:
                case ALPHANUM:
                    return true;
                // An alphanumeric facet counts only when it excludes something; otherwise continue
                // moves to the next filter and skips the range check.
                case ALPHANUM_FACET:
                    if (rf.excludeOtherValues || (rf.excludedValues != null && !rf.excludedValues.isEmpty())) {
                        return true;
                    } else {
                        continue;
                    }
                case INTERACTIVE_DATE_FACET:
                case DATE_FACET:
                    // Non-PART date facets go straight to the range check. PART facets return true
                    // if they exclude values, and otherwise also reach the range check.
                    if (rf.dateFilterType != ChartFilter.DateFilterType.PART) {
                        break;
                    }
                    if (rf.excludeOtherValues || (rf.excludedValues != null && !rf.excludedValues.isEmpty())) {
                        return true;
                    } else {
                        break;
                    }
                case NUMERICAL_FACET:
                    break;
                // Any other type, AGGREGATION_FILTER among them, never marks the request as
                // filtered.
                default:
                    continue;
            }

            // Range-based check for numerical and date facets
            boolean includeWholeRange = rf.minValue == null && rf.maxValue == null;
            boolean excludeEmptyValues = !rf.getIncludeEmptyValuesOrDefault();
            // Example: a numerical facet with no bounds, includeEmptyValues null and
            // isAGlobalFilter false defaults to including empties, so it is skipped. The same
            // filter marked global defaults to false, which excludes empties and returns true.
            // Setting minValue 5 returns true in either case.
            if (includeWholeRange && !excludeEmptyValues) {
                continue;
            }
            return true;
        }

        return false;
    }

    /**
     * Builds the tree with a new default Gson rather than the supplied context, then adds "type"
     * as the constant's name so the registered deserializer can pick the class back.
     */
    protected static <T> JsonSerializer<T> getSerializer(final RequestType requestType) {
        return (task, type, ctx) -> {
            Gson gson = new Gson();
            JsonElement jsonElement = gson.toJsonTree(task);
            JsonObject jsonObj = jsonElement.getAsJsonObject();
            jsonObj.addProperty("type", requestType.name());
            return jsonObj;
        };
    }
}
