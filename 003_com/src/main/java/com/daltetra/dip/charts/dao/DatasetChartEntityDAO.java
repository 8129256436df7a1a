/*
 * Loads and saves one chart stored inside a dataset's explore settings. Both get and save fetch
 * the whole settings through ExploresService, find the chart by id and pass it to
 * DatasetChartExploreEntityMapper. save then writes the entire settings object back, so the chart
 * is updated by changing it in place within that object.
 */
package com.daltetra.dip.charts.dao;

import com.daltetra.dip.charts.models.DatasetChartEntity;
import com.daltetra.dip.exceptions.ChartEngineCompatibilityException;
import com.daltetra.dip.pivot.backend.ConnectionEngineCompatibility;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.DatasetExploreSettings.DatasetChart;
import com.daltetra.dip.util.DatasetLocUtils;

import java.io.IOException;
import java.util.Objects;

import static java.util.Objects.requireNonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatasetChartEntityDAO {

    @Autowired
    private ExploresService exploresService;

    /**
     * A null location or chart id throws NullPointerException, and getChart throws
     * IllegalArgumentException when no chart matches. The connection compatibility reaches the
     * mapper without a null check.
     */
    public DatasetChartEntity get(DatasetLocUtils.DatasetLoc datasetLoc, String chartId,
                                  ConnectionEngineCompatibility connectionEngineCompatibility) throws IOException, ChartEngineCompatibilityException {
        requireNonNull(datasetLoc);
        requireNonNull(chartId);

        DatasetExploreSettings exploreSettings = exploresService.get(datasetLoc.getProjectKey(), datasetLoc.getName());
        DatasetChart chart = getChart(exploreSettings, chartId);
        return DatasetChartExploreEntityMapper.toEntity(datasetLoc, exploreSettings, chart, connectionEngineCompatibility);
    }

    public void save(DatasetChartEntity datasetChartEntity) throws Exception {
        requireNonNull(datasetChartEntity);

        DatasetLocUtils.DatasetLoc datasetLoc = datasetChartEntity.getDatasetLoc();
        DatasetExploreSettings exploreSettings = exploresService.get(
                datasetLoc.getProjectKey(), datasetLoc.getName());
        DatasetChart chart = getChart(exploreSettings, datasetChartEntity.getChartId());
        // The mapper overwrites fields of the chart object held in exploreSettings.charts, so the
        // save that follows persists the change; without it the stored settings stay as they were.
        DatasetChartExploreEntityMapper.applyToLegacy(datasetChartEntity, chart);
        exploresService.save(datasetLoc.getProjectKey(), datasetLoc.getName(), exploreSettings);
    }

    /**
     * Returns the first chart whose definition id equals chartId, skipping null entries and charts
     * without a definition. Because Objects.equals is used, a null chartId, which save does not
     * check, matches a chart whose definition id is null.
     */
    private static DatasetChart getChart(DatasetExploreSettings exploreSettings, String chartId) {
        for (DatasetChart chart : requireNonNull(exploreSettings).charts) {
            if (chart != null && chart.def != null && Objects.equals(chart.def.id, chartId)) {
                return chart;
            }
        }

        throw new IllegalArgumentException("Dataset chart does not exist: " + chartId);
    }
}
