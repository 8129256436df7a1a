/*
 * Defines a category field stored on the artifact, with its allowed categories kept in an ordered
 * list. Visitors receive it together with its field id, and equality extends the superclass's with
 * the category list.
 */
package com.daltetra.gh.core.models.fields.definitions.types.category;

import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.visitors.IFieldDefinitionVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

//@formatter:off
public class StoredCategoryFieldDefinition extends CategoryFieldDefinition {
//@formatter:on

    public List<String> categories = new ArrayList<>();

    public StoredCategoryFieldDefinition() {
        super(SourceType.STORE);
    }

    @Override
    public void accept(IFieldDefinitionVisitor fieldDefinitionVisitor, String fieldId) {
        fieldDefinitionVisitor.visit(this, fieldId);
    }

    @Override
    public boolean equals(Object o) {
        // The cast below needs super.equals to return false for null and for objects of other
        // classes.
        if (!super.equals(o)) {
            return false;
        }
        StoredCategoryFieldDefinition that = (StoredCategoryFieldDefinition) o;
        // Lists compare element by element in order, so the same categories in a different order
        // make unequal definitions.
        return Objects.equals(categories, that.categories);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), categories);
    }
}
