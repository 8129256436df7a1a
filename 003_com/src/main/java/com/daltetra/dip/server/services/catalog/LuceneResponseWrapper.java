/*
 * Holds the hits, total count and facet aggregations of one catalog search and turns them into
 * JSON shaped like an Elasticsearch response. Hits keep their stored fields in a _source map, and
 * serializeJsonPayloads must run before serializeHits for "$json_"-prefixed text entries to appear
 * as parsed JSON under their plain key. Aggregation.merge combines facet counts from separate
 * searches by summing per label. serializeHits then walks hits, inner hits, grouping aggs and
 * aggregations into one Gson tree, adding the outer "hits" wrapper and the total only when the
 * caller is not the pages-settings path.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.DKUApp;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.LabelAndValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A class used to wrap the hits and aggregations returned by a query
 */
public class LuceneResponseWrapper {
    /**
     * Read once when the class loads, falling back to 1000 when the parameter is not set.
     */
    public static final int MAX_TOTAL_HITS = DKUApp.getParams().getIntParam("dku.catalog.maxTotalHits", 1000);
    /**
     * Caps how many label buckets merge keeps, applied after sorting so the highest counts
     * survive.
     */
    public static final int MAX_NUMBER_OF_FACETS = 1000;

    public List<Hit> hits = new ArrayList<>();

    // totalHits can be null
    public TotalHitsCount totalHits;

    // LinkedHashMap used to generate a stable output JSON
    public LinkedHashMap<String, Aggregation> aggregations = new LinkedHashMap<>();

    /**
     * serializeNulls keeps null map values in _source and highlight as JSON null instead of
     * dropping the keys.
     */
    private static final Gson gson = new GsonBuilder().serializeNulls().create();

    @Override
    public String toString() {
        return "LuceneResponseWrapper{" +
                "hits=" + hits +
                ", totalHits=" + totalHits +
                ", aggregations=" + aggregations +
                '}';
    }

    /*
     * Classes used to wrap the Elasticsearch-like response.
     * A basic hit contains an _id, an _index, a _type, a _score and a _source
     * A hit can also include an arbitrary number of inner_hits, each with an _id, an _index and a _source
     */

    static abstract class HitCommon {
        public String _index;
        public String _id;
        public Map<String, Object> _source = new HashMap<>();
        /**
         * Defaults to 0; top-level hits always write it, while inner hits leave out a null or NaN
         * score.
         */
        public @Nullable Float _score = 0f;
        public String _type;
        public Map<String, InnerHitsList> _aggs = new HashMap<>();

        /**
         * Example: with key "schema", a _source entry "$json_schema" holding the text {"a":1} is
         * removed, parsed, and put back under "schema" as a JsonElement; keys without a "$json_"
         * entry are skipped, so a second call changes nothing.
         */
        public void serializeJsonPayloads(Set<String> keysToSerialize) {
            for (String key : keysToSerialize) {
                if (_source.containsKey("$json_" + key)) {
                    JsonElement jsonElt = gson.fromJson(_source.remove("$json_" + key).toString(), JsonElement.class);
                    _source.put(key, jsonElt);
                }
            }
        }
    }

    public static class Hit extends HitCommon {
        /**
         * Left null when a hit has no inner hits; buildHits checks both null and empty before
         * writing inner_hits.
         */
        public Map<String, InnerHitsList> inner_hits;
        public Map<String, List<String>> highlight = new HashMap<>();

        public Hit(String index) {
            this._index = index;
        }

        @Override
        public String toString() {
            return "Hit{" +
                    "_index='" + _index + '\'' +
                    ", _type='" + _type + '\'' +
                    ", _score=" + _score +
                    ", _source=" + _source +
                    '}';
        }

    }

    /**
     * totalCount must be set before serialization, because buildInnerHitsEntry reads its value and
     * relation directly.
     */
    public static class InnerHitsList {
        public List<InnerHit> hits = new ArrayList<>();
        public TotalHitsCount totalCount;
        public @Nullable String groupId;

        public void serializeJsonPayloads(Set<String> keysToSerialize) {
            for (InnerHit hit : hits) {
                hit.serializeJsonPayloads(keysToSerialize);
            }
        }
    }

    public static class InnerHit extends HitCommon {
    }

    public static class Aggregation {
        public List<LabelAndValue> labelsAndValues;
        public long docCount;
        public boolean isBooleanType = false;  // Flag to track if this is a Boolean field aggregation

        public Aggregation(List<LabelAndValue> labelsAndValues, long docCount) {
            this.labelsAndValues = labelsAndValues;
            this.docCount = docCount;
        }

        public Aggregation(List<LabelAndValue> labelsAndValues, long docCount, boolean isBooleanType) {
            this.labelsAndValues = labelsAndValues;
            this.docCount = docCount;
            this.isBooleanType = isBooleanType;
        }

