/*
 * Resolves a root-level text placeholder to the current date, formatted through the output
 * factory.
 */
package com.daltetra.dip.docgen.flow.placeholders;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.GenericPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

import java.util.Date;

public class GenerationDatePlaceholder implements GenericPlaceholder.RootTextPlaceholder<FlowDocumentContext> {

    /**
     * A new Date is taken on every call, so two occurrences resolved at different moments of one
     * generation run can differ; the context is not read.
     */
    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, Void skip) throws PlaceholderExpectedException {
        return PlaceholderOutputFactory.makeDate(new Date());
    }
}
