package com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.reference;

import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.j2ts.annotations.UINotRequired;

import java.util.Objects;

/**
 * Shared settings for reference fields. Both options below take part in equals and hashCode, so
 * every concrete subclass inherits that comparison.
 */
public abstract class AbstractReferenceFieldViewComponent extends FieldViewComponent {

    public boolean displayFieldLabel = true;

    @UINotRequired
    public SelectOrCreate selectOrCreate = SelectOrCreate.SELECT_CREATE;

    public enum SelectOrCreate {
        /**
         * Allow users to select existing artifacts.
         * Allow creating new artifacts.
         */
        SELECT_CREATE,
        /**
         * Allow users to select existing artifacts.
         * Disallow creating new artifacts.
         */
        SELECT_ONLY,
        /**
         * Allow users to create new artifacts.
         * Disallow selecting existing artifacts.
         */
        CREATE_ONLY
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of getClass(), two different concrete subclasses with identical settings are
        // never equal.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AbstractReferenceFieldViewComponent that = (AbstractReferenceFieldViewComponent) o;
        // Objects.equals tolerates a null selectOrCreate, since the public field can be reassigned
        // to null.
        return Objects.equals(selectOrCreate, that.selectOrCreate) && displayFieldLabel == that.displayFieldLabel ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), selectOrCreate, displayFieldLabel);
    }
}