        /**
         * Example: this holding a:3, b:1 and other holding b:2, c:2 sum to a:3, b:3, c:2, sorted
         * by count descending then label ascending into a:3, b:3, c:2, with docCount the sum of
         * both docCounts. Both inputs stay unchanged, and mixing a boolean aggregation with a
         * non-boolean one throws.
         */
        public Aggregation merge(Aggregation other) {
            if (this.isBooleanType != other.isBooleanType) {
                throw new IllegalArgumentException("Cannot merge aggregations with different boolean types");
            }

            LinkedHashMap<String, Long> countsByLabel = new LinkedHashMap<>();
            for (LabelAndValue value : this.labelsAndValues) {
                countsByLabel.merge(value.label, value.value.longValue(), Long::sum);
            }

            for (LabelAndValue value : other.labelsAndValues) {
                countsByLabel.merge(value.label, value.value.longValue(), Long::sum);
            }

            // Breaking count ties by label makes bucket order deterministic whatever the order of
            // the inputs.
            List<LabelAndValue> mergedLabelsAndValues = countsByLabel
                    .entrySet()
                    .stream()
                    .sorted(Comparator
                            .comparingLong(Map.Entry<String, Long>::getValue).reversed()
                            .thenComparing(Map.Entry::getKey)
                    )
                    .limit(MAX_NUMBER_OF_FACETS)
                    .map(entry -> new LabelAndValue(entry.getKey(), entry.getValue()))
                    .toList();

            return new Aggregation(mergedLabelsAndValues, this.docCount + other.docCount, this.isBooleanType);
        }

        @Override
        public String toString() {
            return "Aggregation{" +
                    "labelsAndValues=" + labelsAndValues +
                    ", isBooleanType=" + isBooleanType +
                    ", docCount=" + docCount +
                    '}';
        }
    }

    /*
     * Methods to serialize a LuceneResponseWrapper into a JSON
     */

    public void serializeJsonPayloads(Set<String> keysToSerialize) {
        hits.forEach(hit -> hit.serializeJsonPayloads(keysToSerialize));
    }

    /**
     * Passes false for the pages-settings flag, so the result gets the outer wrapper and the
     * total.
     */
    public String serializeHits() {
        return serializeHits(hits, totalHits, aggregations, false);
    }

    /**
     * Example shapes: a normal call gives
     * {"hits":{"hits":[...],"total":{...}},"aggregations":{...}}, while the pages-settings call
     * gives {"hits":[...],"aggregations":{...}}, since aggregations are added to whichever object
     * buildHits returns.
     */
    public static String serializeHits(List<Hit> hits, TotalHitsCount totalHits, LinkedHashMap<String, Aggregation> aggregations, Boolean isPagesSettingsController) {
        JsonObject rootJson = buildHits(hits, totalHits, isPagesSettingsController);
        rootJson.add("aggregations", buildAggregations(aggregations));
        return rootJson.toString();
    }

    private static JsonObject buildHits(List<Hit> hits, TotalHitsCount totalHits, boolean isPagesSettingsController) {
        JsonObject rootJson = new JsonObject();
        JsonArray hitsArray = new JsonArray();
        for (Hit searchHit : hits) {
            JsonObject hitJson = new JsonObject();
            if (!searchHit.highlight.isEmpty()) {
                hitJson.add("highlight", gson.toJsonTree(searchHit.highlight));
            }
            if (searchHit._id != null) {
                hitJson.addProperty("_id", searchHit._id);
            }
            hitJson.addProperty("_index", searchHit._index);
            // A null score is written as JSON null here, unlike inner hits, which skip it.
            hitJson.addProperty("_score", searchHit._score);

            buildSource(hitJson, searchHit._source);

            if (searchHit.inner_hits != null && !searchHit.inner_hits.isEmpty()) {
                buildInnerHits(searchHit.inner_hits, hitJson);
            }
            hitJson.addProperty("_type", searchHit._type);
            if (!searchHit._aggs.isEmpty()) {
                buildGroupingAggs(searchHit._aggs, hitJson);
            }
            hitsArray.add(hitJson);
        }
        rootJson.add("hits", hitsArray);
        // The total object is written only when totalHits is non-null, so callers without a count
        // get the wrapper without "total".
        if (!isPagesSettingsController) {
            if (totalHits != null) {
                JsonObject totalJson = new JsonObject();
                totalJson.addProperty("value", totalHits.value);
                totalJson.addProperty("relation", totalHits.relation.name());
                rootJson.add("total", totalJson);
            }
            JsonObject pagesRootJson = new JsonObject();
            pagesRootJson.add("hits", rootJson);
            return pagesRootJson;
        } else {
            return rootJson;
        }
    }

