/*
 * Builds a cleaned deep copy of a pivot JSON response for chart rendering. It strips internal
 * fields at every nesting level and rewrites axis labels, and it can replace oversized arrays and
 * string payloads with summaries. It then nests flat tensors into arrays, one level per axis, and
 * drops the metadata that nesting used. cleanPivotResponse runs these steps in a fixed order;
 * metadata removal must follow reshaping because reshaping reads axisLengths and multipliers. A
 * MutableInt passed through the recursive summarizer records the largest capped collection, which
 * decides whether a top-level summary is added.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.DoubleSummaryStatistics;
import java.util.List;

import org.apache.commons.lang.mutable.MutableInt;

/**
 * Performs generic cleanup of tool output.
 */
public final class CobuildChartToolOutputCleaner {
    /**
     * normalizeSpecialAxisLabel uses these display texts in place of the matching special label
     * strings.
     */
    private static final String OTHERS_LABEL = "Others";
    private static final String TOTAL_LABEL = "Total";

    /** Generic pivot response fields that are useful internally but not as chart/table data. */
    private static final List<String> KEYS_TO_REMOVE = List.of(
        "sequenceId",
        "filterFacets",
        "axisDefs",
        "hasExpressionPlusWithNotNumeric",
        "columnsSummary",
        "geoJson",
        "geoJsons"
    );

    /** Aggregation fields that are removed from the cleaned output. */
    private static final List<String> AGGREGATION_KEYS_TO_REMOVE = List.of(
        "dimension1MemorySaving",
        "type",
        "min",
        "max"
    );

    /** Tensor metadata is no longer needed once tensors have been reshaped into arrays. */
    private static final List<String> TENSOR_KEYS_TO_REMOVE = List.of(
        "axes",
        "numAxes",
        "axisLengths",
        "multipliers"
    );

    /**
     * Static utility; it is never instantiated.
     */
    private CobuildChartToolOutputCleaner() {}

    /**
     * Cleans a raw generic pivot response for the agent/chart renderer.
     *
     * <p>When a positive maximum sample size is given, arrays larger than it are replaced with a summary: numeric
     * arrays (nulls allowed) get count, minimum, maximum and average, other arrays get the first values as a sample.
     * Objects whose {@code length} exceeds the maximum have their string {@code data} payload dropped. A top-level
     * summary explains the guard only when at least one field was capped.
     *
     * @param pivotResponse raw generic pivot response
     * @param maximumSampleSize admin-configured maximum sample size for datasets
     * @return cleaned copy of the pivot response
     */
    public static JsonObject cleanPivotResponse(JsonObject pivotResponse, int maximumSampleSize) {
        // All later steps mutate in place, so working on a deep copy leaves the caller's object
        // unchanged.
        JsonObject cleaned = pivotResponse.deepCopy();
        cleanPivotResponseFields(cleaned);
        CobuildChartDefParser.removeEmptyFieldsInPlace(cleaned);
        // A zero or negative maximum turns the size guard off completely, and no summary is added.
        if (maximumSampleSize > 0) {
            // Starts at zero and stays zero unless some array or data payload is capped, so the
            // summary appears only when output was actually limited.
            MutableInt maxOmittedValueCount = new MutableInt();
            summarizeOversizedValues(cleaned, maximumSampleSize, maxOmittedValueCount);
            if (maxOmittedValueCount.intValue() > 0) {
                JsonObject summary = new JsonObject();
                summary.addProperty("outputLimitedByAdminSettings", true);
                summary.addProperty("maximumDatasetSampleSize", maximumSampleSize);
                summary.addProperty("largestValueCollectionSize", maxOmittedValueCount.intValue());
                cleaned.add("summary", summary);
            }
        }
        // Reshaping runs after summarization, so a flat tensor array that exceeded the maximum is
        // by now a summary object; reshapeTensor then finds no array and leaves it alone.
        reshapePivotTensors(cleaned);
        removePivotTensorMetadata(cleaned);
        CobuildChartDefParser.removeEmptyFieldsInPlace(cleaned);
        return cleaned;
    }

