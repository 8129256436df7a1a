/*
 * Fills a text placeholder with the context's project key, unchanged.
 */
package com.daltetra.dip.docgen.flow.placeholders.project;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public class ProjectKeyPlaceholder implements FlowPlaceholder.RootTextPlaceholder {

	@Override
	public PlaceholderOutput.Text resolve(FlowDocumentContext context, Void unused) throws PlaceholderExpectedException {
		return new PlaceholderOutput.Text(context.projectKey);
	}

}
