/*
 * Renders a schema column's name as template text by wrapping getName() in a new text output.
 */
package com.daltetra.dip.docgen.flow.placeholders.dataset.schema.column;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public class SchemaColumnNamePlaceholder implements FlowPlaceholder.TextPlaceholder<SchemaColumn> {

    @Override
    public Class<SchemaColumn> getInputType() {
        return SchemaColumn.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, SchemaColumn col) throws PlaceholderExpectedException {
        // No null handling here: the value goes straight to the Text constructor, unlike the
        // description placeholder, which goes through the maybe-null factory.
        return new PlaceholderOutput.Text(col.getName());
    }
}
