/*
 * Computes instance-wide Stories usage statistics: every dashboard and datasource is listed inside
 * one read transaction, then each dashboard's JSON is walked (sheets, their dashboardElements, and
 * its datasourceIds) into a per-story StoryAccumulator. Datasources are first projected into a map
 * keyed by id so that a story's datasource references can be resolved and bucketed. Each finished
 * story is merged into a GlobalAccumulator, which keeps running totals, maxima and minima.
 * Averages and minimums are only written into the response by toResponse, so every mergeStory call
 * must come before it. A story whose processing throws is logged and the loop moves on.
 */
package com.daltetra.dip.stories.stats;

import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.stories.model.StoriesDashboard;
import com.daltetra.dip.stories.service.StoriesDashboardsService;
import com.daltetra.dip.stories.service.StoriesDatasourcesService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StoriesGlobalStatsService {
    private static final String ELEMENT_TYPE_CHART = "chart";
    /**
     * Only these five element types feed the per-type counters; elements of any other type still
     * count towards the plain per-slide element maximum.
     */
    private static final String ELEMENT_TYPE_TEXT = "text", ELEMENT_TYPE_SHAPE = "shape", ELEMENT_TYPE_IMAGE = "image", ELEMENT_TYPE_VIDEO = "video";
    /**
     * Bucket used when a chart element has no nested "element" object, or when neither "chartType"
     * nor any primitive in "ovr" yields a string.
     */
    private static final String CHART_TYPE_UNKNOWN = "unknown";
    /**
     * These dataset buckets are used only when a datasource has no non-blank connectionType.
     */
    private static final String DATASET_TYPE_FILESYSTEM = "filesystem";
    private static final String DATASET_TYPE_SQL = "sql";
    private static final String DATASET_TYPE_UPLOADED_FILES = "uploadedFiles";

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private StoriesDashboardsService storiesDashboardsService;

    @Autowired
    private StoriesDatasourcesService storiesDatasourcesService;

    /**
     * The transaction covers only the two listings; the statistics are computed after it has
     * closed, from the lists already returned.
     */
    public StoriesGlobalStatsResponse getGlobalStats() throws IOException {
        final List<StoriesDashboard> dashboards;
        final List<JsonObject> datasources;
        try (Transaction ignored = transactionService.beginRead()) {
            dashboards = storiesDashboardsService.listDashboardsUnsafe();
            datasources = storiesDatasourcesService.listDatasourcesUnsafe();
        }
        return computeGlobalStats(dashboards, datasources);
    }

    /**
     * Package-private entry point that takes the lists directly. A null list is treated as empty,
     * and a null dashboard or one without JSON is skipped entirely, so it is not counted in
     * storiesCount.
     */
    StoriesGlobalStatsResponse computeGlobalStats(List<StoriesDashboard> dashboards, List<JsonObject> datasources) {
        final List<StoriesDashboard> safeDashboards = dashboards == null ? List.of() : dashboards;
        final List<JsonObject> safeDatasources = datasources == null ? List.of() : datasources;
        // Datasources without a string id are dropped; with duplicate ids the later entry replaces
        // the earlier one in the HashMap.
        final Map<String, ProjectedDatasource> datasourcesById = projectDatasourcesById(safeDatasources);
        final GlobalAccumulator accumulator = new GlobalAccumulator();
        for (StoriesDashboard dashboard : safeDashboards) {
            if (dashboard == null || dashboard.dashboard == null)
                continue;

            final String storyId = dashboard.getId();
            // The failure is contained per story so one malformed dashboard does not abort the
            // whole computation.
            try {
                accumulateStoryStats(dashboard, datasourcesById, accumulator);
            } catch (Exception e) {
                logger.warn("Failed to compute Stories global stats for story: " + storyId, e);
            }
        }
        return accumulator.toResponse();
    }

    private Map<String, ProjectedDatasource> projectDatasourcesById(List<JsonObject> datasourceObjects) {
        final Map<String, ProjectedDatasource> datasourcesById = new HashMap<>();
        for (JsonObject datasourceObject : datasourceObjects) {
            final ProjectedDatasource datasource = projectDatasource(datasourceObject);
            if (datasource != null) {
                datasourcesById.put(datasource.id, datasource);
            }
        }
        return datasourcesById;
    }

    private void accumulateStoryStats(StoriesDashboard dashboard, Map<String, ProjectedDatasource> datasourcesById,
            GlobalAccumulator accumulator) {
        // Repeats the caller's guard so this method is also safe to call on its own.
        if (dashboard == null || dashboard.dashboard == null)
            return;

        final JsonObject dashboardJson = dashboard.dashboard;
        final StoryAccumulator story = new StoryAccumulator();

        final JsonArray sheetsArray = asArray(dashboardJson, "sheets");
        if (sheetsArray != null) {
            for (JsonElement sheetElement : sheetsArray) {
                final JsonObject sheetObject = asObject(sheetElement);
                if (sheetObject == null)
                    continue;

                // Every object in "sheets" counts as a slide, even one with no "dashboardElements"
                // array, because accumulateSheetStats increments slidesCount unconditionally;
                // non-object sheet entries are not counted.
                accumulateSheetStats(asArray(sheetObject, "dashboardElements"), story);
            }
        }

        accumulateDatasourceStats(asArray(dashboardJson, "datasourceIds"), datasourcesById, story);

        // Charts per slide, rounded to two decimals: for example, 5 charts over 2 slides gives
        // 2.5.
        story.complexityScore = computeComplexityScore(story.totalByType.chart, story.slidesCount);
        accumulator.mergeStory(story);
    }

    private void accumulateSheetStats(JsonArray elementsArray, StoryAccumulator story) {
        story.slidesCount++;
        // Fresh per-slide counts, compared against the story's per-type maxima once the slide has
        // been scanned.
        final StoriesGlobalStatsResponse.ElementTypeCounts slideCounts = createEmptyElementCounts();
        int validElementsCount = 0;

        if (elementsArray != null) {
            for (JsonElement elementValue : elementsArray) {
                final JsonObject elementObject = asObject(elementValue);
                if (elementObject == null)
                    continue;

                // Counted before the type check, so untracked or missing types raise maxPerSlide.
                // A slide with 2 charts and 1 element of another type gives 3 here but only 2 in
                // the per-type counts.
                validElementsCount++;
                final String type = asString(elementObject, "type");
                if (!isTrackedElementType(type))
                    continue;

                incrementElementType(story.totalByType, type);
                incrementElementType(slideCounts, type);
                // The chart bucket is read from the element's nested "element" object, not from
                // the element itself.
                if (ELEMENT_TYPE_CHART.equals(type)) {
                    incrementRecord(story.totalByChartType,
                            getChartTypeBucket(asObject(elementObject.get("element"))), 1);
                }
            }
        }

        story.maxPerSlide = Math.max(story.maxPerSlide, validElementsCount);
        // Each type's maximum is tracked independently, so the five maxima may come from different
        // slides of the story.
        updateMaxCounts(story.maxPerSlideByType, slideCounts);
    }

    private void accumulateDatasourceStats(JsonArray datasourceIds, Map<String, ProjectedDatasource> datasourcesById,
            StoryAccumulator story) {
        if (datasourceIds == null)
            return;

        for (JsonElement datasourceIdElement : datasourceIds) {
            // Non-primitive ids and ids with no projected datasource are skipped. An id that
            // appears twice in the array is counted twice.
            if (!datasourceIdElement.isJsonPrimitive())
                continue;

            final ProjectedDatasource datasource = datasourcesById.get(datasourceIdElement.getAsString());
            if (datasource == null)
                continue;

            story.datasetsTotal++;
            incrementRecord(story.datasetsTotalByType, getDatasourceTypeBucket(datasource), 1);
        }
    }

    /**
     * Keeps only the fields needed for bucketing; null is returned when there is no string "id",
     * and the caller then leaves that datasource out of the map.
     */
    private ProjectedDatasource projectDatasource(JsonObject datasourceObject) {
        if (datasourceObject == null)
            return null;

        final String id = asString(datasourceObject, "id");
        if (id == null)
            return null;

        final ProjectedDatasource datasource = new ProjectedDatasource();
        datasource.id = id;
        datasource.type = asString(datasourceObject, "type");
        datasource.connectionType = asString(datasourceObject, "connectionType");
        datasource.sqlMode = asString(datasourceObject, "sqlMode");
        datasource.query = asString(datasourceObject, "query");
        return datasource;
    }

    private StoriesGlobalStatsResponse.ElementTypeCounts createEmptyElementCounts() {
        return new StoriesGlobalStatsResponse.ElementTypeCounts();
    }

    private void updateMaxCounts(StoriesGlobalStatsResponse.ElementTypeCounts target,
            StoriesGlobalStatsResponse.ElementTypeCounts candidate) {
        target.chart = Math.max(target.chart, candidate.chart);
        target.text = Math.max(target.text, candidate.text);
        target.shape = Math.max(target.shape, candidate.shape);
        target.image = Math.max(target.image, candidate.image);
        target.video = Math.max(target.video, candidate.video);
    }

    /**
     * Precondition: type must be non-null, since switching on a null String throws
     * NullPointerException. accumulateSheetStats guarantees this by filtering with
     * isTrackedElementType first.
     */
    private void incrementElementType(StoriesGlobalStatsResponse.ElementTypeCounts counts, String type) {
        switch (type) {
        case ELEMENT_TYPE_CHART:
            counts.chart++;
            break;
        case ELEMENT_TYPE_TEXT:
            counts.text++;
            break;
        case ELEMENT_TYPE_SHAPE:
            counts.shape++;
            break;
        case ELEMENT_TYPE_IMAGE:
            counts.image++;
            break;
        case ELEMENT_TYPE_VIDEO:
            counts.video++;
            break;
        default:
            break;
        }
    }

    private boolean isTrackedElementType(String type) {
        return ELEMENT_TYPE_CHART.equals(type)
            || ELEMENT_TYPE_TEXT.equals(type)
            || ELEMENT_TYPE_SHAPE.equals(type)
            || ELEMENT_TYPE_IMAGE.equals(type)
            || ELEMENT_TYPE_VIDEO.equals(type);
    }

    /**
     * Adds amount to the key's count, starting from 0 when the key is absent.
     */
    private void incrementRecord(Map<String, Integer> record, String key, int amount) {
        record.put(key, record.getOrDefault(key, 0) + amount);
    }

    /**
     * Precedence: a non-blank connectionType is returned verbatim as the bucket. Otherwise type
     * "file" maps to filesystem and type "sql" to sql. Failing both, the presence of sqlMode or
     * query also means sql, and anything else falls back to uploadedFiles. For example, type
     * "file" with connectionType "" yields filesystem.
     */
    private String getDatasourceTypeBucket(ProjectedDatasource datasource) {
        if (datasource.connectionType != null && !datasource.connectionType.isBlank()) {
            return datasource.connectionType;
        } else if ("file".equals(datasource.type)) {
            return DATASET_TYPE_FILESYSTEM;
        } else if ("sql".equals(datasource.type)) {
            return DATASET_TYPE_SQL;
        } else if (datasource.sqlMode != null || datasource.query != null) {
            return DATASET_TYPE_SQL;
        }
        return DATASET_TYPE_UPLOADED_FILES;
    }

    /**
     * A string "chartType" wins. Otherwise the first primitive entry of the "ovr" array is used,
     * so a numeric entry becomes its string form. Failing both, the chart is bucketed as unknown.
     */
    private String getChartTypeBucket(JsonObject chartObject) {
        if (chartObject == null)
            return CHART_TYPE_UNKNOWN;

        final String chartType = asString(chartObject, "chartType");
        if (chartType != null)
            return chartType;

        final JsonArray overrides = asArray(chartObject, "ovr");
        if (overrides != null) {
            for (JsonElement override : overrides) {
                if (override == null || !override.isJsonPrimitive())
                    continue;
                try {
                    return override.getAsString();
                } catch (Exception e) {
                    // Ignore and keep scanning the remaining overrides.
                }
            }
        }

        return CHART_TYPE_UNKNOWN;
    }

    /**
     * A story with no slides scores 0.0 instead of dividing by zero.
     */
    private double computeComplexityScore(int chartsCount, int slidesCount) {
        if (slidesCount == 0)
            return 0.0;
        return roundToTwoDecimals((double) chartsCount / (double) slidesCount);
    }

    private double roundToTwoDecimals(double value) {
        // Math.round rounds half up on the scaled value: 1/3 becomes 33.33…, rounds to 33, and
        // returns 0.33.
        return Math.round(value * 100.0) / 100.0;
    }

    private JsonArray asArray(JsonObject object, String key) {
        // Returns null for a missing key or a value that is not an array, so callers only need a
        // null check.
        final JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    private JsonObject asObject(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private String asString(JsonObject object, String key) {
        if (object == null)
            return null;
        final JsonElement value = object.get(key);
        // Missing keys, JSON null, objects and arrays all yield null rather than throwing.
        if (value == null || !value.isJsonPrimitive() || value.isJsonNull())
            return null;
        try {
            return value.getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Flat copy of the datasource fields used by getDatasourceTypeBucket, plus the id used as the
     * map key.
     */
    static class ProjectedDatasource {
        String id;
        String type;
        String connectionType;
        String sqlMode;
        String query;
    }

    /**
     * Per-story working state, built by accumulateStoryStats and discarded after mergeStory. Its
     * chart-type and dataset-type maps start empty and gain a key only when an element or
     * datasource falls into that bucket.
     */
    static class StoryAccumulator {
        int slidesCount;
        StoriesGlobalStatsResponse.ElementTypeCounts totalByType = new StoriesGlobalStatsResponse.ElementTypeCounts();
        StoriesGlobalStatsResponse.ElementTypeCounts maxPerSlideByType = new StoriesGlobalStatsResponse.ElementTypeCounts();
        int maxPerSlide;
        Map<String, Integer> totalByChartType = new LinkedHashMap<>();
        int datasetsTotal;
        Map<String, Integer> datasetsTotalByType = new LinkedHashMap<>();
        double complexityScore;
    }

    /**
     * Per dataset bucket: the min/max of its per-story count among stories that have it, and how
     * many such stories there were.
     */
    static class DatasetTypeAggregation {
        StoriesGlobalStatsResponse.MinMaxStats stats = new StoriesGlobalStatsResponse.MinMaxStats();
        int storiesWithType;
    }

    /**
     * Maxima and totals go straight into response during merging. Sums and minima are kept in
     * separate fields and copied out in toResponse, because averages need the final story count.
     */
    static class GlobalAccumulator {
        private final StoriesGlobalStatsResponse response = new StoriesGlobalStatsResponse();
        private final Map<String, DatasetTypeAggregation> datasetTypeStats = new LinkedHashMap<>();
        private double slidesSum;
        private double chartsSum;
        /**
         * Minimums start at positive infinity so the first merged story always sets them.
         * toResponse copies them out only when at least one story was merged, so the infinity
         * never reaches the response.
         */
        private double chartsMin = Double.POSITIVE_INFINITY;
        private double datasetsMin = Double.POSITIVE_INFINITY;
        private double scoreSum;
        private double scoreMin = Double.POSITIVE_INFINITY;

        void mergeStory(StoryAccumulator story) {
            response.storiesCount++;

            slidesSum += story.slidesCount;
            response.slides.max = Math.max(response.slides.max, story.slidesCount);
            // slides.max and complexity.maxSlidesInStory are updated from the same value and stay
            // equal.
            response.complexity.maxSlidesInStory = Math.max(response.complexity.maxSlidesInStory, story.slidesCount);

            final int chartsTotal = story.totalByType.chart;
            chartsSum += chartsTotal;
            chartsMin = Math.min(chartsMin, chartsTotal);
            response.charts.perStory.max = Math.max(response.charts.perStory.max, chartsTotal);
            response.complexity.maxChartsInStory = Math.max(response.complexity.maxChartsInStory, chartsTotal);

            scoreSum += story.complexityScore;
            scoreMin = Math.min(scoreMin, story.complexityScore);
            response.complexity.score.max = Math.max(response.complexity.score.max, story.complexityScore);

            // Stories with no resolvable datasources contribute 0 here, so the minimum can be 0.
            datasetsMin = Math.min(datasetsMin, story.datasetsTotal);
            response.datasets.perStory.max = Math.max(response.datasets.perStory.max, story.datasetsTotal);

            response.elements.maxPerSlide = Math.max(response.elements.maxPerSlide, story.maxPerSlide);
            response.elements.totalByType.chart += story.totalByType.chart;
            response.elements.totalByType.text += story.totalByType.text;
            response.elements.totalByType.shape += story.totalByType.shape;
            response.elements.totalByType.image += story.totalByType.image;
            response.elements.totalByType.video += story.totalByType.video;
            response.elements.maxPerSlideByType.chart = Math.max(response.elements.maxPerSlideByType.chart,
                    story.maxPerSlideByType.chart);
            response.elements.maxPerSlideByType.text = Math.max(response.elements.maxPerSlideByType.text,
                    story.maxPerSlideByType.text);
            response.elements.maxPerSlideByType.shape = Math.max(response.elements.maxPerSlideByType.shape,
                    story.maxPerSlideByType.shape);
            response.elements.maxPerSlideByType.image = Math.max(response.elements.maxPerSlideByType.image,
                    story.maxPerSlideByType.image);
            response.elements.maxPerSlideByType.video = Math.max(response.elements.maxPerSlideByType.video,
                    story.maxPerSlideByType.video);

            // Adds this story's per-chart-type counts into the running global totals, creating
            // keys the first time they are seen.
            for (Map.Entry<String, Integer> entry : story.totalByChartType.entrySet()) {
                response.charts.totalByChartType.put(entry.getKey(),
                        response.charts.totalByChartType.getOrDefault(entry.getKey(), 0) + entry.getValue());
            }

            for (Map.Entry<String, Integer> entry : story.datasetsTotalByType.entrySet()) {
                final DatasetTypeAggregation aggregation = datasetTypeStats.computeIfAbsent(entry.getKey(),
                        key -> new DatasetTypeAggregation());
                // The first story with this bucket seeds min and max from its own count rather
                // than comparing with the fresh stats' initial values.
                if (aggregation.storiesWithType == 0) {
                    aggregation.stats.min = entry.getValue();
                    aggregation.stats.max = entry.getValue();
                } else {
                    aggregation.stats.min = Math.min(aggregation.stats.min, entry.getValue());
                    aggregation.stats.max = Math.max(aggregation.stats.max, entry.getValue());
                }
                aggregation.storiesWithType++;
            }
        }

        /**
         * With no stories merged, the response is returned without averages or minimums being set.
         */
        StoriesGlobalStatsResponse toResponse() {
            if (response.storiesCount == 0)
                return response;

            response.slides.avg = roundToTwoDecimals(slidesSum / response.storiesCount);
            response.charts.perStory.avg = roundToTwoDecimals(chartsSum / response.storiesCount);
            response.charts.perStory.min = chartsMin;
            response.datasets.perStory.min = datasetsMin;
            response.complexity.score.avg = roundToTwoDecimals(scoreSum / response.storiesCount);
            response.complexity.score.min = scoreMin;

            for (Map.Entry<String, DatasetTypeAggregation> entry : datasetTypeStats.entrySet()) {
                // A bucket missing from some stories has a true per-story minimum of 0, which the
                // seeded min cannot show. For example, with 3 stories and sql counts of 1 and 4 in
                // two of them, the result is min 0, max 4.
                if (entry.getValue().storiesWithType < response.storiesCount) {
                    entry.getValue().stats.min = 0;
                }
                response.datasets.perType.put(entry.getKey(), entry.getValue().stats);
            }

            return response;
        }

        /**
         * Duplicates the outer helper because this static nested class cannot call the outer
         * class's private instance method.
         */
        private double roundToTwoDecimals(double value) {
            return Math.round(value * 100.0) / 100.0;
        }
    }

    /**
     * Receives the warning for each story whose statistics could not be computed.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.usage");
}
