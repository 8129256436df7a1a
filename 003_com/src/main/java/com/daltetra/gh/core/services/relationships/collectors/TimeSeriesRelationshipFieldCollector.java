/*
 * Collects time series relationships from the string field values it visits. Each visit links
 * artifact `from` to the time series id given by the value, tagged with the fixed field id.
 * Callers read the results from the public relationships list after visiting.
 */
package com.daltetra.gh.core.services.relationships.collectors;

import com.daltetra.gh.core.models.relationships.FieldRelationshipData;
import com.daltetra.gh.core.models.relationships.PlainFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;
import com.daltetra.gh.core.visitors.IFieldValueVisitor;

import java.util.ArrayList;
import java.util.List;

public class TimeSeriesRelationshipFieldCollector implements IFieldValueVisitor {

    private final String from;
    private final String fieldId;

    /**
     * Gains one entry per visit, is never cleared and keeps duplicates.
     */
    public List<TimeSeriesRelationship> relationships = new ArrayList<>();

    public TimeSeriesRelationshipFieldCollector(String from, String fieldId) {
        this.from = from;
        this.fieldId = fieldId;
    }

    /**
     * Example: a collector built with ("A1","f") that visits "ts-9" adds a relationship A1 → ts-9
     * with fieldId "f". Each call builds new objects.
     */
    @Override
    public void visit(String stringFieldValue) {
        FieldRelationshipData fieldRelationshipData = new FieldRelationshipData();
        fieldRelationshipData.fieldId = this.fieldId;
        fieldRelationshipData.details = new PlainFieldRelationshipDataDetails(); // no data for time series
        TimeSeriesRelationship timeSeriesRelationship = new TimeSeriesRelationship();
        timeSeriesRelationship.artifactId = this.from;
        timeSeriesRelationship.timeSeriesId = stringFieldValue;
        timeSeriesRelationship.relationshipData = fieldRelationshipData;
        this.relationships.add(timeSeriesRelationship);
    }
}