    /**
     * Recurses through objects and arrays, so the removals and label rewriting apply to every
     * nested object, not just the top level.
     */
    private static void cleanPivotResponseFields(JsonElement element) {
        if (element instanceof JsonObject object) {
            // Removing through the key set view removes the entries from the object itself; keys
            // that are absent are ignored.
            KEYS_TO_REMOVE.forEach(object.keySet()::remove);
            if (object.get("aggregations") instanceof JsonArray aggregations) {
                for (JsonElement aggregation : aggregations) {
                    if (aggregation instanceof JsonObject aggregationObject) {
                        AGGREGATION_KEYS_TO_REMOVE.forEach(aggregationObject.keySet()::remove);
                    }
                }
            }
            // Each axis is either an array of labels or a single value; label objects are reduced
            // to their "label" value, or to null when they have none, and special label strings
            // are normalized.
            if (object.get("axisLabels") instanceof JsonArray axisLabels) {
                JsonArray cleanedAxisLabels = new JsonArray();
                for (JsonElement axis : axisLabels) {
                    if (axis instanceof JsonArray axisArray) {
                        JsonArray cleanedAxis = new JsonArray();
                        for (JsonElement label : axisArray) {
                            if (label instanceof JsonObject labelObject) {
                                if (labelObject.has("label")) {
                                    cleanedAxis.add(normalizeSpecialAxisLabel(labelObject.get("label")));
                                } else {
                                    cleanedAxis.add(JsonNull.INSTANCE);
                                }
                            } else {
                                cleanedAxis.add(normalizeSpecialAxisLabel(label));
                            }
                        }
                        cleanedAxisLabels.add(cleanedAxis);
                    } else {
                        cleanedAxisLabels.add(normalizeSpecialAxisLabel(axis));
                    }
                }
                // A single axis is unwrapped, so [[a,b]] becomes [a,b]; with two or more axes the
                // outer array is kept, which reshapeAxisLabels later requires.
                object.add("axisLabels", cleanedAxisLabels.size() == 1 && cleanedAxisLabels.get(0) instanceof JsonArray ? cleanedAxisLabels.get(0) : cleanedAxisLabels);
            }
            // The replacement of axisLabels happens before this loop, so the loop also walks the
            // rewritten labels.
            for (var entry : object.entrySet()) {
                cleanPivotResponseFields(entry.getValue());
            }
        } else if (element instanceof JsonArray array) {
            for (JsonElement child : array) {
                cleanPivotResponseFields(child);
            }
        }
    }

    private static void reshapePivotTensors(JsonObject pivotResponse) {
        // Axis lengths come from counts, or else from the first aggregation; with fewer than two
        // axes there is nothing to nest.
        List<Integer> axisLengths = axisLengths(asJsonObject(pivotResponse.get("counts")));
        if (axisLengths == null && pivotResponse.get("aggregations") instanceof JsonArray aggregations && !aggregations.isEmpty() && aggregations.get(0) instanceof JsonObject aggregation) {
            axisLengths = axisLengths(aggregation);
        }
        if (axisLengths == null || axisLengths.size() < 2) {
            return;
        }
        // When counts is absent, multipliers receives null and reshapeTensor returns false.
        boolean reshaped = reshapeTensor(pivotResponse.getAsJsonObject("counts"), axisLengths);
        if (pivotResponse.get("aggregations") instanceof JsonArray aggregations) {
            for (JsonElement aggregation : aggregations) {
                if (aggregation instanceof JsonObject aggregationObject) {
                    // The non-short-circuit |= still reshapes each remaining aggregation after an
                    // earlier tensor succeeded.
                    reshaped |= reshapeTensor(aggregationObject, axisLengths);
                }
            }
        }
        // Labels are reordered only when at least one tensor was nested, so their order matches
        // the nested data.
        if (reshaped) {
            reshapeAxisLabels(pivotResponse, axisLengths);
        }
    }

    /**
     * Returns null when the lengths are missing, empty, non-numeric or not positive; callers treat
     * null as "do not reshape".
     */
    private static List<Integer> axisLengths(JsonObject tensor) {
        if (tensor == null || !(tensor.get("axisLengths") instanceof JsonArray axisLengths) || axisLengths.isEmpty()) {
            return null;
        }
        List<Integer> result = new ArrayList<>(axisLengths.size());
        for (JsonElement axisLength : axisLengths) {
            if (!(axisLength instanceof JsonPrimitive primitive) || !primitive.isNumber() || primitive.getAsInt() <= 0) {
                return null;
            }
            result.add(primitive.getAsInt());
        }
        return result;
    }

