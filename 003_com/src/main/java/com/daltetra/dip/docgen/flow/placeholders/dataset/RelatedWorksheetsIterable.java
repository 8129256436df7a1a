/*
 * Lets a template loop over the worksheets attached to a dataset, binding each Worksheet to
 * "$worksheet" for nested placeholders. It follows the same path as RelatedChartsIterable: it
 * resolves the dataset's smart name relative to the context project, then lists worksheets from
 * WorksheetsService inside a read transaction. It raises read errors as a
 * PlaceholderExpectedException naming the dataset.
 */
package com.daltetra.dip.docgen.flow.placeholders.dataset;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;

import java.io.IOException;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class RelatedWorksheetsIterable implements FlowPlaceholder.IterablePlaceholder<SerializedDataset, Worksheet> {

    @Autowired
    private WorksheetsService worksheetsService;

    @Autowired
    private TransactionService transactionService;

    public RelatedWorksheetsIterable() {
        // Injects worksheetsService and transactionService through SpringUtils, and resolve uses
        // both of them.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public IterableDescription<SerializedDataset, Worksheet> getDescription() {
        // Input is a SerializedDataset, each item is a Worksheet, and "$worksheet" is the loop
        // variable name.
        return IterableDescription.iterablePlaceholder(SerializedDataset.class, Worksheet.class, "$worksheet");
    }

    @Override
    public Collection<Worksheet> resolve(FlowDocumentContext flowDocumentContext, SerializedDataset dataset) throws PlaceholderExpectedException {

        // try-with-resources closes the read transaction after the list is returned or after the
        // wrapped exception is thrown.
        try (Transaction t = transactionService.beginRead()) {
            try {
                // Uses the context's project key for both the smart name and the lookup, so the
                // dataset is resolved from the document's project.
                String smartName = DatasetLocUtils.forDataset(dataset).getSmartName(flowDocumentContext.projectKey);
                return worksheetsService.listWorksheets(flowDocumentContext.projectKey, smartName);
            } catch (IOException e) {
                throw PlaceholderExpectedException.createWithLog("Unable to read worksheets for the dataset " + dataset.getFullName(), e);
            }
        }
    }

}
