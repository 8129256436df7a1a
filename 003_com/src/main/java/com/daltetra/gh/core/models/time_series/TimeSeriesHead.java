package com.daltetra.gh.core.models.time_series;

import com.daltetra.gh.core.models.relationships.RelationshipEntity;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * The head of a time series: its id and the identifier of the user who created it. Its datapoints
 * are stored apart.
 */
@UIModel
public class TimeSeriesHead implements RelationshipEntity {
    public String id;
    public @Nullable String owner;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public @Nullable String getOwner() {
        return owner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeSeriesHead that = (TimeSeriesHead) o;
        return Objects.equals(id, that.id) && Objects.equals(owner, that.owner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, owner);
    }
}