    /**
     * Shared by inner_hits and _aggs, so both yield the same entry: an optional _group_id, total,
     * relation, and the hits nested under hits.hits.
     */
    private static JsonObject buildInnerHitsEntry(InnerHitsList innerHitsList) {
        JsonObject innerHitsKey = new JsonObject();
        if (innerHitsList.groupId != null) {
            innerHitsKey.addProperty("_group_id", innerHitsList.groupId);
        }
        innerHitsKey.addProperty("total", innerHitsList.totalCount.value);
        innerHitsKey.addProperty("relation", innerHitsList.totalCount.relation.name());
        JsonObject hitsJson = new JsonObject();
        JsonArray hitsArrayJson = new JsonArray();
        for (InnerHit innerHit : innerHitsList.hits) {
            JsonObject innerHitJsonObject = new JsonObject();
            innerHitJsonObject.addProperty("_id", innerHit._id);
            if (innerHit._index != null) {
                innerHitJsonObject.addProperty("_index", innerHit._index);
            }
            // Null and NaN scores are left out of inner hits instead of being written.
            if (innerHit._score != null && !Float.isNaN(innerHit._score)) {
                innerHitJsonObject.addProperty("_score", innerHit._score);
            }
            buildSource(innerHitJsonObject, innerHit._source);
            innerHitJsonObject.addProperty("_type", innerHit._type);
            hitsArrayJson.add(innerHitJsonObject);
        }
        hitsJson.add("hits", hitsArrayJson);
        innerHitsKey.add("hits", hitsJson);
        return innerHitsKey;
    }

    private static void buildInnerHits(Map<String, InnerHitsList> hitInnerHitsMap, JsonObject hitJson) {
        JsonObject innerHitsJson = new JsonObject();
        for (Map.Entry<String, InnerHitsList> entry : hitInnerHitsMap.entrySet()) {
            innerHitsJson.add(entry.getKey(), buildInnerHitsEntry(entry.getValue()));
        }
        hitJson.add("inner_hits", innerHitsJson);
    }

    private static void buildGroupingAggs(Map<String, InnerHitsList> groupingHitMap, JsonObject hitJson) {
        JsonObject wrapperJson = new JsonObject();
        for (Map.Entry<String, InnerHitsList> entry : groupingHitMap.entrySet()) {
            wrapperJson.add(entry.getKey(), buildInnerHitsEntry(entry.getValue()));
        }
        hitJson.add("_aggs", wrapperJson);
    }

    private static JsonObject buildAggregations(LinkedHashMap<String, Aggregation> aggregations) {
        JsonObject aggregationsJson = new JsonObject();
        for (Map.Entry<String, Aggregation> aggregation : aggregations.entrySet()) {
            JsonObject aggregationJson = new JsonObject();
            Aggregation agg = aggregation.getValue();
            buildAggregationBuckets(aggregationJson, agg);
            aggregationsJson.add(aggregation.getKey(), aggregationJson);
        }
        return aggregationsJson;
    }

    private static void buildAggregationBuckets(JsonObject aggregationJson, Aggregation aggregation) {
        JsonObject aggJson = new JsonObject();
        JsonArray bucketsJsonArray = new JsonArray();
        for (LabelAndValue lav : aggregation.labelsAndValues) {
            // Buckets carrying this sentinel label are dropped, but the aggregation's doc_count is
            // written unchanged, so it can exceed the sum of the listed buckets.
            if ("__DKU__NULL__VALUE__".equals(lav.label)) {
                // Ignore null labels
                continue;
            }
            JsonObject bucketJson = new JsonObject();
            if (aggregation.isBooleanType) {
                // For Boolean fields, mimic Elasticsearch 0/1 + key_as_string format
                bucketJson.addProperty("key", "true".equals(lav.label) ? 1 : 0);
                // Example: label "true" gives key 1, and any other label, including "false", gives
                // key 0, with key_as_string keeping the original label.
                bucketJson.addProperty("key_as_string", lav.label);
            } else {
                bucketJson.addProperty("key", lav.label);
            }
            bucketJson.addProperty("doc_count", lav.value);
            bucketsJsonArray.add(bucketJson);
        }
        aggJson.add("buckets", bucketsJsonArray);
        aggregationJson.add("agg", aggJson);
        // Each aggregation thus serializes as {"agg":{"buckets":[...]},"doc_count":n}.
        aggregationJson.addProperty("doc_count", aggregation.docCount);
    }

    private static void buildSource(JsonObject hitJson, Map<String, Object> source) {
        // Gson converts the whole map, embedding JsonElement values left by serializeJsonPayloads
        // as nested JSON rather than strings.
        JsonElement sourceJson = gson.toJsonTree(source);
        hitJson.add("_source", sourceJson);
    }
}
