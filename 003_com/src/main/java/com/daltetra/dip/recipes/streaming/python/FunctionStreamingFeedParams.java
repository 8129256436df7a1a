/*
 * Holds the per-input and per-output settings for feeding streaming data to a Python function.
 * Inputs carry optional window settings. Outputs carry a checkpointing type whose raw JSON
 * parameters getTypedParams turns into one of four typed parameter classes. Lookups by ref fall
 * back to a new default entry instead of returning null.
 */
package com.daltetra.dip.recipes.streaming.python;

import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FunctionStreamingFeedParams {
    public static class Consumption {
        // name of the node
        public String ref;
        /**
         * Window settings for this input; the size is counted in windowUnit.
         */
        public boolean windowEnabled;
        public int windowSize;
        public WindowRecipePayloadParams.DateDiffUnit windowUnit;
    }

    public interface CheckpointingParams {}

    public static class Production {
        public String ref;
        public String checkpointingType;
        public JsonObject checkpointingParams = new JsonObject();

        /**
         * A blank or "none" type gives NoCheckpointingParams, and "file", "dataset" and
         * "kafka_transaction" parse the raw JSON into their classes. Any other string throws an
         * Error.
         */
        public CheckpointingParams getTypedParams() {
            if(StringUtils.isBlank(checkpointingType)) {
                return new NoCheckpointingParams();
            }
            switch(checkpointingType) {
                case "none": return new NoCheckpointingParams();
                case "file": return JSON.parse(checkpointingParams, FileCheckpointingParams.class);
                case "dataset": return JSON.parse(checkpointingParams, DatasetCheckpointingParams.class);
                case "kafka_transaction": return JSON.parse(checkpointingParams, KafkaTransactionCheckpointingParams.class);
                default: throw new Error("Unreachable");
            }
        }
    }

    public static class NoCheckpointingParams implements CheckpointingParams {}

    public static class DatasetCheckpointingParams implements CheckpointingParams {
        /**
         * Defaults that apply when the JSON omits them.
         */
        public long checkpointInterval = 10_000;
        public long checkpointMaxRows = 100_000;
    }

    public static class FileCheckpointingParams implements CheckpointingParams {
        public String path;
        public long checkpointInterval = 10_000;
        public long checkpointMaxRows = 100_000;
    }

    public static class KafkaTransactionCheckpointingParams implements CheckpointingParams {
        public String checkpointTopic;
        /**
         * Defaults to 100 when the JSON omits it. Unlike the other types, this one has no row
         * limit.
         */
        public long checkpointInterval = 100;
    }

    public List<Consumption> inputs = Lists.newArrayList();
    public List<Production> outputs = Lists.newArrayList();

    public Production getOutputForRef(String ref) {
        // Returns a fresh default Production when nothing matches. A null ref matches entries
        // whose ref is null, and with duplicate refs any one of the matches may be returned.
        return outputs.stream().filter(o -> StringUtils.equals(ref, o.ref)).findAny().orElse(new Production());
    }

    public Consumption getInputForRef(String ref) {
        return inputs.stream().filter(i -> StringUtils.equals(ref, i.ref)).findAny().orElse(new Consumption());
    }
}
