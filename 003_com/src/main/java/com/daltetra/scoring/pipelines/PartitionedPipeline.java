/*
 * Sends each observation to one of several sub-pipelines. The key is a partition name built from
 * selected fields of the observation, with the values joined by '|'. Discrete fields are read as
 * strings. Time fields are reduced to a year, month, day or hour string through
 * DateUtils.getUTCCalendar. The outer pipeline has no model or preprocessing of its own. init
 * initialises every partition before itself, and lookups by partition name check initialisation
 * first. The nested subclasses apply this routing to regression and to each classification kind,
 * forwarding calls to the chosen partition.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.dss.shadelib.org.apache.commons.lang3.tuple.Pair;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.builders.DimensionType;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.models.ProbabilisticClassifier;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.util.DateUtils;
import com.daltetra.scoring.util.RawObservation;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * P is the type of each partition's pipeline. M, PT and Y are passed through to AbstractPipeline
 * and must match what every partition produces.
 */
public abstract class PartitionedPipeline<P extends Pipeline<PT, Y>, M, PT, Y extends Result<PT>> extends AbstractPipeline<M, PT, Y> {

    /**
     * These are dimension names in order, and that order fixes the order of values in a partition
     * name.
     */
    protected final String[] partitioning;
    protected final DimensionType[] partitioningTypes;

    /**
     * Keys must equal the strings built by getPartition. For example, dimensions country and year
     * give keys shaped like "value|YYYY".
     */
    protected final Map<String, P> partitions;

    protected PartitionedPipeline(String[] partitioning, DimensionType[] partitioningTypes, Map<String, P> partitions) {
        // Null is passed for every argument of AbstractPipeline, so getModel and getPreprocessing
        // throw instead of returning anything.
        super(null, null, null);

        this.partitioning = partitioning;
        this.partitions = partitions;

        // A null partitioning array fails here with a NullPointerException instead of this
        // message.
        if (partitioning.length == 0) {
            throw new IllegalArgumentException("Empty partitioning");
        }

        if (partitions.isEmpty()) {
            throw new IllegalArgumentException("Partitioned pipeline with no partitions");
        }

        // When no types are given, every dimension is treated as DISCRETE.
        if (null == partitioningTypes) {
            partitioningTypes = new DimensionType[this.partitioning.length];

            for (int i = 0; i < this.partitioning.length ; i++)
                partitioningTypes[i] = DimensionType.DISCRETE;
        }

        // This check runs after the defaulting above, so only an explicitly supplied array can
        // fail it.
        if (partitioningTypes.length != this.partitioning.length) {
            throw new IllegalArgumentException("Different length of partitioning dimensions and types");
        }

        this.partitioningTypes = partitioningTypes;
    }

    @Override
    public void init() {
        if (partitions != null) {
            // Every partition is initialised before super.init() runs for the outer pipeline.
            for (P p : partitions.values()) {
                p.init();
            }
        }
        super.init();
    }

    @Override
    public M getModel() {
        throw new UnsupportedOperationException("Trying to fetch unpartitioned model of partitioned pipeline");
    }

    @Override
    public PreprocessingPipeline getPreprocessing() {
        throw new UnsupportedOperationException("Trying to fetch unpartitioned perprocessing of partitioned pipeline");
    }

    /**
     * The partitions share their output columns: the types come from any of them, the values from
     * the partition of the observation.
     */
    @Override
    public List<Pair<String, Class<Object>>> getComputedColumnsTypes(List<String> columnsWhitelist) {
        // The first partition in the map's iteration order supplies the types.
        return partitions.values().iterator().next().getComputedColumnsTypes(columnsWhitelist);
    }

    @Override
    public List<Pair<String, Optional<Object>>> getComputedColumnsValues(RawObservation o, Y result, List<String> columnsWhitelist) {
        Try<P> p = getPipeline(o);
        // If the partition cannot be resolved, because a dimension is missing or the name is
        // unknown, the first partition still supplies the column values.
        P pipeline = p.isError() ? partitions.values().iterator().next() : p.get();
        return pipeline.getComputedColumnsValues(o, result, columnsWhitelist);
    }

    public String[] getPartitioning() {
        return partitioning;
    }

    public Try<P> getPipeline(String partition) {
        // An unknown name returns a failure rather than throwing. The initialisation check runs
        // first.
        checkInitialized();
        if (!partitions.containsKey(partition)) {
            return Try.failure("Couldn't find model partition: " + partition);
        }
        return Try.success(partitions.get(partition));
    }

    /**
     * A failure from getPartition is passed on with its own message, so a missing dimension is
     * reported as that rather than as an unknown partition.
     */
    public Try<P> getPipeline(RawObservation o) {
        Try<String> partition = getPartition(o);
        if (partition.isError()) {
            return Try.failure(partition.getMessage());
        } else {
            return getPipeline(partition.get());
        }
    }

