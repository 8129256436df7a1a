/*
 * Fills a text placeholder with the status stored in the context's serialized project.
 */
package com.daltetra.dip.docgen.flow.placeholders.project;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public class ProjectStatusPlaceholder implements FlowPlaceholder.RootTextPlaceholder {

	@Override
	public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, Void resolvedVariable)
			throws PlaceholderExpectedException {
		// The status goes to makeTextOutputMaybeNull as it is, so the factory decides what output
		// a null status produces.
		PlaceholderOutput.Text text = PlaceholderOutputFactory.makeTextOutputMaybeNull(flowDocumentContext.serializedProject.projectStatus);
		return text;
	}

}
