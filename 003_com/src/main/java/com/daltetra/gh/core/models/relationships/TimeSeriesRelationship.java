/*
 * A relationship from an artifact to a time series: getArtifactId and getEntityId return
 * artifactId and timeSeriesId to Relationship. Equality and hash take both ids and
 * relationshipData, so one series linked from two fields of one artifact counts as two
 * relationships.
 */
package com.daltetra.gh.core.models.relationships;

import java.util.Objects;

/**
 * A link from an artifact to a time series.
 */
public class TimeSeriesRelationship extends Relationship {

    public String artifactId;
    public String timeSeriesId;

    @Override
    public String getArtifactId() {
        return artifactId;
    }

    @Override
    public String getEntityId() {
        return timeSeriesId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeSeriesRelationship that = (TimeSeriesRelationship) o;
        return Objects.equals(artifactId, that.artifactId) && Objects.equals(timeSeriesId, that.timeSeriesId)
                && Objects.equals(relationshipData, that.relationshipData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactId, timeSeriesId, relationshipData);
    }
}
