/*
 * Text placeholder whose input is a single tag string, as produced by the tags iterable, and which
 * outputs that string unchanged as text.
 */
package com.daltetra.dip.docgen.flow.placeholders.taggable;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public class TagNamePlaceholder implements FlowPlaceholder.TextPlaceholder<String> {

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, String tag) throws PlaceholderExpectedException {
        return new PlaceholderOutput.Text(tag);
    }
}
