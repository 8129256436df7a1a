/*
 * Abstract base for reference field components, adding a list of blueprint-id and view-id pairs
 * and a displayAddNewButton flag on top of FieldViewComponent.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.reference;

import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.models.commons.BlueprintIdViewIdPair;

import java.util.ArrayList;
import java.util.List;

public abstract class ReferenceFieldViewComponent extends FieldViewComponent {
    /**
     * Starts as an empty list, so callers can add pairs without a null check.
     */
    public List<BlueprintIdViewIdPair> blueprintIdViewIdPairs = new ArrayList<>();
    public boolean displayAddNewButton;
}
