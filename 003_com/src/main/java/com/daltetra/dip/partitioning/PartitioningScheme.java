/*
 * Holds the ordered dimensions of a partitioning, the file path pattern and two file handling
 * flags. A scheme is built either by chaining addDimension and withFilePathPattern or by the JSON
 * adapter. getDimensionNames gives the dimension order, and Partition uses it to order the values
 * in its id. equals compares dimensions, pattern and both flags, whereas isEqual compares
 * dimensions alone. The adapter writes every dimension and flag and reads missing fields as empty
 * or false, so a scheme with no dimensions comes back unpartitioned.
 */
package com.daltetra.dip.partitioning;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * How an object is partitioned: an ordered list of dimensions (none means not partitioned) and,
 * for file-based objects, the pattern of the partition paths, where "%Y", "%M", "%D", "%H" and
 * "%{dimension}" stand for the dimension values.
 */
public class PartitioningScheme {

    /**
     * The order matters, since it orders partition ids and equality checks; an empty list means
     * not partitioned.
     */
    private List<Dimension> dimensions = new ArrayList<>();
    private String filePathPattern;
    private boolean ignoreNonMatchingFile;
    public boolean considerMissingRequestedPartitionsAsEmpty;

    public PartitioningScheme() {
    }

    /** A scheme with one time dimension named after the period, with paths "/%Y/%M/..". */
    public static PartitioningScheme createTimePartitioningScheme(TimeDimension.Period period) {
        // The dimension is named after the lower-case period name, so DAY gives a dimension named
        // "day".
        return createTimePartitioningScheme(period.name().toLowerCase(), period);
    }

    public static PartitioningScheme createTimePartitioningScheme(String dimensionName, TimeDimension.Period period) {
        StringBuilder pattern = new StringBuilder();
        // Walks the periods in declaration order and appends the pattern of each one, up to and
        // including the given period; the first later period stops the loop.
        for (TimeDimension.Period p : TimeDimension.Period.values()) {
            if (p.compareTo(period) > 0) {
                break;
            }
            pattern.append('/').append(p.pattern());
        }
        // The trailing "/.*" lets any file below the last period level match.
        pattern.append("/.*");
        return new PartitioningScheme()
                .withFilePathPattern(pattern.toString())
                .addDimension(new TimeDimension(dimensionName, period));
    }

    /**
     * There is no check for a duplicate name; getDimension would then find only the first
     * dimension with that name.
     */
    public PartitioningScheme addDimension(Dimension dimension) {
        dimensions.add(dimension);
        return this;
    }

    public PartitioningScheme withFilePathPattern(String filePathPattern) {
        this.filePathPattern = filePathPattern;
        return this;
    }

    public boolean isPartitioned() {
        return !dimensions.isEmpty();
    }

    /**
     * Builds a fresh list on each call, so changing it does not change the scheme.
     */
    public List<String> getDimensionNames() {
        List<String> ret = new ArrayList<>();
        for (Dimension d : dimensions) {
            ret.add(d.getName());
        }
        return ret;
    }

    /**
     * Keeps the dimension order while dropping repeated names.
     */
    public Set<String> getDimensionNamesSet() {
        return new LinkedHashSet<>(getDimensionNames());
    }

    public List<DimensionType> getDimensionTypes() {
        List<DimensionType> ret = new ArrayList<>();
        for (Dimension d : dimensions) {
            ret.add(DimensionType.of(d));
        }
        return ret;
    }

    /** Null when the scheme has no dimension of that name. */
    public Dimension getDimension(String name) {
        for (Dimension d : dimensions) {
            if (d.getName().equals(name)) {
                return d;
            }
        }
        return null;
    }

    public boolean isSingleDimension() {
        return dimensions.size() == 1;
    }

    /**
     * Throws for zero dimensions as well as for several.
     */
    public Dimension getSingleDimension() {
        if (!isSingleDimension()) {
            throw new IllegalStateException("Partitioning has " + dimensions.size() + " dimensions, expected exactly one");
        }
        return dimensions.get(0);
    }

    /** The only dimension if there is exactly one and it is a time dimension, else null. */
    public TimeDimension getSingleTimeDimension() {
        // Also returns null when the single dimension is not a time dimension.
        if (isSingleDimension() && dimensions.get(0) instanceof TimeDimension) {
            return (TimeDimension) dimensions.get(0);
        }
        return null;
    }

    public String getFilePathPattern() {
        return filePathPattern;
    }

    public void setFilePathPattern(String filePathPattern) {
        this.filePathPattern = filePathPattern;
    }

    public boolean getIgnoreNonMatchingFile() {
        return ignoreNonMatchingFile;
    }

