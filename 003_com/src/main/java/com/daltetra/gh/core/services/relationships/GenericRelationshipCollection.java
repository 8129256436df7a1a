/*
 * Groups relationship-like items into three lists by relationship kind: references, uploaded files
 * and time series. The generic base holds the lists and lets callers fetch one by relationship
 * class. Each nested subclass decides which list an item joins: one handles plain relationships,
 * one old/new pairs and one relationship/field definition pairs. Items are only ever appended, so
 * each list keeps insertion order and may hold duplicates.
 */
package com.daltetra.gh.core.services.relationships;

import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.file.UploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.ReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.time_series.TimeSeriesFieldDefinition;
import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.models.relationships.Relationship;
import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;
import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * BT is the common element type, and REF, UF and TS are the element types of the three lists. The
 * list fields are final but public and mutable.
 */
public abstract class GenericRelationshipCollection<BT, REF extends BT, UF extends BT, TS extends BT> {

    public final List<REF> references = new ArrayList<>();
    public final List<UF> uploadedFiles = new ArrayList<>();
    public final List<TS> timeSeries = new ArrayList<>();

    /**
     * The lookup compares classes for exact equality, so a subclass of one of the three
     * relationship classes is rejected with an IllegalStateException, and so is null. The
     * unchecked cast relies on the caller asking for the element type that matches the chosen
     * list.
     */
    @SuppressWarnings("unchecked")
    public <T extends BT> List<T> getCollection(Class<? extends Relationship> type) {
        if (ReferenceRelationship.class.equals(type)) {
            return (List<T>) references;
        } else if (UploadedFileRelationship.class.equals(type)) {
            return (List<T>) uploadedFiles;
        } else if (TimeSeriesRelationship.class.equals(type)) {
            return (List<T>) timeSeries;
        } else {
            throw new IllegalStateException("Unknown relationship class: " + type);
        }
    }

    /**
     * Subclasses route one item into the matching list. addAll applies this to each item in the
     * collection's iteration order.
     */
    public abstract void add(BT bt);
    public void addAll(Collection<? extends BT> items) {
        items.forEach(this::add);
    }

    /**
     * Returns the three live lists in the fixed order references, uploaded files, time series.
     * List.of makes the outer list immutable, but the inner lists stay mutable.
     */
    public List<List<? extends BT>> getCollectionSeries() {
        return List.of(references, uploadedFiles, timeSeries);
    }

    public static class RelationshipCollection extends GenericRelationshipCollection<Relationship, ReferenceRelationship, UploadedFileRelationship, TimeSeriesRelationship> {
        /**
         * Dispatch uses instanceof, so subclasses are accepted here even though getCollection
         * needs the exact class. Any other kind throws an IllegalStateException, and a null item
         * throws a NullPointerException.
         */
        public void add(Relationship relationship) {
            if (relationship instanceof ReferenceRelationship) {
                references.add((ReferenceRelationship)relationship);
            } else if (relationship instanceof UploadedFileRelationship) {
                uploadedFiles.add((UploadedFileRelationship)relationship);
            } else if (relationship instanceof TimeSeriesRelationship) {
                timeSeries.add((TimeSeriesRelationship)relationship);
            } else {
                throw new IllegalStateException("Unknown relationship class: " + relationship.getClass());
            }
        }
    }

    public static class OldNewRelationshipsCollection extends GenericRelationshipCollection<Pair<? extends Relationship, ? extends Relationship>, Pair<ReferenceRelationship, ReferenceRelationship>, Pair<UploadedFileRelationship, UploadedFileRelationship>, Pair<TimeSeriesRelationship, TimeSeriesRelationship>> {
        /**
         * The left (old) relationship alone picks the list and must be non-null. The right side is
         * not inspected, so the cast assumes both sides are of the same kind.
         */
        public void add(Pair<? extends Relationship, ? extends Relationship> oldNewRelationship) {
            Relationship relationship = oldNewRelationship.getLeft();
            if (relationship instanceof ReferenceRelationship) {
                references.add(((Pair<ReferenceRelationship, ReferenceRelationship>) oldNewRelationship));
            } else if (relationship instanceof UploadedFileRelationship) {
                uploadedFiles.add(((Pair<UploadedFileRelationship, UploadedFileRelationship>) oldNewRelationship));
            } else if (relationship instanceof TimeSeriesRelationship) {
                timeSeries.add(((Pair<TimeSeriesRelationship, TimeSeriesRelationship>) oldNewRelationship));
            } else {
                throw new IllegalStateException("Unknown relationship class: " + relationship.getClass());
            }
        }
    }

    public static class RelationshipsWithDefinitionCollection extends GenericRelationshipCollection<Pair<? extends Relationship, ? extends FieldDefinition>, Pair<ReferenceRelationship, ReferenceFieldDefinition>, Pair<UploadedFileRelationship, UploadedFileFieldDefinition>, Pair<TimeSeriesRelationship, TimeSeriesFieldDefinition>> {
        /**
         * The relationship on the left picks the list. The field definition on the right is not
         * checked against it before the cast.
         */
        public void add(Pair<? extends Relationship, ? extends FieldDefinition> relationshipWithFieldDefinition) {
            Relationship relationship = relationshipWithFieldDefinition.getLeft();
            if (relationship instanceof ReferenceRelationship) {
                references.add(((Pair<ReferenceRelationship, ReferenceFieldDefinition>)relationshipWithFieldDefinition));
            } else if (relationship instanceof UploadedFileRelationship) {
                uploadedFiles.add(((Pair<UploadedFileRelationship, UploadedFileFieldDefinition>)relationshipWithFieldDefinition));
            } else if (relationship instanceof TimeSeriesRelationship) {
                timeSeries.add(((Pair<TimeSeriesRelationship, TimeSeriesFieldDefinition>)relationshipWithFieldDefinition));
            } else {
                throw new IllegalStateException("Unknown relationship class: " + relationship.getClass());
            }
        }

        /**
         * Drops the field definitions and re-adds each relationship to a fresh collection,
         * visiting references, then uploaded files, then time series. Each relationship therefore
         * lands in the list of its kind again.
         */
        public RelationshipCollection mapToRelationshipCollection() {
            RelationshipCollection c = new RelationshipCollection();
            getCollectionSeries().stream().flatMap(List::stream).forEach(p -> c.add(p.getLeft()));
            return c;
        }
    }
}
