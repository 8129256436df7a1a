package com.daltetra.scoring.util;

import com.daltetra.scoring.Observation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The values of one record to score, by feature name. Values are Strings as read, or Doubles once
 * coerced; preprocessing steps add derived features and may mark the record as in error.
 */
public class RawObservation implements Observation {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private String error;

    public RawObservation(Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            this.values.put(String.valueOf(e.getKey()), e.getValue());
        }
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void put(String name, Object value) {
        values.put(name, value);
    }

    public boolean contains(String name) {
        return values.containsKey(name);
    }

    public Set<String> keys() {
        return values.keySet();
    }

    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(values);
    }

    public RawObservation copy() {
        RawObservation ret = new RawObservation(values);
        ret.error = error;
        return ret;
    }

    /** The value as a String, null when absent or null. */
    public String getAsString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    /** The value as a number, null when absent, null or not a number. */
    public Double getAsDouble(String name) {
        Object v = values.get(name);
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof String) {
            try {
                return Double.parseDouble((String) v);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public double getAsDoubleOrNaN(String name) {
        Double d = getAsDouble(name);
        return d == null ? Double.NaN : d;
    }

    /** The observations of this library are RawObservations. */
    public static RawObservation cast(Observation o) {
        return (RawObservation) o;
    }

    /** Why the record can't be scored, null when it can. */
    public String getError() {
        return error;
    }

    /** Marks the record as one that can't be scored. */
    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
