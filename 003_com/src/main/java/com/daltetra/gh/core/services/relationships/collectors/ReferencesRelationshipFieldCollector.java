/*
 * A visitor over one field value. Each visit appends to the public relationships list, which keeps
 * growing across calls, so one collector can gather several values of the same artifact and field.
 * Both visit methods hand their value to add, which alone builds the relationship and drops blank
 * values.
 */
package com.daltetra.gh.core.services.relationships.collectors;

import com.daltetra.gh.core.models.relationships.FieldRelationshipData;
import com.daltetra.gh.core.models.relationships.FieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.ListFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.PlainFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.visitors.IFieldValueVisitor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns the value of a reference field into reference relationships for the given artifact and field:
 * one for a single value, one per item of a list value, with its position. Blank values are
 * skipped; list positions stay those of the original list.
 */
public class ReferencesRelationshipFieldCollector implements IFieldValueVisitor {

    /**
     * Id of the artifact every relationship starts from.
     */
    private final String from;
    private final String fieldId;

    /**
     * Filled by the visits and read by the caller afterwards; it is never cleared here.
     */
    public List<ReferenceRelationship> relationships = new ArrayList<>();

    public ReferencesRelationshipFieldCollector(String from, String fieldId) {
        this.from = from;
        this.fieldId = fieldId;
    }

    @Override
    public void visit(String stringFieldValue) {
        add(stringFieldValue, new PlainFieldRelationshipDataDetails());
    }

    @Override
    public void visit(List<Object> listFieldValue) {
        for (int i = 0; i < listFieldValue.size(); i++) {
            // Non-string items are skipped but still count toward the index. For ["a", 5, "b"],
            // the index of "b" is 2.
            if (listFieldValue.get(i) instanceof String stringItem) {
                ListFieldRelationshipDataDetails details = new ListFieldRelationshipDataDetails();
                details.index = i;
                add(stringItem, details);
            }
        }
    }

    private void add(String value, FieldRelationshipDataDetails details) {
        // Null, empty and whitespace-only ids make no relationship, and the list index they held
        // is simply not used.
        if (StringUtils.isBlank(value)) {
            return;
        }
        FieldRelationshipData fieldRelationshipData = new FieldRelationshipData();
        fieldRelationshipData.fieldId = this.fieldId;
        fieldRelationshipData.details = details;
        ReferenceRelationship relationship = new ReferenceRelationship();
        relationship.artifactIdFrom = this.from;
        relationship.artifactIdTo = value;
        relationship.relationshipData = fieldRelationshipData;
        this.relationships.add(relationship);
    }
}
