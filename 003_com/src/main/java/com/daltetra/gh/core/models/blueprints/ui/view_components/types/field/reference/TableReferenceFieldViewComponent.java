/*
 * A reference field component tagged "table-reference-field", adding nothing to
 * ReferenceFieldViewComponent.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.reference;

public class TableReferenceFieldViewComponent extends ReferenceFieldViewComponent {
    public static final String TYPE = "table-reference-field";
}
