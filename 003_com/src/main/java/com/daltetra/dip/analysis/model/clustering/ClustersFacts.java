/*
 * Describes clustering results as a list of per-cluster fact groups plus one group of the same
 * shape for the whole dataset, where each fact is either numerical or categorical. The static
 * block in ClusterFact registers a JSON adapter that reads each fact's "type" field to choose the
 * subclass. Each subclass carries a fixed type constant, which is the value that deserialization
 * later reads back.
 */
package com.daltetra.dip.analysis.model.clustering;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ClustersFacts {

    public List<ClusterFacts> clusters;

    public ClusterFacts global;

    public static class ClusterFacts {
        public String cluster;
        public List<ClusterFact> facts;
        /**
         * Count stored for the cluster; the fact list is kept separately and is not derived from
         * it.
         */
        public long size;

        /**
         * Starts with an empty fact list so callers can append without a null check.
         */
        public ClusterFacts() {
            this.facts = new ArrayList<>();
        }
    }

    public static abstract class ClusterFact {
        public double diff;
        public String cluster_label;
        public String feature_label;

        /**
         * Ranks facts; both subclasses return the absolute diff, so a diff of -0.4 and one of 0.4
         * rank the same.
         */
        public abstract double interest();

        static {
            // Runs when ClusterFact is first initialized, so the adapter exists only from that
            // point on.
            JSON.registerAdapter(ClusterFact.class, new JSON.Adapter<ClusterFact>() {
                @Override
                public ClusterFact deserialize(JsonElement json, Type scriptType,
                        JsonDeserializationContext context) throws JsonParseException {
                    JsonObject jsonObj = json.getAsJsonObject();
                    String type = jsonObj.get("type").getAsString();
                    // Any value other than these two exact strings raises an error that names the
                    // unknown type.
                    if (type != null && type.equals("numerical"))
                        return context.deserialize(json, NumericalClusterFact.class);
                    else if (type != null && type.equals("categorical"))
                        return context.deserialize(json, CategoricalClusterFact.class);
                    else
                        throw ErrorContext.iaef("Unknow cluster fact type: %s", type);
                }

                @Override
                public JsonElement serialize(ClusterFact src, Type typeOfSrc, JsonSerializationContext context) {
                    // Serializes through the context, so the subclass's own type field is written
                    // for deserialize to read.
                    return context.serialize(src);
                }
            });
        }
    }

    public static class NumericalClusterFact extends ClusterFact {
        public double mean;
        public double std;
        public double global_mean;
        public final String type = "numerical";

        @Override
        public double interest() {
            return Math.abs(diff);
        }
    }

    public static class CategoricalClusterFact extends ClusterFact {
        public double global_ratio;
        public double current_ratio;
        public String category_value;
        public double current_impact;
        public final String type = "categorical";

        @Override
        public double interest() {
            return Math.abs(diff);
        }
    }

    /**
     * An empty list lets facts be gathered incrementally.
     */
    public ClustersFacts() {
        this.clusters = new ArrayList<>();
    }

}