    /**
     * Returns true only when the tensor was replaced; any missing or inconsistent metadata leaves
     * it flat.
     */
    private static boolean reshapeTensor(JsonObject tensor, List<Integer> axisLengths) {
        List<Integer> multipliers = multipliers(tensor, axisLengths.size());
        if (tensor == null || multipliers == null || !(tensor.get("tensor") instanceof JsonArray flatTensor)) {
            return false;
        }
        // The last multiplier times the last length must equal the element count, e.g. lengths
        // [3,2] and multipliers [1,3] require 6 values; the long cast keeps the product from
        // overflowing int.
        if (flatTensor.size() != (long) multipliers.get(multipliers.size() - 1) * axisLengths.get(axisLengths.size() - 1)) {
            return false;
        }
        // Nesting starts at the last dimension, so the outermost array runs over the last axis.
        tensor.add("tensor", nestTensor(flatTensor, axisLengths, multipliers, axisLengths.size() - 1, 0));
        return true;
    }

    private static List<Integer> multipliers(JsonObject tensor, int expectedSize) {
        if (tensor == null || !(tensor.get("multipliers") instanceof JsonArray multipliers) || multipliers.size() != expectedSize) {
            return null;
        }
        List<Integer> result = new ArrayList<>(multipliers.size());
        for (JsonElement multiplier : multipliers) {
            if (!(multiplier instanceof JsonPrimitive primitive) || !primitive.isNumber() || primitive.getAsInt() <= 0) {
                return null;
            }
            result.add(primitive.getAsInt());
        }
        return result;
    }

    /**
     * The innermost level copies axisLengths[0] consecutive values from offset, so axis 0 is taken
     * as contiguous and its multiplier is not used. Example: lengths [3,2] and multipliers [1,3]
     * give offsets 0 and 3, producing [[t0,t1,t2],[t3,t4,t5]], where result[j][i] is flat[i + 3j].
     */
    private static JsonArray nestTensor(JsonArray flatTensor, List<Integer> axisLengths, List<Integer> multipliers, int dimensionIndex, int offset) {
        JsonArray result = new JsonArray();
        if (dimensionIndex == 0) {
            for (int axisIndex = 0; axisIndex < axisLengths.get(0); axisIndex++) {
                result.add(flatTensor.get(offset + axisIndex));
            }
            return result;
        }
        for (int axisIndex = 0; axisIndex < axisLengths.get(dimensionIndex); axisIndex++) {
            result.add(nestTensor(flatTensor, axisLengths, multipliers, dimensionIndex - 1, offset + axisIndex * multipliers.get(dimensionIndex)));
        }
        return result;
    }

    private static void reshapeAxisLabels(JsonObject pivotResponse, List<Integer> axisLengths) {
        // The label count must equal the axis count; an early return anywhere leaves the original
        // labels untouched, because they are replaced only at the end.
        if (!(pivotResponse.get("axisLabels") instanceof JsonArray axisLabels) || axisLabels.size() != axisLengths.size()) {
            return;
        }
        JsonArray reshaped = new JsonArray();
        // The nested tensor has the last axis outermost, so labels are emitted from the last axis to the first.
        for (int axisIndex = axisLengths.size() - 1; axisIndex >= 0; axisIndex--) {
            if (!(axisLabels.get(axisIndex) instanceof JsonArray dimensionLabels)) {
                return;
            }
            JsonArray reshapedDimensionLabels = new JsonArray();
            // Each axis's labels are padded with null or cut to its length, e.g. [[a,b,c],[x,y]]
            // with lengths [3,2] becomes [[x,y],[a,b,c]].
            for (int labelIndex = 0; labelIndex < axisLengths.get(axisIndex); labelIndex++) {
                reshapedDimensionLabels.add(labelIndex < dimensionLabels.size() ? dimensionLabels.get(labelIndex) : JsonNull.INSTANCE);
            }
            reshaped.add(reshapedDimensionLabels);
        }
        pivotResponse.add("axisLabels", reshaped);
    }

    /**
     * Runs whether or not reshaping happened, so the tensor metadata is removed in every case.
     */
    private static void removePivotTensorMetadata(JsonObject pivotResponse) {
        removeTensorMetadata(asJsonObject(pivotResponse.get("counts")));
        if (pivotResponse.get("aggregations") instanceof JsonArray aggregations) {
            for (JsonElement aggregation : aggregations) {
                if (aggregation instanceof JsonObject aggregationObject) {
                    removeTensorMetadata(aggregationObject);
                }
            }
        }
    }

