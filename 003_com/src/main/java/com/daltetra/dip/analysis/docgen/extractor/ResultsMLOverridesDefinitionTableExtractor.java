/*
 * Lists each ML override of a prediction model as a Name, Criteria and Enforce row below a header
 * row, reusing the base class's checks and its empty-table handling.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;

import java.util.ArrayList;
import java.util.List;

public class ResultsMLOverridesDefinitionTableExtractor extends ResultsMLOverridesBaseTableExtractor {

    @Override
    protected List<List<String>> buildTableForNonEmptyOverrides(ClassicalPredictionModelDetails modelDetails) {
        List<List<String>> table = new ArrayList<>();
        table.add(buildHeaders());
        // Rows follow the order of the overrides list.
        for (MLOverridesParamsBase.MLOverride<FilterDesc> override : modelDetails.overridesParams.overrides) {
            table.add(buildRow(override));
        }
        return table;
    }

    private List<String> buildRow(MLOverridesParamsBase.MLOverride<FilterDesc> override) {
        List<String> line = new ArrayList<>();
        line.add(override.name);
        line.add(FilterDescUtils.getFilterRepr(override.filter));
        // The Enforce cell is the outcome's toString text, while the filter is rendered by
        // FilterDescUtils.
        line.add(override.outcome.toString());
        return line;
    }

    private List<String> buildHeaders() {
        List<String> headers = new ArrayList<>();
        headers.add("Name");
        headers.add("Criteria");
        headers.add("Enforce");
        return headers;
    }

}
