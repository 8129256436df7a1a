/*
 * Serves image tables for deep-learning vision tasks, both design-time images and images scored by
 * a trained model. The design methods turn an optional list of target categories into a
 * FilteringExecutor and delegate to designImagesDataService. The predicted methods read the model
 * session's script.json, pick a derived-columns computer by prediction type, and hand its filter
 * request, its sorting request and the computer itself to predictedDataService. Each computer
 * writes a filter column (1 to keep a row, -1 to drop it) that a numerical facet with minimum 0
 * selects, and a sort column that is always sorted ascending. Descending order comes from negating
 * the sort values.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.PredictedDataService.BaseDerivedColumnsComputer;
import com.daltetra.dip.analysis.ml.prediction.PredictedDataService.DerivedColumnsComputer;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.prediction.DeepHubColumnFormat;
import com.daltetra.dip.analysis.model.prediction.DeepHubColumnFormat.EnrichedObjectDetectionPairedItem;
import com.daltetra.dip.analysis.model.prediction.DeepHubColumnFormat.ObjectDetectionPredictedItem;
import com.daltetra.dip.analysis.model.prediction.DeepHubColumnFormat.ObjectDetectionTargetItem;
import com.daltetra.dip.analysis.model.prediction.DeepHubColumnFormat.PairingItem;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedDeepHubPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.DeepHubPredictionMLTask;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.filter.FilterRequest.FilterType;
import com.daltetra.dip.shaker.filter.FilteringExecutor;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.model.SerializedShakerScript.TableSorting;
import com.daltetra.dip.shaker.server.MemScriptRunner.TableWithReport;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.shaker.server.SerializedTableChunk;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.directory.api.util.Strings;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeephubImagesDataService {

    /**
     * Column names that the computers read (prediction, pairing) or write (the enriched item lists
     * as JSON), resolved through the row's ColumnFactory.
     */
    public static final String DETECTION_COLUMN_NAME = "prediction";
    public static final String PAIRING_COLUMN_NAME = "pairing";
    public static final String ENRICHED_VALID_COLUMN_NAME = "enrichedValid";
    public static final String ENRICHED_FILTERED_COLUMN_NAME = "enrichedFiltered";

    /**
     * Target categories chosen in the design view; a null or empty list means the design data is
     * not filtered.
     */
    @UIModel
    public static class DeepHubDesignFilterRequest {
        List<String> targetCategories = new ArrayList<>();
    }

    @Autowired
    private PredictedDataService predictedDataService;
    @Autowired
    private DesignImagesDataService designImagesDataService;

    /**
     * A row computer that also supplies the filter and sort requests over the columns it writes;
     * either request may be null, meaning no filtering or no sorting.
     */
    interface DeepHubPredictionReportDerivedColumnsComputer extends DerivedColumnsComputer {
        FilterRequest getFilterRequest();
        List<TableSorting> getSortingRequest();
    }

    /**
     * Returns null when there is no request or no categories, so callers get unfiltered data. The
     * facet is on the task's target column, a bounding-box facet for object detection and an
     * alphanumeric facet for classification; any other prediction type throws. The task must be a
     * DeepHubPredictionMLTask or the cast fails.
     */
    private static FilteringExecutor getDesignFilteringExecutor(
            PredictionMLTask task,
            DeepHubDesignFilterRequest deepHubFilterRequest) throws Exception {
        if (deepHubFilterRequest == null) {
            return null;
        }
        if (deepHubFilterRequest.targetCategories == null || deepHubFilterRequest.targetCategories.isEmpty()) {
            return null;
        }
        FilterRequest filterRequest = new FilterRequest();
        FilterRequest.FilterElement filterElement = new FilterRequest.FilterElement();
        filterElement.active = true;
        filterElement.column = ((DeepHubPredictionMLTask) task).targetVariable;
        filterElement.selectedValues = deepHubFilterRequest.targetCategories.toArray(new String[0]);
        switch (task.predictionType) {
            case DEEP_HUB_IMAGE_OBJECT_DETECTION:
                filterElement.type = FilterType.BOUNDING_BOX_FACET;
                break;
            case DEEP_HUB_IMAGE_CLASSIFICATION:
                filterElement.type = FilterType.ALPHANUM_FACET;
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type for filtering: '" + task.predictionType + "'");
        }
        filterRequest.elements.add(filterElement);
        FilteringExecutor filteringExecutor = new FilteringExecutor(filterRequest);
        return filteringExecutor;
    }

    /**
     * Same as the public design methods but returns the whole table with its report;
     * getRandomImagePaths passes a null request, so it samples from unfiltered data.
     */
    private TableWithReport getDesignImagesDataTableWithReport(
            AuthCtx authCtx,
            AnalysisCoreParams acp,
            PredictionMLTask task,
            DeepHubDesignFilterRequest filterRequest) throws Exception {
        FilteringExecutor filteringExecutor = getDesignFilteringExecutor(task, filterRequest);
        return designImagesDataService.getDesignImagesDataTableWithReport(authCtx, acp, filteringExecutor);
    }

    public SerializedMemTableV2 refreshDesignImagesDataSample(
            AuthCtx authCtx,
            AnalysisCoreParams acp,
            int nbRows,
            PredictionMLTask task,
            DeepHubDesignFilterRequest filterRequest) throws Exception {
        FilteringExecutor filteringExecutor = getDesignFilteringExecutor(task, filterRequest);
        return designImagesDataService.refreshDesignImagesDataSample(authCtx, acp, nbRows, filteringExecutor);
    }

    public SerializedTableChunk getDesignImagesDataChunk(
            AuthCtx authCtx,
            AnalysisCoreParams acp,
            PredictionMLTask task,
            int firstRows,
            int nbRows,
            DeepHubDesignFilterRequest filterRequest) throws Exception {
        FilteringExecutor filteringExecutor = getDesignFilteringExecutor(task, filterRequest);
        return designImagesDataService.getDesignImagesDataChunk(authCtx, acp, firstRows, nbRows, filteringExecutor);
    }

    /**
     * Draws row indices uniformly with replacement, so the same path can appear more than once,
     * and numImagePaths of 0 gives an empty list. The seed is the current time. On a table with
     * zero rows nextInt(0) throws IllegalArgumentException.
     */
    public List<String> getRandomImagePaths(AuthCtx authCtx, AnalysisCoreParams acp, SingleTargetPredictionMLTask task, int numImagePaths) throws Exception {
        TableWithReport dataTable = getDesignImagesDataTableWithReport(authCtx, acp, task, null);
        String pathColumnName = ((DeepHubPredictionMLTask) task).pathColumn;
        MemColumn pathColumn = dataTable.table.column(pathColumnName);
        Random r = new Random(System.currentTimeMillis());
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < numImagePaths; ++i) {
            int imageIndex = r.nextInt(dataTable.table.nrows());
            ret.add(dataTable.table.rows.get(imageIndex).get(pathColumn));
        }
        return ret;
    }

    /**
     * ANY places no constraint on that side, NONE requires that an item has nothing on that side,
     * and ONE requires that side's category to equal value.
     */
    enum CategoryType {
        ANY, NONE, ONE
    }

    static class Category {
        CategoryType type;
        String value;
    }

    enum SortBy {
        IOU, CONFIDENCE
    }

    /**
     * Defaults sort by IOU, descending.
     */
    static class Sorting {
        SortBy sortBy = SortBy.IOU;
        boolean ascending = false;
    }

    /**
     * Maps the JSON type values to the concrete filter classes, matching the two prediction types
     * handled by getDerivedColumnsComputer.
     */
    @PolyJSON(value = {
        @Mapping(value = ObjectDetectionPredictedFilter.class, type = "DEEP_HUB_IMAGE_OBJECT_DETECTION"),
        @Mapping(value = ImageClassificationPredictedFilter.class, type = "DEEP_HUB_IMAGE_CLASSIFICATION")
    })
    public static abstract class ComputerVisionPredictedFilter {
    }

    @UIModel
    public static class ObjectDetectionPredictedFilter extends ComputerVisionPredictedFilter {
        /**
         * Both thresholds are strict: a pair is kept only if iou > minIOU and its detection's
         * confidence > minConfidence, so with the defaults a pair with iou exactly 0 is dropped.
         */
        float minIOU = 0.f;
        float minConfidence = 0.f;
        @Nullable Category groundTruth;
        @Nullable Category detection;
        Sorting sorting;
    }

    @UIModel
    public static class ImageClassificationPredictedFilter extends ComputerVisionPredictedFilter {
        /**
         * A null groundTruth or detection places no constraint on that side; ascending sets the
         * sign of the probability used for sorting.
         */
        @Nullable String groundTruth;
        @Nullable String detection;
        boolean ascending = false;
    }

    /**
     * For each row, parses the pairing, detection and ground-truth JSON, builds enriched items,
     * splits them by the category criteria into valid and filtered lists, and writes the sort
     * value, the filter flag and both lists as JSON. Column handles are resolved once, on the
     * first compute call.
     */
    static class ObjectDetectionDerivedColumnsComputer extends BaseDerivedColumnsComputer implements DeepHubPredictionReportDerivedColumnsComputer {

        /**
         * These names are the same in both computers; this column is always sorted ascending, so
         * descending order is encoded by negating the values.
         */
        static final String SORT_COLUMN = "__dku__deephub_sorting_column";
        static final String FILTER_COLUMN = "__dku__deephub_filter_column";

        private final SingleTargetPredictionMLTask mlTask;
        private final ObjectDetectionPredictedFilter filter;

        private ColumnFactory columnFactory;
        private Column targetCol;
        private Column detectionCol;
        private Column pairingCol;
        private Column sortColumn;
        private Column filterColumn;
        private Column enrichedValidCol;
        private Column enrichedFilteredCol;

        ObjectDetectionDerivedColumnsComputer(ObjectDetectionPredictedFilter filter, MLTask mlTask) {
            this.filter = filter;
            this.mlTask = (SingleTargetPredictionMLTask) mlTask;
        }

        /**
         * True only when at least one side has a category other than ANY.
         */
        private boolean actualFilter() {
            if (filter == null) {
                return false;
            }
            boolean filterOnGroundTruth = (filter.groundTruth != null) && (filter.groundTruth.type != CategoryType.ANY);
            boolean filterOnDetections = (filter.detection != null) && (filter.detection.type != CategoryType.ANY);
            return filterOnGroundTruth || filterOnDetections;
        }

        private boolean actualSorting() {
            return filter != null && filter.sorting != null;
        }

        @Override
        public FilterRequest getFilterRequest() {
            // With no category criterion no filter request is made, so rows whose filter column is
            // -1 still appear.
            if (!actualFilter()) {
                return null;
            }
            FilterRequest filterRequest = new FilterRequest();
            FilterRequest.FilterElement filterElement = new FilterRequest.FilterElement();
            filterElement.active = true;
            filterElement.column = FILTER_COLUMN;
            filterElement.type = FilterType.NUMERICAL_FACET;
            // Minimum 0 keeps rows flagged 1 and drops rows flagged -1.
            filterElement.minValue = 0.d;
            filterRequest.elements.add(filterElement);
            return filterRequest;
        }

        @Override
        public List<TableSorting> getSortingRequest() {
            // Only the direction of the sort value's sign varies, which getBestSortValue applies.
            if (!actualSorting()) {
                return null;
            }
            List<TableSorting> ret = new ArrayList<>();
            TableSorting tableSorting = new TableSorting();
            tableSorting.column = SORT_COLUMN;
            tableSorting.ascending = true;
            ret.add(tableSorting);
            return ret;
        }

        /**
         * Pairs that pass both thresholds become paired items. Ground truths not in any kept pair
         * are added alone with no threshold, and detections not in any kept pair are added alone
         * only if their confidence exceeds minConfidence. Example with minIOU 0.5: pairs
         * (det0,gt0,iou 0.8) and (det1,gt1,iou 0.3) give the pair det0/gt0, then gt1 alone, then
         * det1 and det2 alone if their confidence passes. det_id and gt_id must be valid indices
         * into the parsed lists.
         */
        private List<EnrichedObjectDetectionPairedItem> buildEnriched(Row row, Column pairingCol, Column detectionCol, Column targetCol) {
            List<PairingItem> pairing = DeepHubColumnFormat.parseObjectDetectionPairing(row.get(pairingCol));
            List<ObjectDetectionPredictedItem> detections = DeepHubColumnFormat.parseObjectDetectionPrediction(row.get(detectionCol));
            List<ObjectDetectionTargetItem> groundTruths = DeepHubColumnFormat.parseObjectDetectionTarget(row.get(targetCol));
            // Without a filter the default thresholds of 0 apply.
            ObjectDetectionPredictedFilter thresholds = filter != null ? filter : new ObjectDetectionPredictedFilter();
            List<PairingItem> filteredPairing = pairing.stream()
                    .filter(p -> p.iou > thresholds.minIOU)
                    .filter(p -> detections.get(p.det_id).confidence > thresholds.minConfidence)
                    .collect(Collectors.toList());
            List<EnrichedObjectDetectionPairedItem> res = filteredPairing.stream()
                    .map(p -> new EnrichedObjectDetectionPairedItem(p.iou, detections.get(p.det_id), groundTruths.get(p.gt_id)))
                    .collect(Collectors.toList());
            Set<Integer> pairedGroundTruths = filteredPairing.stream().map(p -> p.gt_id).collect(Collectors.toSet());
            for (int i = 0; i < groundTruths.size(); ++i) {
                if (!pairedGroundTruths.contains(i)) {
                    res.add(new EnrichedObjectDetectionPairedItem(groundTruths.get(i)));
                }
            }
            Set<Integer> pairedDetections = filteredPairing.stream().map(p -> p.det_id).collect(Collectors.toSet());
            for (int i = 0; i < detections.size(); ++i) {
                if (!pairedDetections.contains(i)) {
                    ObjectDetectionPredictedItem detection = detections.get(i);
                    if (detection.confidence > thresholds.minConfidence) {
                        res.add(new EnrichedObjectDetectionPairedItem(detection));
                    }
                }
            }
            return res;
        }

        /**
         * Returns true for every item when no criterion is active. NONE rejects items that have
         * that side, and ONE rejects items that lack that side or have a different category.
         * Ground truth is checked before detection, and both must pass.
         */
        private boolean filterEnrichedItem(EnrichedObjectDetectionPairedItem item) {
            if (!actualFilter()) {
                return true;
            }
            if (filter.groundTruth != null) {
                if (filter.groundTruth.type == CategoryType.NONE && item.groundTruth != null) {
                    return false;
                }
                if (filter.groundTruth.type == CategoryType.ONE && (item.groundTruth == null || !Strings.equals(item.groundTruth.category, filter.groundTruth.value))) {
                    return false;
                }
            }
            if (filter.detection != null) {
                if (filter.detection.type == CategoryType.NONE && item.detection != null) {
                    return false;
                }
                if (filter.detection.type == CategoryType.ONE && (item.detection == null || !Strings.equals(item.detection.category, filter.detection.value))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns the maximum of sign times the value over valid items. Ascending with confidences
         * 0.9 and 0.4 gives 0.9, so rows with the lowest best confidence come first. Descending
         * gives max(-0.9, -0.4) = -0.4, so rows whose lowest confidence is highest come first.
         * CONFIDENCE skips items without a detection and returns MAX_VALUE if none remain. IOU
         * uses every valid item.
         */
        private double getBestSortValue(List<EnrichedObjectDetectionPairedItem> enrichedValid) {
            int sign = filter.sorting.ascending ? 1 : -1;
            switch (filter.sorting.sortBy) {
                case CONFIDENCE:
                    return enrichedValid.stream().filter(e -> e.detection != null).mapToDouble(e -> sign * e.detection.confidence).max().orElse(Double.MAX_VALUE);
                case IOU:
                    return enrichedValid.stream().mapToDouble(e -> sign * e.iou).max().orElse(Double.MAX_VALUE);
                default:
                    throw new IllegalArgumentException("Unknown sorting mode " + filter.sorting.sortBy);
            }
        }

        /**
         * The first factory seen is kept with its column handles; a later call with a different
         * factory throws, so the cached handles are used only with the factory that produced them.
         */
        private void initializeColumnFactoryIfAbsent(ColumnFactory columnFactory) {
            if (this.columnFactory == null) {
                this.columnFactory = columnFactory;
                String targetColName = mlTask.targetVariable;
                targetCol = columnFactory.column(targetColName);
                detectionCol = columnFactory.column(DETECTION_COLUMN_NAME);
                pairingCol = columnFactory.column(PAIRING_COLUMN_NAME);
                sortColumn = columnFactory.column(SORT_COLUMN);
                filterColumn = columnFactory.column(FILTER_COLUMN);
                enrichedValidCol = columnFactory.column(ENRICHED_VALID_COLUMN_NAME);
                enrichedFilteredCol = columnFactory.column(ENRICHED_FILTERED_COLUMN_NAME);
            } else if (columnFactory != this.columnFactory) {
                throw new IllegalStateException("Different column factory already initialized");
            }

        }

        @Override
        public void compute(Row row, ColumnFactory columnFactory) throws IOException {
            initializeColumnFactoryIfAbsent(columnFactory);
            List<EnrichedObjectDetectionPairedItem> enriched = buildEnriched(row, pairingCol, detectionCol, targetCol);
            // partitioningBy always yields both the true and the false key, so the getOrDefault
            // fallbacks never apply.
            Map<Boolean, List<EnrichedObjectDetectionPairedItem>> partitioned = enriched.stream().collect(Collectors.partitioningBy(this::filterEnrichedItem));
            List<EnrichedObjectDetectionPairedItem> enrichedValid = partitioned.getOrDefault(true, new ArrayList<>());
            List<EnrichedObjectDetectionPairedItem> enrichedFiltered = partitioned.getOrDefault(false, new ArrayList<>());
            boolean validRow = enrichedValid.size() > 0;
            // MAX_VALUE places rows that are unsorted or have no valid items last under the
            // ascending sort.
            double sortValue = Double.MAX_VALUE;
            if (actualSorting() && validRow) {
                sortValue = getBestSortValue(enrichedValid);
            }
            row.put(sortColumn, sortValue);
            row.put(filterColumn, validRow ? 1 : -1);
            row.put(enrichedValidCol, JSON.json(enrichedValid));
            row.put(enrichedFilteredCol, JSON.json(enrichedFiltered));
        }
    }

    /**
     * Compares each row's target and predicted class with the filter's values, flags the row, and
     * sorts it by the probability of its predicted class.
     */
    static class ImageClassificationDerivedColumnsComputer extends BaseDerivedColumnsComputer implements DeepHubPredictionReportDerivedColumnsComputer {

        static final String SORT_COLUMN = "__dku__deephub_sorting_column";
        static final String FILTER_COLUMN = "__dku__deephub_filter_column";

        private final ImageClassificationPredictedFilter filter;
        private final SingleTargetPredictionMLTask.DeepHubPredictionMLTask mlTask;

        private ColumnFactory columnFactory;
        private Column targetCol;
        private Column predictionCol;
        private Column filterColumn;
        private Column sortColumn;

        ImageClassificationDerivedColumnsComputer(ImageClassificationPredictedFilter filter, MLTask mlTask) {
            this.filter = filter;
            this.mlTask = (DeepHubPredictionMLTask) mlTask;
        }

        private void initializeColumnFactoryIfAbsent(ColumnFactory columnFactory) {
            if (this.columnFactory == null) {
                this.columnFactory = columnFactory;
                targetCol = columnFactory.column(mlTask.targetVariable);
                predictionCol = columnFactory.column(DETECTION_COLUMN_NAME);
                filterColumn = columnFactory.column(FILTER_COLUMN);
                sortColumn = columnFactory.column(SORT_COLUMN);
            } else if (columnFactory != this.columnFactory) {
                throw new IllegalStateException("Different column factory already initialized");
            }
        }

        @Override
        public FilterRequest getFilterRequest() {
            // Unlike object detection, any non-null filter yields a filter request, even with both
            // categories null; isValidRow then still drops rows without a prediction.
            if (filter == null) {
                return null;
            }
            FilterRequest filterRequest = new FilterRequest();
            FilterRequest.FilterElement filterElement = new FilterRequest.FilterElement();
            filterElement.active = true;
            filterElement.column = FILTER_COLUMN;
            filterElement.type = FilterType.NUMERICAL_FACET;
            filterElement.minValue = 0.d;
            filterRequest.elements.add(filterElement);
            return filterRequest;
        }

        @Override
        public List<TableSorting> getSortingRequest() {
            // A sort request is always returned; without a filter every row's sort value is
            // MAX_VALUE.
            List<TableSorting> ret = new ArrayList<>();
            TableSorting tableSorting = new TableSorting();
            tableSorting.column = SORT_COLUMN;
            tableSorting.ascending = true;
            ret.add(tableSorting);
            return ret;
        }

        @Override
        public void compute(Row row, ColumnFactory columnFactory) throws IOException {
            initializeColumnFactoryIfAbsent(columnFactory);
            String actualVal = row.get(targetCol);
            String predictedVal = row.get(predictionCol);

            boolean validRow = isValidRow(actualVal, predictedVal);
            row.put(filterColumn, validRow ? 1 : -1);
            double sortValue = Double.MAX_VALUE;
            if (filter != null && validRow) {
                // Reads the probability column of the predicted class, e.g. "proba_cat" for a
                // prediction "cat"; a value of 0.7 becomes -0.7 when descending, so the most
                // confident rows sort first.
                sortValue = Double.parseDouble(row.get(columnFactory.column("proba_" + predictedVal)));
                if(!filter.ascending){
                    sortValue *= -1;
                }
            }
            row.put(sortColumn, sortValue);
        }

        /**
         * A row with no prediction is never valid; otherwise each non-null criterion must match
         * its side and the null ones are ignored.
         */
        private boolean isValidRow(String actualVal, String predictedVal) {
            if(predictedVal == null){
                return false;
            }
            if ((filter == null) || (filter.groundTruth == null && filter.detection == null)) {
                return true;
            } else if (filter.groundTruth == null) {
                return Strings.equals(filter.detection, predictedVal);
            } else if (filter.detection == null) {
                return Strings.equals(filter.groundTruth, actualVal);
            }
                return Strings.equals(filter.detection, predictedVal) && Strings.equals(filter.groundTruth, actualVal);
        }
    }

    /**
     * The filter is cast to the subclass matching the prediction type, so a filter of the other
     * subclass throws ClassCastException, while a null filter passes through. Unsupported
     * prediction types throw.
     */
    private DeepHubPredictionReportDerivedColumnsComputer getDerivedColumnsComputer(
            ResolvedDeepHubPredictionCoreParams deephubCoreParams,
            ComputerVisionPredictedFilter filter,
            FullModelId fmi) throws IOException {
        DeepHubPredictionReportDerivedColumnsComputer derivedColumnsComputer;
        switch (deephubCoreParams.prediction_type) {
            case DEEP_HUB_IMAGE_OBJECT_DETECTION:
                derivedColumnsComputer = new ObjectDetectionDerivedColumnsComputer((ObjectDetectionPredictedFilter) filter, fmi.getHeadMLTask());
                break;
            case DEEP_HUB_IMAGE_CLASSIFICATION:
                derivedColumnsComputer = new ImageClassificationDerivedColumnsComputer((ImageClassificationPredictedFilter) filter, fmi.getHeadMLTask());
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type for filtering: '" + deephubCoreParams.prediction_type + "'");
        }
        return derivedColumnsComputer;
    }

    public SerializedMemTableV2 refreshPredictedImagesDataSample(
            FullModelId fmi,
            ComputerVisionPredictedFilter filter,
            int nbRows) throws Exception {
        // The session script supplies the exploration sampling, coloring and column selection used
        // below.
        SerializedShakerScript sss = fmi.parseSessionFile("script.json", SerializedShakerScript.class);
        TableWithReport twr = getPredictedImagesDataTableWithReport(fmi, sss, filter);
        SerializedMemTableV2 result = new SerializedMemTableV2();
        result.fill(twr, sss, nbRows, Integer.MAX_VALUE);
        return result;
    }

    public SerializedTableChunk getPredictedImagesDataChunk(
            FullModelId fmi,
            int firstRow,
            Integer nbRows,
            ComputerVisionPredictedFilter filter) throws Exception {
        SerializedShakerScript sss = fmi.parseSessionFile("script.json", SerializedShakerScript.class);
        TableWithReport twr = getPredictedImagesDataTableWithReport(fmi, sss, filter);
        // The chunk covers every column of the table, from index 0 to the column count.
        SerializedTableChunk stc = new SerializedTableChunk(firstRow, nbRows, 0, twr.table.columnsList.size());
        stc.fill(twr.table, twr.filters, sss.coloring, sss.columnsSelection);
        return stc;
    }

    private TableWithReport getPredictedImagesDataTableWithReport(
            FullModelId fmi,
            SerializedShakerScript sss,
            ComputerVisionPredictedFilter filter) throws Exception {
        ResolvedCoreParams coreParams = fmi.getResolvedCoreParams();
        // The assert runs only when assertions are enabled; otherwise a non-DEEP_HUB parameter
        // object fails at the cast below.
        assert coreParams.backendType == MLTask.BackendType.DEEP_HUB;
        ResolvedDeepHubPredictionCoreParams deephubCoreParams = (ResolvedDeepHubPredictionCoreParams) coreParams;

        DeepHubPredictionReportDerivedColumnsComputer derivedColumnsComputer = getDerivedColumnsComputer(deephubCoreParams, filter, fmi);
        // The computer's filter and sorting requests are built before the fetch and target the
        // columns that the computer writes on each row.
        return predictedDataService.getUncachedFiltered_NT(fmi, sss.explorationSampling, derivedColumnsComputer.getFilterRequest(), derivedColumnsComputer, derivedColumnsComputer.getSortingRequest());
    }
}
