package com.daltetra.dip.partitioning;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * One partition of a partitioned object: a value for each dimension of its scheme. A null or
 * unpartitioned scheme gives the "NP" partition, and newALL gives the "ALL" partition that stands
 * for every partition of the scheme.
 */
public class Partition implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String NP_ID = "NP";
    public static final String ALL_ID = "ALL";

    protected PartitioningScheme scheme;
    protected Map<String, DimensionValue> dimensionValues = new LinkedHashMap<>();
    protected boolean all;

    public Partition(PartitioningScheme scheme) {
        this.scheme = scheme;
    }

    public static Partition newNP() {
        return new Partition(null);
    }

    public static Partition newALL(PartitioningScheme scheme) {
        Partition p = new Partition(scheme);
        p.all = true;
        return p;
    }

    /**
     * A partition of the scheme with an arbitrary value on each dimension, for validating
     * computations without real data. An unpartitioned scheme gives NP.
     */
    public static Partition randomSamplePartition(PartitioningScheme scheme) {
        Partition p = new Partition(scheme);
        if (scheme != null && scheme.isPartitioned()) {
            for (String dname : scheme.getDimensionNames()) {
                p.setDimensionValue(dname, randomSamplePartition(scheme.getDimension(dname)));
            }
        }
        return p;
    }

    /**
     * A time dimension gets the current period (UTC), an exact value dimension a random value.
     */
    public static DimensionValue randomSamplePartition(Dimension dimension) {
        if (dimension instanceof TimeDimension) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            return new TimeDimensionValue((TimeDimension) dimension).withCal(cal);
        } else {
            return new ExactValueDimensionValue("sample_" + Integer.toHexString(RANDOM.nextInt(Integer.MAX_VALUE)));
        }
    }

    public PartitioningScheme getScheme() {
        return scheme;
    }

    public Map<String, DimensionValue> getDimensionValues() {
        return dimensionValues;
    }

    public void setDimensionValue(String dimensionName, DimensionValue value) {
        dimensionValues.put(dimensionName, value);
    }

    public boolean isNP() {
        return !all && (scheme == null || !scheme.isPartitioned());
    }

    public boolean isAll() {
        return all;
    }

    /** True when every dimension of the scheme has a value (always for NP, never for ALL). */
    public boolean isComplete() {
        if (all) {
            return false;
        }
        if (scheme == null || !scheme.isPartitioned()) {
            return true;
        }
        for (String dname : scheme.getDimensionNames()) {
            if (dimensionValues.get(dname) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * "NP" or "ALL" for the special partitions, else the ids of the dimension values in the order
     * of the scheme's dimensions, joined with "|" (the form PartitionFactory.fromIdentifier reads).
     */
    public String id() {
        if (all) {
            return ALL_ID;
        }
        if (scheme == null || !scheme.isPartitioned()) {
            return NP_ID;
        }
        List<String> ids = new ArrayList<>();
        for (String dname : scheme.getDimensionNames()) {
            DimensionValue v = dimensionValues.get(dname);
            if (v != null) {
                ids.add(v.id());
            }
        }
        return StringUtils.join(ids, "|");
    }

    public Partition copy() {
        Partition copy = new Partition(scheme);
        copy.all = all;
        for (Map.Entry<String, DimensionValue> dv : dimensionValues.entrySet()) {
            copy.dimensionValues.put(dv.getKey(), dv.getValue().copy());
        }
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Partition)) {
            return false;
        }
        return id().equals(((Partition) other).id());
    }

    @Override
    public int hashCode() {
        return id().hashCode();
    }

    @Override
    public String toString() {
        return id();
    }

    private static final Random RANDOM = new Random();
}
