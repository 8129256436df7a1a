/*
 * Renders a schema column's description as template text, taken from the column's comment field
 * and passed to the output factory's maybe-null text builder.
 */
package com.daltetra.dip.docgen.flow.placeholders.dataset.schema.column;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public class SchemaColumnDescriptionPlaceholder implements FlowPlaceholder.TextPlaceholder<SchemaColumn> {

    @Override
    public Class<SchemaColumn> getInputType() {
        return SchemaColumn.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, SchemaColumn col) throws PlaceholderExpectedException {
        // The description comes from the comment field, which is read directly; columns that have
        // no comment reach the factory with a null value.
        return PlaceholderOutputFactory.makeTextOutputMaybeNull(col.comment);
    }
}
