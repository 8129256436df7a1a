/*
 * Routes each observation to one of several sub-pipelines, chosen by the observation's values for
 * a fixed list of dimensions. getPartition joins those values with '|' into a key, and getPipeline
 * looks that key up in the partitions map. The nested subclasses forward predict, prediction
 * results, probability remapping and percentile calls to the chosen sub-pipeline. Calls that take
 * a Result route by the partition name stored in that result instead of rebuilding the key. The
 * single-model and preprocessing accessors throw, because every partition carries its own.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.models.ProbabilisticClassifier;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.util.RawObservation;

import java.util.Map;

public abstract class PartitionedPipeline<P, M> extends AbstractPipeline<M> {
    /**
     * Observation field names whose values, in this array order, are joined into the partition
     * key, so reordering them changes every key.
     */
    protected final String[] partitioning;
    /**
     * Sub-pipelines keyed by exact string match, so keys must be built exactly as getPartition
     * builds them.
     */
    protected final Map<String, P> partitions;

    @Override
    public M getModel() {
        throw new UnsupportedOperationException("Trying to fetch unpartitioned model of partitioned pipeline");
    }

    @Override
    public PreprocessingPipeline getPreprocessing() {
        throw new UnsupportedOperationException("Trying to fetch unpartitioned perprocessing of partitioned pipeline");
    }

    public String[] getPartitioning() {
        return partitioning;
    }

    /**
     * The base class receives null model and preprocessing, which is why getModel and
     * getPreprocessing are overridden to throw instead of returning those nulls.
     */
    protected PartitionedPipeline(final String[] partitioning, final Map<String, P> partitions) {
        super(null, null);
        this.partitioning = partitioning;
        this.partitions = partitions;
        // The checks run after the fields are assigned, so a null array or map surfaces here as a
        // NullPointerException rather than an IllegalArgumentException.
        if (partitioning.length == 0) {
            throw new IllegalArgumentException("Empty partitioning");
        }
        if (partitions.isEmpty()) {
            throw new IllegalArgumentException("Partitioned pipeline with no partitions");
        }
    }

    /**
     * Fails with a message naming the key when it is absent; no exception is thrown for an unknown
     * partition.
     */
    public Try<P> getPipeline(final String partition) {
        if (!partitions.containsKey(partition)) {
            return Try.failure("Couldn't find model partition: " + partition);
        }
        return Try.success(partitions.get(partition));
    }

    public Try<P> getPipeline(final RawObservation o) {
        // A failure of type Try<String> can't be returned as Try<P>, so its message is rewrapped
        // as a new failure of the pipeline type.
        final Try<String> partition = getPartition(o);
        if (partition.isError()) {
            return Try.failure(partition.getMessage());
        }
        return getPipeline(partition.get());
    }

    public Try<String> getPartition(final RawObservation o) {
        if (partitioning == null) {
            return Try.success(null);
        }
        // Example: partitioning {"country","segment"} with country FR and segment B gives "FR|B";
        // a single dimension gives just its value, with no separator.
        final StringBuilder sb = new StringBuilder();
        boolean separate = false;
        for (final String dimension : partitioning) {
            // One absent dimension fails the whole lookup, and any values already appended are
            // discarded.
            if (!o.contains(dimension)) {
                return Try.failure("Can't get model partition without missing dimension: " + dimension);
            }
            // The flag skips the '|' before the first value, so separators fall only between
            // values.
            if (separate) {
                sb.append('|');
            } else {
                separate = true;
            }
            sb.append(o.getAsString(dimension));
        }
        return Try.success(sb.toString());
    }

    abstract static class Classification<P extends ClassificationPipeline, M extends Classifier> extends
            PartitionedPipeline<P, M> implements ClassificationPipeline {
        protected Classification(final String[] partitioning, final Map<String, P> partitions) {
            super(partitioning, partitions);
        }

        @Override
        public String[] getClasses() {
            // Reads the classes of whichever partition the map iterator returns first; the
            // constructor's non-empty check keeps next() from throwing.
            return partitions.values().iterator().next().getClasses();
        }

        @Override
        public Try<Result> getPredictionResults(final RawObservation o) {
            final Try<P> p = getPipeline(o);
            if (p.isError()) {
                return Try.<Result> failure(p.getMessage());
            }
            return p.get().getPredictionResults(o);
        }

        /**
         * Unlike the Try-returning lookups, this throws IllegalArgumentException when the result
         * has no partition or names an unknown one.
         */
        protected P getPipeline(final Result result) {
            if (result.getPartition() == null) {
                throw new IllegalArgumentException("No partition specified");
            }
            final Try<P> p = getPipeline(result.getPartition());
            if (p.isError()) {
                throw new IllegalArgumentException(p.getMessage());
            }
            return p.get();
        }

        @Override
        public Map<String, Double> remapProbabilities(final Result result) {
            return getPipeline(result).remapProbabilities(result);
        }
    }

    public static class NonProbabilisticClassification extends
            Classification<NonProbabilisticClassificationPipeline, Classifier> implements
            NonProbabilisticClassificationPipeline {
        public NonProbabilisticClassification(final String[] partitioning,
                final Map<String, NonProbabilisticClassificationPipeline> partitions) {
            super(partitioning, partitions);
        }

        @Override
        public Try<String> predict(final RawObservation o) {
            final Try<NonProbabilisticClassificationPipeline> p = getPipeline(o);
            if (p.isError()) {
                return Try.failure(p.getMessage());
            }
            return p.get().predict(o);
        }

        /**
         * Overrides the forwarding inherited from Classification so probabilistic requests fail at
         * once on this non-probabilistic pipeline.
         */
        @Override
        public Try<Result> getPredictionResults(final RawObservation o) {
            throw new UnsupportedOperationException("Probabilistic request on non-probabilistic pipeline");
        }

        @Override
        public Map<String, Double> remapProbabilities(final Result result) {
            throw new UnsupportedOperationException("Probabilistic request on non-probabilistic pipeline");
        }
    }

    public static class MulticlassProbabilistic extends
            Classification<MulticlassProbabilisticPipeline, ProbabilisticClassifier> implements
            MulticlassProbabilisticPipeline {
        public MulticlassProbabilistic(final String[] partitioning,
                final Map<String, MulticlassProbabilisticPipeline> partitions) {
            super(partitioning, partitions);
        }
    }

    public static class BinaryProbabilistic extends Classification<BinaryProbabilisticPipeline, ProbabilisticClassifier> implements
            BinaryProbabilisticPipeline {
        public BinaryProbabilistic(final String[] partitioning,
                final Map<String, BinaryProbabilisticPipeline> partitions) {
            super(partitioning, partitions);
        }

        /**
         * There is no single threshold across partitions, since each sub-pipeline holds its own.
         */
        @Override
        public double getThreshold() {
            throw new UnsupportedOperationException("Unpartitioned operation on partitioned pipeline");
        }

        @Override
        public Try<Short> getProbaPercentile(Result result) {
            // Delegates to the sub-pipeline named in the result, so a result without a partition
            // throws here.
            return getPipeline(result).getProbaPercentile(result);
        }
    }

    public static class Regression extends PartitionedPipeline<RegressionPipeline, Regressor> implements
            RegressionPipeline {
        public Regression(final String[] partitioning, final Map<String, RegressionPipeline> partitions) {
            super(partitioning, partitions);
        }

        /**
         * Builds the key, looks it up and forwards, passing any lookup failure through as this
         * call's failure.
         */
        @Override
        public Try<Double> predict(final RawObservation o) {
            final Try<RegressionPipeline> p = getPipeline(o);
            if (p.isError()) {
                return Try.failure(p.getMessage());
            }
            return p.get().predict(o);
        }
    }
}
