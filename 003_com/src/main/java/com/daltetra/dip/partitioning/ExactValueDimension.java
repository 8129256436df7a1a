package com.daltetra.dip.partitioning;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A dimension whose values are free strings, each value being its own id.
 */
public class ExactValueDimension extends Dimension {

    /** Integer range partitioning info of a remote table, when the dimension maps one. */
    public record DimensionIntegerRangeInfo(long start, long end, long interval) {
    }

    public transient DimensionIntegerRangeInfo integerRangeInfo;

    public ExactValueDimension(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "value";
    }

    @Override
    public DimensionValue getValueFromId(String id) {
        return new ExactValueDimensionValue(id);
    }

    /** An exact value pattern is the value itself. */
    @Override
    public List<DimensionValue> getValuesFromPattern(String pattern) {
        List<DimensionValue> ret = new ArrayList<>();
        ret.add(new ExactValueDimensionValue(pattern));
        return ret;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ExactValueDimension && ((ExactValueDimension) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "<ExactValueDimension " + name + ">";
    }

    public static JsonObject serialize(ExactValueDimension dimension) {
        JsonObject json = new JsonObject();
        json.addProperty("name", dimension.getName());
        return json;
    }

    public static ExactValueDimension deserialize(JsonObject json) {
        return new ExactValueDimension(json.get("name").getAsString());
    }
}
