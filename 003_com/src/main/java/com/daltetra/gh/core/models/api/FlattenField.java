/*
 * Pairs one field id of a UI artifact with that field's definition from its blueprint version and
 * its stored value from the artifact.
 */
package com.daltetra.gh.core.models.api;

import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.ui.UIArtifact;

public class FlattenField {
    public String id;
    public FieldDefinition fieldDefinition;
    public Object fieldValue;

    /**
     * The artifact, its blueprint version and both field collections must be non-null, or a
     * NullPointerException is thrown.
     */
    public static FlattenField build(UIArtifact uiArtifact, String fieldId) {
        FlattenField flattenField = new FlattenField();
        flattenField.id = fieldId;
        flattenField.fieldDefinition = uiArtifact.blueprintVersion.fieldDefinitions.get(fieldId);
        flattenField.fieldValue = uiArtifact.artifact.fields.get(fieldId);
        return flattenField;
    }
}
