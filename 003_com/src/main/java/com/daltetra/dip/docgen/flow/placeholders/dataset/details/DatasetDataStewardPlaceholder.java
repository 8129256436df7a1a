/*
 * Prints a dataset's data steward as text. It asks DataStewardService.getDataStewardLoginOrDefault
 * for a login and turns it into a user display name through PlaceholderOutputFactory. When that
 * login is missing or blank, it writes the literal text "None" instead.
 */
package com.daltetra.dip.docgen.flow.placeholders.dataset.details;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.datasets.DataStewardService;

import org.apache.commons.lang.StringUtils;

public class DatasetDataStewardPlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedDataset> {

    @Override
    public Class<SerializedDataset> getInputType() {
        return SerializedDataset.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, SerializedDataset dataset) throws PlaceholderExpectedException {
        String dataSteward = DataStewardService.getDataStewardLoginOrDefault(dataset);
        // StringUtils.isNotBlank is false for null, "" and whitespace-only strings, so all three
        // cases fall through to "None".
        return StringUtils.isNotBlank(dataSteward) ? PlaceholderOutputFactory.makeUserDisplayName(dataSteward) : new PlaceholderOutput.Text("None");
    }
}
