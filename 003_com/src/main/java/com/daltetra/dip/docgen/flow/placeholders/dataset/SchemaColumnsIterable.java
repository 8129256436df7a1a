/*
 * Exposes a dataset's schema columns as an iterable placeholder, so a template can repeat a block
 * once per column. The description binds a dataset parent to column items under the name
 * "$schema_column", and resolve supplies those items for a given dataset.
 */
package com.daltetra.dip.docgen.flow.placeholders.dataset;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;

import java.util.ArrayList;
import java.util.Collection;

public class SchemaColumnsIterable implements FlowPlaceholder.IterablePlaceholder<SerializedDataset, SchemaColumn> {

    @Override
    public IterableDescription<SerializedDataset, SchemaColumn> getDescription() {
        // The parent and item classes given here must match the type parameters SerializedDataset
        // and SchemaColumn declared on the class.
        return IterableDescription.iterablePlaceholder(SerializedDataset.class, SchemaColumn.class, "$schema_column");
    }

    @Override
    public Collection<SchemaColumn> resolve(FlowDocumentContext flowDocumentContext, SerializedDataset dataset) throws PlaceholderExpectedException {
        Schema schema = dataset.getSchema();
        // A missing schema or a null column list yields a new empty list, so the template loop
        // runs zero times instead of failing; otherwise the schema's own column list is returned
        // as is.
        return (schema != null &&
                schema.columns != null) ?
                schema.columns :
                new ArrayList<>();
    }
}
