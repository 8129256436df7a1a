/*
 * Base for flow graph nodes that hold data rather than run, each tagged with one FCType kind. Each
 * FCType pairs a tagging-service type with a partitionable flag, and the two static lookups map a
 * tagging type back to its kind by scanning the enum. Subclasses supply partitioning and the
 * rebuild and cross-project build behaviours, and the graph id comes from GraphIds.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.utils.JSON;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Arrays;

public abstract class FlowComputable extends GraphNode {
    static {
        TypeAdapter<FCType> defaultEnumAdapter = TypeAdapters.ENUM_FACTORY.create(new Gson(), TypeToken.get(FCType.class));
        JSON.registerAdapter(FCType.class, defaultEnumAdapter);
    }
    
    public static enum FCType {
        DATASET(true, ITaggingService.TaggableType.DATASET),
        SAVED_MODEL(true, ITaggingService.TaggableType.SAVED_MODEL),
        MODEL_EVALUATION_STORE(true, ITaggingService.TaggableType.MODEL_EVALUATION_STORE),
        MANAGED_FOLDER(true, ITaggingService.TaggableType.MANAGED_FOLDER),
        STREAMING_ENDPOINT(false, ITaggingService.TaggableType.STREAMING_ENDPOINT),
        @SerializedName(value = "RETRIEVABLE_KNOWLEDGE", alternate = "KNOWLEDGE_BANK")
    	RETRIEVABLE_KNOWLEDGE(false, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE);

        private final boolean partitionable;
        private final ITaggingService.TaggableType taggableType;

        FCType(boolean partitionable, ITaggingService.TaggableType taggableType) {
            this.partitionable = partitionable;
            this.taggableType = taggableType;
        }

        public boolean isPartitionable() {
            return partitionable;
        }

        public ITaggingService.TaggableType toTaggableType() {
            return taggableType;
        }

        public static FCType fromTaggableType(ITaggingService.TaggableType tt) {
            tt.assertNotFakeType();
            // Linear scan that returns the first kind carrying this tagging type; a tagging type
            // that none of the six kinds carries throws IllegalArgumentException.
            return Arrays.stream(values())
                    .filter(fct -> fct.taggableType == tt)
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(tt + " is not a computable type"));
        }

        public static boolean isFlowComputable(ITaggingService.TaggableType tt) {
            tt.assertNotFakeType();
            // Same scan as fromTaggableType, but it answers false instead of throwing for an
            // unmatched type.
            return Arrays.stream(values())
                    .anyMatch(fct -> fct.taggableType == tt);
        }
    }

    private FCType type;
    
    public FlowComputable(FCType type) {
        this.type = type;
    }

    public FCType getType() {
        return type;
    }

    public abstract boolean isPartitionable();
    public abstract SerializedDataset.RebuildBehavior getRebuildBehavior() throws IOException;
    public abstract SerializedDataset.CrossProjectBuildBehaviour getCrossProjectBehavior() throws IOException;
    
    @Override
    public String getGraphId() {
        return GraphIds.forComputable(this);
    }
    
    /**
     * Pairs a computable with the role name of the edge that links it to a runnable.
     */
    public static class FlowComputableWithRole {
        public final FlowComputable computable;
        public final String role;

        public FlowComputableWithRole(FlowComputable computable, String role) {
            this.computable = computable;
            this.role = role;
        }
    }
}
