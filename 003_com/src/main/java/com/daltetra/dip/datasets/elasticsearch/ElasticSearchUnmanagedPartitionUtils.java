/*
 * Supports Elasticsearch datasets whose partitions are defined outside the managed layout.
 * Partitions are listed either by matching index names against a pattern or by running a terms
 * aggregation on a partitioning column and mapping bucket keys back to dimension values. The
 * helpers also turn a partition into an index name, replace partition placeholders with wildcards
 * to suggest a name, and gather the comma-separated index list for a partitioned interactive
 * search. They also build the bool filter that selects partitions by column value. Index-based
 * work goes through ElasticSearchIndexPartitioner; column-based work sends search requests through
 * the index's HTTP executor.
 */
package com.daltetra.dip.datasets.elasticsearch;

import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.ElasticSearchIndexPartitioner;
import com.daltetra.dip.partitioning.ExactValueDimension;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.NotImplementedException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElasticSearchUnmanagedPartitionUtils {
    static List<Partition> listPartitionsExternal(ElasticSearchIndex esIndex, long limit) throws Exception {
        switch (esIndex.unmanagedPartitioningType) {
        case INDEX:
            ElasticSearchIndexPartitioner partitioner = new ElasticSearchIndexPartitioner(esIndex.partitioningScheme,
                    esIndex.partitioningIndexPattern);

            // Index-based listing derives partitions from index names only; document counts and
            // the limit are not used in this branch.
            return partitioner.getPartitions(esIndex.listIndicesWithCount().keySet());
        case COLUMN:
            return listPartitionsExternalColumnBased(esIndex, limit);
        default:
            throw new IllegalArgumentException("Unknown partitioning type: " + esIndex.unmanagedPartitioningType);
        }
    }

    static String resolvePartitionIdentifierInPattern(String pattern, Partition partition,
            PartitioningScheme scheme) {
        ElasticSearchIndexPartitioner partitioner = new ElasticSearchIndexPartitioner(scheme, pattern);
        String resolved = partitioner.resolvePartitionIdentifierInPattern(partition);
        if (resolved != null) {
            // Null is returned when the partitioner cannot resolve the pattern for this partition;
            // otherwise the name is normalised.
            return ElasticSearchUtils.normalizeName(resolved, false);
        }
        return null;
    }

    private static List<Partition> listPartitionsExternalColumnBased(ElasticSearchIndex esIndex, long limit)
            throws IOException {
        // Keeps the order of the aggregation buckets; equal partitions are stored once.
        Set<Partition> partitions = new LinkedHashSet<>();
        // Search against the root index using the dialect's count arguments; only the aggregation
        // part of the response is read.
        HttpPost req = new HttpPost(esIndex.dialect.getBaseUrl(esIndex.address, esIndex.rootIndex, esIndex.typeUrl)
                + "/_search?" + esIndex.dialect.countArgs);
        // Terms aggregation named "a" on the partitioning column, returning at most limit distinct
        // values: {"aggregations":{"a":{"terms":{"field":col,"size":limit}}}}.
        JSONObject query = new JSONObject().put("aggregations",
                new JSONObject().put("a",
                        new JSONObject().put("terms",
                                new JSONObject().put("field", esIndex.partitioningColumn).put("size", limit))));
        req.setEntity(new StringEntity(query.toString(), ElasticSearchIndex.REQ_CONTENT_TYPE));

        HttpResponse resp = esIndex.execute(req, false, "Can't fetch values for field " + esIndex.partitioningColumn);
        try {
            JSONArray buckets = new JSONObject(ElasticSearchUtils.tryToGetString(resp.getEntity().getContent()))
                    .getJSONObject("aggregations").getJSONObject("a").getJSONArray("buckets");
            Dimension dimension = esIndex.partitioningScheme.getDimension(esIndex.partitioningColumn);
            for (int i = 0; i < buckets.length(); i++) {
                Partition partition = new Partition(esIndex.partitioningScheme);
                DimensionValue value;
                try {
                    // A failure to read or parse the bucket key falls through to the catch below.
                    value = dimension.getValueFromId(buckets.getJSONObject(i).getString("key"));
                } catch (IllegalArgumentException | JSONException e) {
                    // Perhaps this is a date, and triggered a parse failure? In which case
                    // the string form of the key is used instead.
                    JSONObject bucket = buckets.getJSONObject(i);
                    // The fallback applies only to time dimensions whose bucket has key_as_string;
                    // any other failure is rethrown unchanged.
                    if ((dimension instanceof TimeDimension) && bucket.has("key_as_string")) {
                        value = unparseDateId((TimeDimension) dimension, bucket.getString("key_as_string"));
                    } else
                        throw e;
                }
                partition.setDimensionValue(esIndex.partitioningColumn, value);
                partitions.add(partition);
            }
            return new ArrayList<>(partitions);
        } finally {
            // The response entity is consumed even when parsing fails.
            EntityUtils.consume(resp.getEntity());
        }
    }

    private static DimensionValue unparseDateId(TimeDimension dimension, String id) {
        int len = id.length();
        // Replacing 'T' with '-' and truncating to the period's id length turns
        // "YYYY-MM-DDTHH:mm:ss" into "YYYY-MM-DD-HH" for HOUR (13 chars) or "YYYY-MM-DD" for DAY
        // (10 chars). Other periods keep the full string.
        switch (dimension.mappedPeriod) {
        case YEAR:
            len = 4;
            break;
        case MONTH:
            len = 7;
            break;
        case DAY:
            len = 10;
            break;
        case HOUR:
            len = 13;
            break;
        }
        return dimension.getValueFromId(id.replace('T', '-').substring(0, len));
    }

    static String substitutePartitionIdentifierInPathForSuggestedName(String pattern, PartitioningScheme scheme) {
        for (int i = 0; i < scheme.getDimensionNames().size(); i++) {
            String dname = scheme.getDimensionNames().get(i);
            Dimension dimension = scheme.getDimension(dname);
            // A time dimension turns every %Y, %M, %D and %H placeholder into "*".
            if (dimension instanceof TimeDimension) {
                pattern = pattern.replaceAll("%Y", "*");
                pattern = pattern.replaceAll("%M", "*");
                pattern = pattern.replaceAll("%D", "*");
                pattern = pattern.replaceAll("%H", "*");
            } else if (dimension instanceof ExactValueDimension) {
                // Matches %{name}, optionally written as %(...){name}, with the name quoted so
                // regex characters in it are literal; e.g. "logs-%{country}-%Y" with an
                // exact-value country and a time dimension becomes "logs-*-*".
                pattern = pattern.replaceAll("%(\\(([^%]+?)\\))?\\{" + Pattern.quote(dname) + "\\}", "*");
            } else {
                // Only time and exact-value dimensions are supported; any other dimension type
                // throws.
                throw new NotImplementedException();
            }
        }
        return pattern;
    }

    static String buildSearchPartitionIndex(ElasticSearchIndex esIndex, DSSAuthCtx user,
            ElasticSearchIndex.ESQueryBuilder.PaginatedInteractiveSearchQuery query,
            ElasticSearchIndex.InteractiveSearchResults results) throws Exception {
        List<String> partitionsStrs = query.datasetSelection.getPartitionIds(user, esIndex.dataset);
        List<String> indices = new ArrayList<>();
        for (String partitionStr : partitionsStrs) {
            // A missing partition does not fail the search: resolve the partition spec into partitions,
            // list the applicable ES indices for each, and warn when an index can't be found.
            try {
                // One partition spec can expand to several partitions, each resolved to its own
                // index.
                List<Partition> partitions = PartitionFactory.fromPartitionSpec(esIndex.dataset.getPartitioningSchema(),
                        partitionStr);

                for (Partition partition : partitions) {
                    try {
                        String index = resolvePartitionIdentifierInPattern(esIndex.partitioningIndexPattern, partition,
                                esIndex.dataset.getPartitioningSchema());
                        // Partitions whose pattern resolves to null are skipped without a warning.
                        if (index != null) {
                            indices.add(index);
                        }
                    } catch (Exception e) {
                        results.warningsContext.addWarning(WarningsContext.WarningType.INPUT_ELASTICSEARCH_INDEX_NOT_FOUND,
                                "Elasticsearch index or type not found: " + partition.toString(), logger);
                    }
                }
            } catch (Exception e) {
                // catch-all for non-partitions, or things that simply happen not to match any partition patterns
                results.warningsContext.addWarning(WarningsContext.WarningType.INPUT_ELASTICSEARCH_INDEX_NOT_FOUND,
                        "Could not find Elasticsearch index for partition input: " + partitionStr, logger);
            }
        }
        // Comma-separated list for a multi-index search path; it is empty when nothing resolved.
        return String.join(",", indices);
    }

    static JSONObject getPartitionFilter(List<Partition> partitions, String partitioningColumn,
            boolean addToRoot) {
        JSONArray terms = new JSONArray();
        JSONArray ranges = new JSONArray();

        for (Partition partition : partitions) {
            // Each partition's scheme is expected to have a single dimension, whose name keys the
            // lookup and the range clause.
            String dimension = partition.getScheme().getSingleDimension().getName();
            DimensionValue dimensionValue = partition.getDimensionValues().get(dimension);
            if (dimensionValue instanceof TimeDimensionValue timeDimensionValue) {
                JSONObject value = new JSONObject();
                String fmt;
                switch (timeDimensionValue.getDimension().mappedPeriod) {
                case YEAR:
                    // Time values become a range whose gte and lte are both the id rounded to the
                    // period with date math, so a day id "…||/d" with format yyyy-MM-dd covers
                    // that whole day.
                    fmt = timeDimensionValue.id() + "||/y";
                    value.put("format", "yyyy");
                    break;
                case MONTH:
                    fmt = timeDimensionValue.id() + "||/M";
                    value.put("format", "yyyy-MM");
                    break;
                case DAY:
                    fmt = timeDimensionValue.id() + "||/d";
                    value.put("format", "yyyy-MM-dd");
                    break;
                case HOUR:
                    fmt = timeDimensionValue.id() + "||/h";
                    value.put("format", "yyyy-MM-dd-HH");
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Unknown period: " + timeDimensionValue.getDimension().mappedPeriod);
                }
                value.put("gte", fmt);
                value.put("lte", fmt);
                ranges.put(new JSONObject().put("range", new JSONObject().put(dimension, value)));
            } else {
                // Values of any dimension other than time are collected as exact terms on
                // partitioningColumn.
                terms.put(dimensionValue.id());
            }
        }
        JSONObject query = new JSONObject();
        // A single range becomes the query itself; several are wrapped in bool/should, so a
        // document matching any of them passes.
        if (ranges.length() == 1) {
            query = ranges.getJSONObject(0);
        } else if (ranges.length() > 1) {
            query.put("bool", new JSONObject().put("should", ranges));
        }
        // Term clauses are added to the same object: one value uses "term", several use "terms".
        if (terms.length() == 1) {
            query.put("term", new JSONObject().put(partitioningColumn, terms.get(0)));
        } else if (terms.length() > 1) {
            query.put("terms", new JSONObject().put(partitioningColumn, terms));
        }
        // With an empty partition list the filter holds an empty object. addToRoot returns
        // {"filter":…}; otherwise the result is {"query":{"bool":{"filter":…}}}.
        JSONObject filter = new JSONObject().put("filter", query);
        if (addToRoot) {
            return filter;
        }

        return new JSONObject().put("query", new JSONObject().put("bool", filter));
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.elasticsearch");
}