    private static void removeTensorMetadata(JsonObject tensor) {
        if (tensor != null) {
            TENSOR_KEYS_TO_REMOVE.forEach(tensor.keySet()::remove);
        }
    }

    private static JsonObject asJsonObject(JsonElement element) {
        return element instanceof JsonObject object ? object : null;
    }

    /**
     * Non-string values and unrecognized strings are returned as they are.
     */
    private static JsonElement normalizeSpecialAxisLabel(JsonElement label) {
        if (!(label instanceof JsonPrimitive primitive) || !primitive.isString()) {
            return label;
        }
        return switch (primitive.getAsString()) {
            case "___dku_others_value___" -> new JsonPrimitive(OTHERS_LABEL);
            case "___dku_total_value___" -> new JsonPrimitive(TOTAL_LABEL);
            case "___dku_no_value___" -> new JsonPrimitive("No value");
            default -> label;
        };
    }

    /**
     * Works bottom-up: children are summarized first and written back, so a nested array is capped
     * before its parent's size is checked. Objects are modified but never replaced; arrays may be
     * replaced by a summary object.
     */
    private static JsonElement summarizeOversizedValues(JsonElement element, int maximumSampleSize, MutableInt maxOmittedValueCount) {
        if (element instanceof JsonObject object) {
            for (var entry : object.entrySet()) {
                entry.setValue(summarizeOversizedValues(entry.getValue(), maximumSampleSize, maxOmittedValueCount));
            }
            // Applies only when a numeric length exceeds the maximum and data is a string;
            // valueCount records the declared length, not the string's size.
            if (object.get("length") instanceof JsonPrimitive length && length.isNumber() && length.getAsInt() > maximumSampleSize
                    && object.get("data") instanceof JsonPrimitive data && data.isString()) {
                int valueCount = length.getAsInt();
                object.remove("data");
                object.addProperty("dataOmitted", true);
                object.addProperty("valueCount", valueCount);
                maxOmittedValueCount.setValue(Math.max(maxOmittedValueCount.intValue(), valueCount));
            }
            return object;
        }
        if (element instanceof JsonArray array) {
            for (int i = 0; i < array.size(); i++) {
                array.set(i, summarizeOversizedValues(array.get(i), maximumSampleSize, maxOmittedValueCount));
            }
            if (array.size() <= maximumSampleSize) {
                return array;
            }
            // Tracks the largest capped size across the whole response for the top-level summary.
            maxOmittedValueCount.setValue(Math.max(maxOmittedValueCount.intValue(), array.size()));
            JsonObject summary = new JsonObject();
            summary.addProperty("valueCount", array.size());
            DoubleSummaryStatistics numericStatistics = new DoubleSummaryStatistics();
            boolean numericArray = true;
            for (JsonElement value : array) {
                // Nulls are skipped. The first non-numeric value marks the array as non-numeric
                // and stops the scan. NaN and infinite numbers are left out of the statistics
                // without making the array non-numeric.
                if (value.isJsonNull()) {
                    continue;
                }
                if (!(value instanceof JsonPrimitive primitive) || !primitive.isNumber()) {
                    numericArray = false;
                    break;
                }
                double numericValue = primitive.getAsDouble();
                if (Double.isFinite(numericValue)) {
                    numericStatistics.accept(numericValue);
                }
            }
            // Example: with maximum 3, [5,null,1,9,2] gives valueCount 5, nonNullValueCount 4,
            // minimum 1, maximum 9 and average 4.25. An array with no finite numbers falls through
            // to the sample.
            if (numericArray && numericStatistics.getCount() > 0) {
                summary.addProperty("nonNullValueCount", numericStatistics.getCount());
                summary.addProperty("minimum", numericStatistics.getMin());
                summary.addProperty("maximum", numericStatistics.getMax());
                summary.addProperty("average", numericStatistics.getAverage());
            } else {
                JsonArray sampleValues = new JsonArray();
                // Since the array is larger than the maximum, this is always maximumSampleSize;
                // e.g. ["a","b","c","d"] with maximum 2 samples ["a","b"], which are the already
                // summarized children.
                int sampleSize = Math.min(array.size(), maximumSampleSize);
                for (int i = 0; i < sampleSize; i++) {
                    sampleValues.add(array.get(i));
                }
                summary.add("sampleValues", sampleValues);
            }
            return summary;
        }
        // Primitives and nulls are returned unchanged.
        return element;
    }
}
