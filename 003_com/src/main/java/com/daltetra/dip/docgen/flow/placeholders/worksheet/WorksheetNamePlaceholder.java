/*
 * Resolves a placeholder, once per worksheet, to that worksheet's name. It takes the worksheet as
 * its input type and does not use the document context.
 */
package com.daltetra.dip.docgen.flow.placeholders.worksheet;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.eda.worksheets.models.Worksheet;

/**
 * Text placeholder resolved once per worksheet, such as those yielded by RelatedWorksheetsIterable
 * as "$worksheet".
 */
public class WorksheetNamePlaceholder implements FlowPlaceholder.TextPlaceholder<Worksheet> {

    @Override
    public Class<Worksheet> getInputType() {
        return Worksheet.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, Worksheet worksheet) throws PlaceholderExpectedException {
        // The name is passed as it is, with no default for a missing value.
        return new PlaceholderOutput.Text(worksheet.name);
    }
}
