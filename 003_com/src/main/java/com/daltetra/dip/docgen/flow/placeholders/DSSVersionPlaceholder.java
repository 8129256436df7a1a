/*
 * Resolves a root-level text placeholder to the product version string reported by the
 * application, independent of the document being generated.
 */
package com.daltetra.dip.docgen.flow.placeholders;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.resolver.GenericPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public class DSSVersionPlaceholder implements GenericPlaceholder.RootTextPlaceholder<FlowDocumentContext> {

    /**
     * The context argument is ignored; the version comes from a static application call, and its
     * product_version field is wrapped directly as text.
     */
    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, Void skip) throws PlaceholderExpectedException {
        return new PlaceholderOutput.Text(DKUApp.getDSSVersion().product_version);
    }
}
