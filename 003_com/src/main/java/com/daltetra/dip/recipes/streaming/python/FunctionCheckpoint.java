/*
 * Marks a position in a function stream by a run number and an index within that run. It also
 * carries per-source offsets keyed by full id and an optional linked checkpoint held in min.
 * Equality, hashing and ordering look only at run and idx, so checkpoints that differ just in
 * offsets or min count as equal. The with methods change this instance and return it for chaining.
 */
package com.daltetra.dip.recipes.streaming.python;

import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.Objects;

public class FunctionCheckpoint implements Comparable<FunctionCheckpoint> {
    public long run;
    public long idx;
    public Map<String, JsonElement> offsets = Maps.newHashMap();
    public FunctionCheckpoint min;

    public FunctionCheckpoint(long run, long idx) {
        this.run = run;
        this.idx = idx;
    }

    /**
     * Copies run, idx and the offset entries into this object's own map. Min is not copied, and
     * the JsonElement values are shared rather than duplicated.
     */
    public FunctionCheckpoint(FunctionCheckpoint o) {
        this.run = o.run;
        this.idx = o.idx;
        this.offsets.putAll(o.offsets);
    }

    public FunctionCheckpoint withOffset(String fullId, long offset) {
        this.offsets.put(fullId, new JsonPrimitive(offset));
        return this;
    }

    public FunctionCheckpoint withOffset(String fullId, String offset) {
        this.offsets.put(fullId, new JsonPrimitive(offset));
        return this;
    }

    public FunctionCheckpoint withOffset(String fullId, JsonElement offset) {
        this.offsets.put(fullId, offset);
        return this;
    }

    public FunctionCheckpoint withMin(FunctionCheckpoint min) {
        this.min = min;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hash(run, idx);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        FunctionCheckpoint other = (FunctionCheckpoint) obj;
        return this.idx == other.idx && this.run == other.run;
    }

    @Override
    public int compareTo(FunctionCheckpoint o) {
        // A null argument sorts below every checkpoint instead of throwing.
        if (o == null)
            return 1;
        // Run decides first: run 2 vs run 1 is positive whatever the idx. On equal runs, idx 5 vs
        // idx 3 is positive.
        if (o.run != run)
            return Long.compare(run, o.run);
        return Long.compare(idx, o.idx);
    }
}
