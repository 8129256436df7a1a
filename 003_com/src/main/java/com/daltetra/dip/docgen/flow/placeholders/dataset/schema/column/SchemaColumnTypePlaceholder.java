/*
 * Renders a schema column's type as template text by wrapping the column's type string in a new
 * text output.
 */
package com.daltetra.dip.docgen.flow.placeholders.dataset.schema.column;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public class SchemaColumnTypePlaceholder implements FlowPlaceholder.TextPlaceholder<SchemaColumn> {

    @Override
    public Class<SchemaColumn> getInputType() {
        return SchemaColumn.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, SchemaColumn col) throws PlaceholderExpectedException {
        // Uses getTypeString() rather than a type object, so the template shows the column's type
        // in string form.
        return new PlaceholderOutput.Text(col.getTypeString());
    }
}