    public Try<String> getPartition(RawObservation o) {
        if (partitioning == null) {
            return Try.success(null);
        }

        final StringBuilder sb = new StringBuilder();

        // The separator goes between values only. For example, two dimensions with values A and B
        // give "A|B" with no leading '|'.
        boolean separate = false;
        for (int curPartitioning = 0 ; curPartitioning < partitioning.length ; curPartitioning++) {
            final String dimension = partitioning[curPartitioning];
            final DimensionType dimensionType = partitioningTypes[curPartitioning];
            // One missing dimension fails the whole lookup, even if the other dimensions are
            // present.
            if (!o.contains(dimension)) {
                return Try.failure("Can't get model partition without missing dimension: " + dimension);
            }

            if (separate) {
                sb.append('|');
            } else {
                separate = true;
            }

            String dimensionValue;
            // Any type other than DISCRETE is handled as time based.
            if (DimensionType.DISCRETE == dimensionType) {
                logger.fine("Handling dimension " + dimension + " as discrete");
                dimensionValue = o.getAsString(dimension);
            } else {
                logger.fine("Handling dimension " + dimension + " as time based");
                dimensionValue = getTimeDimensionValue(o, dimension, dimensionType);
            }

            logger.fine("Appending value " + dimensionValue  + " to partition name for dimension " + dimension);
            sb.append(dimensionValue);
        }

        return Try.success(sb.toString());
    }

    private String getTimeDimensionValue(RawObservation o, String dimension, DimensionType dimensionType) {
        // A String is tried as epoch milliseconds and then as an ISO date. A Number is truncated
        // by longValue. Any other value, including null, throws UnsupportedOperationException, and
        // that exception leaves getPartition and predict uncaught rather than as a failed Try.
        final Object dimensionObjValue = o.get(dimension);
        logger.fine("Analyzing time dimension " + dimension + " with value " + dimensionObjValue);
        String dimensionValue  = null;
        if (dimensionObjValue instanceof String) {
            dimensionValue = getTimeDimensionValueFromString((String)dimensionObjValue, dimensionType);
        } else if (dimensionObjValue instanceof Number) {
            dimensionValue = getTimeDimensionValueFromTimeStamp(((Number) dimensionObjValue).longValue(), dimensionType);
        } else {
            throw new UnsupportedOperationException("Unknown dimension value type for " +  dimension + " / " + dimensionType + ": " + (dimensionObjValue == null ? "null" : dimensionObjValue.getClass().getName()));
        }

        return dimensionValue;
    }

    private String getTimeDimensionValueFromTimeStamp(long value, DimensionType dt) {
        String dimensionValue = "";
        // The value is read as milliseconds since the epoch.
        Date date = new Date(value);
        Calendar cal =DateUtils.getUTCCalendar();
        cal.setTime(date);
        // Each case falls through to the coarser one, and each adds its field in front. For
        // example, hour 7 gives "-07", day 5 makes it "-05-07", and Calendar.MONTH 2 plus 1 makes
        // it "-03-05-07". YEAR stops without adding anything.
        switch (dt) {
            case HOUR:
                dimensionValue = String.format("-%02d", cal.get(Calendar.HOUR_OF_DAY));
            case DAY:
                dimensionValue = String.format("-%02d", cal.get(Calendar.DAY_OF_MONTH)) + dimensionValue;
            case MONTH:
                dimensionValue = String.format("-%02d", cal.get(Calendar.MONTH)+1) + dimensionValue;
            case YEAR:
                break;
            default:
                // DISCRETE also lands here, but getPartition never sends DISCRETE dimensions to
                // this method.
                throw new UnsupportedOperationException("Unhandled dimension type " + dt.name());
        }

        // The year is always placed first. %02d pads only to two digits, so four-digit years are
        // left unchanged.
        dimensionValue = String.format("%02d", cal.get(Calendar.YEAR))  + dimensionValue;
        logger.fine("Generated dimension value " + dimensionValue + " from epoch " + value);
        return dimensionValue;
    }

    private String getTimeDimensionValueFromString(String value, DimensionType dt) {
        try {
            // The plain long parse is tried first, so a string made only of digits is always read
            // as milliseconds, never as a year.
            long epoch = Long.parseLong(value);
            logger.fine("Matched " + value + " as long / timestamp");
            return getTimeDimensionValueFromTimeStamp(epoch, dt);
        } catch (NumberFormatException nfe) {
            try {
                // This second attempt is reached only when the string is not a whole long.
                long epoch = DateUtils.parseISOUTCWithMicroseconds(value);
                logger.fine("Matched " + value + " as ISO UTC");
                return getTimeDimensionValueFromTimeStamp(epoch, dt);
            } catch (ParseException pe) {
                // Neither a timestamp nor a date, return as it is
                logger.fine("Not an epoch nor a date ; returning as is");
                // The raw string becomes this dimension's part of the partition name, so a
                // partition key must contain it exactly.
                return value;
            }
        }
    }

    /* ***********************************************************************************************************
     * Logging
     * **************************************************************************************************************
     **/

    public static final Logger logger = Logger.getLogger("dku.scoring");

