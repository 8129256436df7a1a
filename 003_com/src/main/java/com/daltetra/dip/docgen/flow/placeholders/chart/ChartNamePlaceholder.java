/*
 * Resolves a chart's name as text by returning chart.def.name unchanged, for charts such as the
 * $chart items yielded by RelatedChartsIterable.
 */
package com.daltetra.dip.docgen.flow.placeholders.chart;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;

public class ChartNamePlaceholder implements FlowPlaceholder.TextPlaceholder<DatasetExploreSettings.DatasetChart> {

    @Override
    public Class<DatasetExploreSettings.DatasetChart> getInputType() {
        return DatasetExploreSettings.DatasetChart.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, DatasetExploreSettings.DatasetChart chart) throws PlaceholderExpectedException {
        return new PlaceholderOutput.Text(chart.def.name);
    }

}