    public void setIgnoreNonMatchingFile(boolean ignoreNonMatchingFile) {
        this.ignoreNonMatchingFile = ignoreNonMatchingFile;
    }

    public void setConsiderMissingRequestedPartitionsAsEmpty(boolean considerMissingRequestedPartitionsAsEmpty) {
        this.considerMissingRequestedPartitionsAsEmpty = considerMissingRequestedPartitionsAsEmpty;
    }

    /** For display: "Not partitioned", or each dimension with its kind. */
    public String describe() {
        if (!isPartitioned()) {
            return "Not partitioned";
        }
        List<String> parts = new ArrayList<>();
        for (Dimension d : dimensions) {
            // A time dimension shows its period in lower case, as "name (day)"; any other
            // dimension shows "(discrete)".
            if (d instanceof TimeDimension) {
                parts.add(d.getName() + " (" + ((TimeDimension) d).mappedPeriod.name().toLowerCase() + ")");
            } else {
                parts.add(d.getName() + " (discrete)");
            }
        }
        return "Partitioned by " + String.join(", ", parts);
    }

    /** Same dimensions in the same order; the file path settings are not compared. */
    public boolean isEqual(PartitioningScheme other) {
        // Unlike equals, this treats schemes with different path patterns or flags as equal.
        return other != null && dimensions.equals(other.dimensions);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PartitioningScheme)) {
            return false;
        }
        PartitioningScheme o = (PartitioningScheme) other;
        return dimensions.equals(o.dimensions) && Objects.equals(filePathPattern, o.filePathPattern)
                && ignoreNonMatchingFile == o.ignoreNonMatchingFile
                && considerMissingRequestedPartitionsAsEmpty == o.considerMissingRequestedPartitionsAsEmpty;
    }

    @Override
    public int hashCode() {
        // Leaves out the two flags; this still agrees with equals, because schemes that equals
        // accepts share dimensions and pattern.
        return Objects.hash(dimensions, filePathPattern);
    }

    /**
     * Dimensions go through the Dimension adapter; a missing "dimensions" field gives an
     * unpartitioned scheme.
     */
    public static void registerJsonAdapter() {
        JSON.registerAdapter(PartitioningScheme.class, new JSON.Adapter<PartitioningScheme>() {
            @Override
            public PartitioningScheme deserialize(JsonElement elt, Type type, JsonDeserializationContext ctx) {
                JsonObject json = elt.getAsJsonObject();
                PartitioningScheme ret = new PartitioningScheme();
                // A "dimensions" field that is not an array is ignored, which leaves the scheme
                // unpartitioned.
                if (json.has("dimensions") && json.get("dimensions").isJsonArray()) {
                    for (JsonElement d : json.getAsJsonArray("dimensions")) {
                        // Each element is deserialized through the context as a Dimension, so the
                        // adapter registered for Dimension handles it.
                        ret.dimensions.add(ctx.deserialize(d, Dimension.class));
                    }
                }
                if (json.has("filePathPattern") && !json.get("filePathPattern").isJsonNull()) {
                    ret.filePathPattern = json.get("filePathPattern").getAsString();
                }
                // A missing flag reads as false.
                ret.ignoreNonMatchingFile = json.has("ignoreNonMatchingFile") && json.get("ignoreNonMatchingFile").getAsBoolean();
                ret.considerMissingRequestedPartitionsAsEmpty = json.has("considerMissingRequestedPartitionsAsEmpty")
                        && json.get("considerMissingRequestedPartitionsAsEmpty").getAsBoolean();
                return ret;
            }

            @Override
            public JsonElement serialize(PartitioningScheme scheme, Type type, JsonSerializationContext ctx) {
                JsonObject json = new JsonObject();
                JsonArray dims = new JsonArray();
                for (Dimension d : scheme.dimensions) {
                    // Passing Dimension.class as the type makes the Dimension adapter serialize
                    // each element, rather than a handler for its runtime class.
                    dims.add(ctx.serialize(d, Dimension.class));
                }
                // The array is written even when empty, while a null pattern is left out, so
                // deserialize restores both as they were.
                json.add("dimensions", dims);
                if (scheme.filePathPattern != null) {
                    json.addProperty("filePathPattern", scheme.filePathPattern);
                }
                // Both flags are always written, even when false.
                json.addProperty("ignoreNonMatchingFile", scheme.ignoreNonMatchingFile);
                json.addProperty("considerMissingRequestedPartitionsAsEmpty", scheme.considerMissingRequestedPartitionsAsEmpty);
                return json;
            }
        });
    }
}