    /* ***************************************************************************************************************
     * Subclasses
     * **************************************************************************************************************
     */

    public static class Regression extends PartitionedPipeline<RegressionPipeline, Regressor, Double, RegressionResult> implements RegressionPipeline {
        public Regression(String[] partitioning, DimensionType[] partitioningTypes, Map<String, RegressionPipeline> partitions) {
            super(partitioning, partitioningTypes, partitions);
        }

        @Override
        public Try<RegressionResult> predict(RawObservation o) {
            // The chosen partition's predict does all the work, including its own preprocessing
            // and overrides. A routing failure returns its message without calling any partition.
            Try<RegressionPipeline> p =  getPipeline(o);
            if (p.isError()) {
                return Try.failure(p.getMessage());
            } else {
                return p.get().predict(o);
            }
        }

        @Override
        public Try<RegressionResult> getPredictionResults(RawObservation o) {
            return predict(o);
        }
    }

    /**
     * This is the routing shared by all classification kinds. Predictions and result calls go to
     * the partition found from the observation, while probability requests go to the partition
     * named in an existing result.
     */
    abstract static class Classification<P extends ClassificationPipeline<Y>, M extends Classifier, Y extends Result<String>> extends PartitionedPipeline<P, M, String, Y> implements ClassificationPipeline<Y> {

        protected Classification(String[] partitioning, DimensionType[] partitioningTypes, Map<String, P> partitions) {
            super(partitioning, partitioningTypes, partitions);
        }

        @Override
        public String[] getClasses() {
            // The classes come from whichever partition the map iterates first.
            return partitions.values().iterator().next().getClasses();
        }

        @Override
        public Try<Y> getPredictionResults(RawObservation o) {
            Try<P> p = getPipeline(o);
            if (p.isError()) {
                return Try.failure(p.getMessage());
            } else {
                return p.get().getPredictionResults(o);
            }
        }

        /**
         * Unlike the observation lookup, this one uses the partition name stored in the result. It
         * throws IllegalArgumentException both when the name is null and when the name is unknown.
         */
        protected P getPipeline(ClassificationResult result) {
            if(result.getPartition() == null) {
                throw new IllegalArgumentException("No partition specified");
            }
            Try<P> p = getPipeline(result.getPartition());
            if (p.isError()) {
                throw new IllegalArgumentException(p.getMessage());
            } else {
                return p.get();
            }
        }

        @Override
        public Map<String, Double> remapProbabilities(ClassificationResult result) {
            // The remapping is done by the partition that produced the result.
            return getPipeline(result).remapProbabilities(result);
        }
    }

    public static class NonProbabilisticClassification
            extends Classification<NonProbabilisticClassificationPipeline, Classifier, NonProbabilisticClassificationResult>
            implements NonProbabilisticClassificationPipeline {
        public NonProbabilisticClassification(String[] partitioning, DimensionType[] partitioningTypes, Map<String, NonProbabilisticClassificationPipeline> partitions) {
            super(partitioning, partitioningTypes, partitions);
        }

        @Override
        public Try<NonProbabilisticClassificationResult> predict(RawObservation o) {
            Try<NonProbabilisticClassificationPipeline> p = getPipeline(o);
            if (p.isError()) {
                return Try.failure(p.getMessage());
            } else {
                return p.get().predict(o);
            }
        }

        @Override
        public Try<NonProbabilisticClassificationResult> getPredictionResults(RawObservation o) {
            return predict(o);
        }

        @Override
        public Map<String, Double> remapProbabilities(ClassificationResult result) {
            // This always throws, because these results carry no probabilities to remap.
            throw new UnsupportedOperationException("Probabilistic request on non-probabilistic pipeline");
        }
    }

    /**
     * This adds no members of its own. All routing comes from Classification.
     */
    public static class MulticlassProbabilistic
            extends Classification<MulticlassProbabilisticPipeline, ProbabilisticClassifier, ClassificationResult>
            implements MulticlassProbabilisticPipeline {
        public MulticlassProbabilistic(String[] partitioning, DimensionType[] partitioningTypes, Map<String, MulticlassProbabilisticPipeline> partitions) {
            super(partitioning, partitioningTypes, partitions);
        }
    }

    public static class BinaryProbabilistic
            extends Classification<BinaryProbabilisticPipeline, ProbabilisticClassifier, ClassificationResult>
            implements BinaryProbabilisticPipeline {
        public BinaryProbabilistic(String[] partitioning, DimensionType[] partitioningTypes, Map<String, BinaryProbabilisticPipeline> partitions) {
            super(partitioning, partitioningTypes, partitions);
        }

        @Override
        public double getThreshold() {
            // Each partition may have its own threshold, so there is no single value to return.
            throw new UnsupportedOperationException("Unpartitioned operation on partitioned pipeline");
        }

        @Override
        public Try<Short> getProbaPercentile(ClassificationResult result) {
            // The percentile is computed by the partition named in the result. A missing or
            // unknown partition throws IllegalArgumentException.
            return getPipeline(result).getProbaPercentile(result);
        }
    }
}
