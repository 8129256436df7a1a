/*
 * Plain data holders recording a hash that was propagated, when and why, with subclasses naming
 * what the hash came from: a source dataset partition, a dataset's settings, a recipe's code, or a
 * generator task. Each subclass adds the target dataset and partition it applies to and passes the
 * shared fields up to PropagatedHashInfo's constructor.
 */
package com.daltetra.dip.dao;

public class HashesModel {

    /**
     * Has no no-argument constructor, so every instance must supply hash, time and reason up
     * front.
     */
    public static class PropagatedHashInfo {
        public String propagatedHash;
        /**
         * Date at which this hash was propagated
         */
        public long propagatedOn;
        public String reason;

        public PropagatedHashInfo(String propagatedHash, long propagatedOn, String reason) {
            this.propagatedHash = propagatedHash;
            this.propagatedOn = propagatedOn;
            this.reason = reason;
        }


    }

    /**
     * Ties a target dataset partition to the source dataset partition whose hash reached it.
     */
    public static class SrcDatasetHashInfo extends PropagatedHashInfo {
        public String targetDS;
        public String targetPartition;
        /**
         * Source Dataset
         */
        public String sourceDS;
        public String sourcePartition;

        /**
         * Arguments run target first, then source, then the shared hash fields; swapping target
         * and source compiles silently since all are strings.
         */
        public SrcDatasetHashInfo(String targetDS, String targetPartition, String sourceDS, String sourcePartition, String propagatedHash, long propagatedOn, String reason){
            super(propagatedHash, propagatedOn, reason);
            this.targetDS = targetDS;
            this.targetPartition = targetPartition;
            this.sourceDS = sourceDS;
            this.sourcePartition = sourcePartition;
        }
    }

    /**
     * Carries no source, since the hash comes from the target dataset's own settings.
     */
    public static class DatasetSettingsHashInfo extends PropagatedHashInfo {
        public String targetDS;
        public String targetPartition;

        public DatasetSettingsHashInfo(String targetDS, String targetPartition, String propagatedHash, long propagatedOn, String reason){
            super(propagatedHash, propagatedOn, reason);
            this.targetDS = targetDS;
            this.targetPartition = targetPartition;
        }
    }

    public static class RecipeCodeHashInfo extends PropagatedHashInfo{
        public String targetDS;
        public String targetPartition;
        public String recipeFullName;

        /**
         * The parameter named hash fills propagatedHash in the base class.
         */
        public RecipeCodeHashInfo(String targetDS, String targetPartition, String recipeFullName, String hash, long propagatedOn, String reason){
            super(hash, propagatedOn, reason);
            this.recipeFullName = recipeFullName;
            this.targetDS = targetDS;
            this.targetPartition = targetPartition;
        }
    }

    public static class GeneratorHashInfo extends PropagatedHashInfo{
        public String targetDS;
        public String targetPartition;
        public String taskId;

        /**
         * Same pattern as the recipe variant, with taskId in place of the recipe name.
         */
        public GeneratorHashInfo(String targetDS, String targetPartition, String taskId, String hash, long propagatedOn, String reason){
            super(hash, propagatedOn, reason);
            this.taskId = taskId;
            this.targetDS = targetDS;
            this.targetPartition = targetPartition;
        }
    }
}
