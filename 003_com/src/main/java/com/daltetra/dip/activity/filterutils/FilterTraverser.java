/*
 * Collects the filter descriptions stored in many kinds of saved objects (worksheets, insights,
 * analyses, dashboards, dataset explore settings, prediction tasks and recipes) and passes each
 * one to a FilterReportBuilder, tagged with a unit string and a location string. Each public
 * traverseFilters overload walks one object type, skips parts that are absent, and ends in a few
 * helpers that call appendFilter. Recipes are dispatched on their type string: the stored payload
 * is loaded through the autowired RecipesDAO, parsed as the matching params class, and handed to a
 * type-specific filtersFromRecipeParams overload. The DAO is injected by the constructor, so
 * recipe traversal needs an instance built through that constructor.
 */
package com.daltetra.dip.activity.filterutils;

import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightMeta;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightParams;
import com.daltetra.dip.dashboards.insights.dataset.DatasetTableInsightMeta;
import com.daltetra.dip.dashboards.insights.dataset.DatasetTableInsightParams;
import com.daltetra.dip.dashboards.insights.filters.FiltersInsightTileParams;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.sort.SortRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.update.UpdateRecipeParams;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.recipes.eda.EDARecipeParams;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class FilterTraverser {
    /**
     * Location tags for filters applied before and after a recipe's main step; the pre/post pairs
     * below report both under the same unit.
     */
    private static final String PRE_FILTER = "preFilter";
    private static final String POST_FILTER = "postFilter";
    
    /**
     * Recipe type strings matched against SerializedRecipe.type in the recipe switch; most of them
     * are also reused as the unit tag in the report.
     */
    private static final String SPLIT = "split";
    private static final String TOPN = "topn";
    private static final String GROUPING = "grouping";
    private static final String PIVOT = "pivot";
    private static final String DISTINCT = "distinct";
    private static final String SORT = "sort";
    private static final String WINDOW = "window";
    private static final String SAMPLING = "sampling";
    private static final String JOIN = "join";
    private static final String GEO_JOIN = "geojoin";
    /**
     * The vstack recipe is matched by STACK_TYPE, but its filters are reported under STACK_KEY, so
     * the switch value and the report unit differ.
     */
    private static final String STACK_TYPE = "vstack";
    private static final String STACK_KEY = "stack";
    private static final String EDA_PCA = "eda_pca";
    private static final String EDA_STATS = "eda_stats";
    private static final String EDA_UNIVARIATE = "eda_univariate";
    /**
     * Same split as for vstack: the switch matches "update", while the report uses
     * PUSH_TO_EDITABLE_KEY as the unit and PUSH_TO_EDITABLE_MAIN_FILTER as the location.
     */
    private static final String PUSH_TO_EDITABLE_TYPE = "update";
    private static final String PUSH_TO_EDITABLE_KEY = "pushToEditable";
    private static final String PUSH_TO_EDITABLE_MAIN_FILTER = "pushedDataFilter";

    /**
     * Unit and location tags for non-recipe objects: appendFilter takes the unit (insight,
     * analysis, dataset, dashboard) first and the place inside it second.
     */
    private static final String INSIGHT = "insight";
    private static final String ANALYSIS = "analysis";
    private static final String CHART = "chart";
    private static final String DASHBOARD = "dashboard";
    private static final String TILE = "tile";
    private static final String DATASET = "dataset";
    private static final String ASSERTION = "assertion";
    private static final String TRAIN_SPLIT = "trainSplit";
    private static final String TEST_SPLIT = "testSplit";
    private static final String SAMPLING_MAIN_FILTER = "samplingFilter";
    private static final String SPLITTING_MAIN_FILTER = "splittingFilter";

    private static final String DATASET_TABLE = "datasetTable";
    private static final String WORKSHEET = "worksheet";
    private static final String STATISTICS = "statistics";
    private static final String DATASET_EXPLORATORY_SAMPLING = "explorationSampling";

    /**
     * Location for an analysis script's exploration sample, kept apart from the dataset-level
     * DATASET_EXPLORATORY_SAMPLING tag.
     */
    private static final String ANALYSIS_EXPLORATORY_SAMPLING = "designSample";

    /**
     * Set by the constructor's explicit autowire call rather than by container construction; read
     * only by loadRecipeParams.
     */
    @Autowired
    private RecipesDAO recipesDAO;

    public FilterTraverser() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Appends at most one filter, under unit STATISTICS and location WORKSHEET; a missing
     * worksheet, data spec or selection appends nothing.
     */
    public void traverseFilters(FilterReportBuilder reportBuilder, Worksheet worksheet) {
        if(worksheet == null || worksheet.dataSpec == null || worksheet.dataSpec.datasetSelection == null) {
            return;
        }

        filtersFromDatasetSelection(reportBuilder, worksheet.dataSpec.datasetSelection, STATISTICS, WORKSHEET);
    }

    /**
     * Compares insight.type with each meta type; dataset-table insights report their exploration
     * sampling filter, chart insights report their refreshable selection filter, and any other
     * type appends nothing.
     */
    public void traverseFilters(FilterReportBuilder reportBuilder, Insight insight) {
        if(insight == null) { return; }

        if(DatasetTableInsightMeta.META.getType().equals(insight.type)) {
            // The parsed params may be null; filtersFromTableParams checks for that before reading
            // the shaker script.
            DatasetTableInsightParams tableInsightParams = insight.getParamsAs(DatasetTableInsightParams.class);
            filtersFromTableParams(reportBuilder, tableInsightParams);
        }

        if(ChartInsightMeta.META.getType().equals(insight.type)) {
            ChartInsightParams chartInsightParams = insight.getParamsAs(ChartInsightParams.class);
            if(chartInsightParams != null) {
                filtersFromRefreshableSelection(reportBuilder, chartInsightParams.getRefreshableSelection(), INSIGHT, CHART);
            }
        }
    }

    /**
     * Only the exploration sampling filter of a table insight's shaker script is reported, under
     * INSIGHT / DATASET_TABLE.
     */
    private static void filtersFromTableParams(FilterReportBuilder reportBuilder, DatasetTableInsightParams datasetTableParams) {
        if(datasetTableParams == null || datasetTableParams.shakerScript == null) { return; }

        SerializedShakerScript shakerScript = datasetTableParams.shakerScript;
        if(shakerScript.explorationSampling != null) {
            filterFromExplorationSampling(reportBuilder, shakerScript.explorationSampling, INSIGHT, DATASET_TABLE);
        }
    }

    /**
     * Callers check that explorationSampling is non-null before calling; this method only guards
     * its selection and filter.
     */
    private static void filterFromExplorationSampling(FilterReportBuilder reportBuilder, SerializedShakerScript.ShakerExplorationSampleSettings explorationSampling, String unit, String location) {
        if(explorationSampling.selection != null && explorationSampling.selection.filter != null) {
            reportBuilder.appendFilter(unit, location, explorationSampling.selection.filter);
        }
    }

    /**
     * Reports every chart's selection filter under ANALYSIS / CHART, then the script's exploration
     * sample filter, so chart filters come first in the report.
     */
    public void traverseFilters(FilterReportBuilder reportBuilder, AnalysisCoreParams analysisParams) {
        if(analysisParams == null || analysisParams.charts == null) { return; }

        for(AnalysisCoreParams.AnalysisChart chart : analysisParams.charts) {
            filtersFromRefreshableSelection(reportBuilder, chart.refreshableSelection, ANALYSIS, CHART);
        }

        if(analysisParams.script != null ) {
            if(analysisParams.script.explorationSampling != null) {
                filterFromExplorationSampling(reportBuilder, analysisParams.script.explorationSampling, ANALYSIS, ANALYSIS_EXPLORATORY_SAMPLING);
            }
        }
    }

    /**
     * Null-safe wrapper: filtersFromDatasetSelection itself reads datasetSelection.filter
     * directly, so a missing selection must be caught here.
     */
    private static void filtersFromRefreshableSelection(FilterReportBuilder reportBuilder, SerializedShakerScript.RefreshableStreamableSelection refreshableSelection, String unit, String location) {
        if(refreshableSelection == null || refreshableSelection.selection == null) { return; }

        filtersFromDatasetSelection(reportBuilder, refreshableSelection.selection, unit, location);
    }

    /**
     * Expects a non-null selection; nothing is appended when its filter is null.
     */
    private static void filtersFromDatasetSelection(FilterReportBuilder reportBuilder, DatasetSelection datasetSelection, String unit, String location) {
        if(datasetSelection.filter != null) {
            reportBuilder.appendFilter(unit, location, datasetSelection.filter);
        }
    }

    /**
     * Only the pages list is null-checked, so the dashboard itself must be non-null. Pages without
     * a grid are skipped, and tiles are read in getFlattenedTileList order.
     */
    public void traverseFilters(FilterReportBuilder reportBuilder, Dashboard dashboard) {
        if(dashboard.pages == null) { return; }

        for(DashboardPage page : dashboard.pages) {
            if(page.grid == null) { continue; }

            for(Tile tile : page.getFlattenedTileList()) {
                // Only insight tiles whose params are FiltersInsightTileParams contribute; the
                // instanceof test also guards the cast on the next line.
                if(tile.tileType != null && tile.tileType == Tile.TileType.INSIGHT && tile.tileParams instanceof FiltersInsightTileParams) {
                    filtersFromRefreshableSelection(reportBuilder, ((FiltersInsightTileParams) tile.tileParams).refreshableSelection, DASHBOARD, TILE);
                }
            }
        }
    }

    /**
     * Reports dataset-level chart filters first, skipping null chart entries, and then the
     * script's exploration sample filter under DATASET / explorationSampling.
     */
    public void traverseFilters(FilterReportBuilder reportBuilder, DatasetExploreSettings exploreSettings) {
        if(exploreSettings == null) { return; }

        if(exploreSettings.charts != null) {
            for(DatasetExploreSettings.DatasetChart chart : exploreSettings.charts) {
                if(chart != null) {
                    filtersFromRefreshableSelection(reportBuilder, chart.refreshableSelection, DATASET, CHART);
                }
            }
        }

        if( exploreSettings.script != null) {
            if(exploreSettings.script.explorationSampling != null) {
                filterFromExplorationSampling(reportBuilder, exploreSettings.script.explorationSampling, DATASET, DATASET_EXPLORATORY_SAMPLING);
            }
        }
    }

    /**
     * Assertion filters are appended first, one per assertion, under ANALYSIS / ASSERTION,
     * followed by the train and test split filters. mlTask is not null-checked.
     */
    public void traverseFilters(FilterReportBuilder reportBuilder, PredictionMLTask mlTask) {
        Optional<MLAssertionsParams> maybeParams = mlTask.getAssertionsParams();
        if(maybeParams.isPresent()) {
            MLAssertionsParams assertionParams = maybeParams.get();
            // hasAssertions gates the loop, so an empty or missing assertions list appends
            // nothing.
            if(assertionParams.hasAssertions()) {
                for(MLAssertionsParams.MLAssertion assertion : assertionParams.assertions) {
                    reportBuilder.appendFilter(ANALYSIS, ASSERTION, assertion.filter);
                }
            }
        }

        appendTestTrainFilters(reportBuilder, mlTask.splitParams);
    }

    /**
     * Only the two explicit-filtering policies yield filters. Single-dataset splits read the efsd
     * fields and two-dataset splits read the eftd fields. Any other policy appends nothing.
     */
    private static void appendTestTrainFilters(FilterReportBuilder reportBuilder, SplitParams splitParams) {
        if(splitParams == null) { return; }

        if(splitParams.ttPolicy == SplitParams.TrainTestPolicy.EXPLICIT_FILTERING_SINGLE_DATASET) {
            appendSplitFilter(reportBuilder, splitParams.efsdTrain, TRAIN_SPLIT);
            appendSplitFilter(reportBuilder, splitParams.efsdTest, TEST_SPLIT);
        } else if (splitParams.ttPolicy == SplitParams.TrainTestPolicy.EXPLICIT_FILTERING_TWO_DATASETS) {
            appendSplitFilter(reportBuilder, splitParams.eftdTrain, TRAIN_SPLIT);
            appendSplitFilter(reportBuilder, splitParams.eftdTest, TEST_SPLIT);
        }
    }

    /**
     * Appends under unit ANALYSIS, with location TRAIN_SPLIT or TEST_SPLIT as passed by the
     * caller; a missing split or filter is skipped.
     */
    private static void appendSplitFilter(FilterReportBuilder reportBuilder, SplitParams.EFDSplit split, String location) {
        if(split != null && split.filter != null) {
            reportBuilder.appendFilter(ANALYSIS, location, split.filter);
        }
    }



    // Parses the recipe payload as the given class
    private <T> T loadRecipeParams(String projectKey, String name, Class<T> clazz) throws IOException {
        // The payload is fetched by project key and recipe name. The unchecked cast relies on
        // JSON.parse producing an instance of clazz.
        String payload = recipesDAO.getPayloadOrNull(projectKey, name);
        return (T)JSON.parse(payload, clazz);
    }

    /**
     * Each case parses the payload as its own params class, and Java's compile-time overload
     * resolution picks the matching filtersFromRecipeParams. Unrecognised types fall to default
     * and append nothing. IOException from loading a payload propagates to the caller.
     */
    public void traverseFilters(FilterReportBuilder reportBuilder, SerializedRecipe sr) throws IOException  {
        switch (sr.type) {
            case SPLIT:
                filtersFromRecipeParams(loadRecipeParams(sr.projectKey, sr.name, SplitRecipePayloadParams.class), reportBuilder);
                break;
            case TOPN:
                filtersFromRecipeParams(loadRecipeParams(sr.projectKey, sr.name, TopNRecipePayloadParams.class), reportBuilder);
                break;
            case GROUPING:
                filtersFromRecipeParams(loadRecipeParams(sr.projectKey, sr.name, GroupingRecipePayloadParams.class), reportBuilder);
                break;
            case PIVOT:
                filtersFromRecipeParams(loadRecipeParams(sr.projectKey, sr.name, PivotRecipePayloadParams.class), reportBuilder);
                break;
            case DISTINCT:
                filtersFromRecipeParams(loadRecipeParams(sr.projectKey, sr.name, DistinctRecipePayloadParams.class), reportBuilder);
                break;
            case SORT:
                filtersFromRecipeParams(loadRecipeParams(sr.projectKey, sr.name, SortRecipePayloadParams.class), reportBuilder);
                break;
            case WINDOW:
                filtersFromRecipeParams(loadRecipeParams(sr.projectKey, sr.name, WindowRecipePayloadParams.class), reportBuilder);
                break;
            case JOIN:
                filtersFromRecipeParams(loadRecipeParams(sr.projectKey, sr.name, JoinRecipePayloadParams.class), reportBuilder);
                break;
            case GEO_JOIN:
                filtersFromRecipeParams(loadRecipeParams(sr.projectKey, sr.name, GeoJoinRecipePayloadParams.class), reportBuilder);
                break;
            case STACK_TYPE:
                filtersFromRecipeParams(loadRecipeParams(sr.projectKey, sr.name, VStackRecipePayloadParams.class), reportBuilder);
                break;
            case PUSH_TO_EDITABLE_TYPE:
                filtersFromRecipeParams(loadRecipeParams(sr.projectKey, sr.name, UpdateRecipeParams.class), reportBuilder);
                break;
            // The three EDA types share one path. Their params come from the serialized recipe
            // itself via getParamsAs, not from the stored payload.
            case EDA_PCA:
            case EDA_UNIVARIATE:
            case EDA_STATS:
                EDARecipeParams params = null;
                
                // A ClassCastException is logged and params stays null, so the call below appends
                // nothing. For eda_stats the payload is still loaded to build the type tag.
                try {
                    params = sr.getParamsAs(EDARecipeParams.class);
                } catch (ClassCastException e) {
                    logger.warn("Error while extracting filters from recipe: " + ExceptionUtils.getMessageWithCauses(e));
                }
            	
                String recipeType;
                // The unit becomes "eda_stats" plus "-" and the payload's stats test type, for
                // example "eda_stats-" + getType(). If the payload parses to null, the unit stays
                // plain "eda_stats".
                if (EDA_STATS.equals(sr.type)) { // we need to record the stats test that is performed
                    recipeType = sr.type;
                    // A raw class literal is passed because the payload class is generic; the
                    // wildcard type is assigned through the unchecked cast in loadRecipeParams.
                    StatsTestRecipePayloadParams<?> payloadParams = loadRecipeParams(sr.projectKey, sr.name, StatsTestRecipePayloadParams.class); 
                    if (payloadParams != null) {
                        recipeType += "-"+ payloadParams.getType();
                    }
                } else {
                    recipeType = sr.type;
                }
                
                filtersFromRecipeParams(params, reportBuilder, recipeType);
                break;
            // The sampling payload is parsed directly as a FilterDesc and appended under SAMPLING
            // / samplingFilter without a null check.
            case SAMPLING:
                FilterDesc samplingFilter = loadRecipeParams(sr.projectKey, sr.name, FilterDesc.class);
                reportBuilder.appendFilter(SAMPLING, SAMPLING_MAIN_FILTER, samplingFilter);
                break;
            default:
                break;
        }

    }



    /*
     * Helper functions of the traverseFilters
     */

    void filtersFromRecipeParams(TopNRecipePayloadParams params, FilterReportBuilder reportBuilder) {
        // Each helper returns on null params; the prefilter is passed on as-is, unlike the split
        // helper, which checks hasPrefilter first.
        if(params == null) {return;}
        
        reportBuilder.appendFilter(TOPN, PRE_FILTER, params.preFilter);
    }

    void filtersFromRecipeParams(PivotRecipePayloadParams params, FilterReportBuilder reportBuilder) {
        if(params == null) {return;}

        reportBuilder.appendFilter(PIVOT, PRE_FILTER, params.preFilter);
    }

    void filtersFromRecipeParams(SortRecipePayloadParams params, FilterReportBuilder reportBuilder) {
        if(params == null) {return;}

        reportBuilder.appendFilter(SORT, PRE_FILTER, params.preFilter);
    }

    void filtersFromRecipeParams(GroupingRecipePayloadParams params, FilterReportBuilder reportBuilder) {
        if(params == null) {return;}

        // Grouping reports two entries, pre then post, both under the GROUPING unit.
        reportBuilder.appendFilter(GROUPING, PRE_FILTER, params.preFilter);
        reportBuilder.appendFilter(GROUPING, POST_FILTER, params.postFilter);
    }

    void filtersFromRecipeParams(DistinctRecipePayloadParams params, FilterReportBuilder reportBuilder) {
        if(params == null) {return;}

        // Distinct, like grouping and window, always appends both a pre and a post entry.
        reportBuilder.appendFilter(DISTINCT, PRE_FILTER, params.preFilter);
        reportBuilder.appendFilter(DISTINCT, POST_FILTER, params.postFilter);
    }

    void filtersFromRecipeParams(WindowRecipePayloadParams params, FilterReportBuilder reportBuilder) {
        if(params == null) {return;}

        reportBuilder.appendFilter(WINDOW, PRE_FILTER, params.preFilter);
        reportBuilder.appendFilter(WINDOW, POST_FILTER, params.postFilter);
    }

    void filtersFromRecipeParams(VStackRecipePayloadParams params, FilterReportBuilder reportBuilder) {
        if(params == null) {return;}

        // One PRE_FILTER entry is appended per virtual input, in input order, then a single
        // POST_FILTER; for example, three stacked inputs give four entries.
        for(VStackRecipePayloadParams.InputDesc inputDesc : params.getVirtualInputs()) {
            reportBuilder.appendFilter(STACK_KEY, PRE_FILTER, inputDesc.preFilter);
        }

        reportBuilder.appendFilter(STACK_KEY, POST_FILTER, params.postFilter);
    }

    void filtersFromRecipeParams(JoinRecipePayloadParams params, FilterReportBuilder reportBuilder) {
        if(params == null) {return;}

        // Same shape as vstack: one prefilter per virtual input, then the join's single post
        // filter.
        for(JoinRecipePayloadParams.InputDesc inputDesc : params.getVirtualInputs()) {
            reportBuilder.appendFilter(JOIN, PRE_FILTER, inputDesc.preFilter);
        }

        reportBuilder.appendFilter(JOIN, POST_FILTER, params.postFilter);
    }

    void filtersFromRecipeParams(GeoJoinRecipePayloadParams params, FilterReportBuilder reportBuilder) {
        if(params == null) {return;}

        // Geo-join inputs are iterated through the shared JoinInputDescBase type, which is enough
        // because only preFilter is read.
        for(JoinInputDescBase inputDesc : params.getVirtualInputs()) {
            reportBuilder.appendFilter(GEO_JOIN, PRE_FILTER, inputDesc.preFilter);
        }

        reportBuilder.appendFilter(GEO_JOIN, POST_FILTER, params.postFilter);
    }

    void filtersFromRecipeParams(SplitRecipePayloadParams params, FilterReportBuilder reportBuilder) {
        if(params == null) { return; }


        // The prefilter is added only when hasPrefilter() says so, so a split recipe without one
        // adds no PRE_FILTER entry.
        if(params.hasPrefilter()) {
            reportBuilder.appendFilter(SPLIT, PRE_FILTER, params.preFilter);
        }

        // Only FILTERS mode contributes split conditions. Each non-null filterSplits filter is
        // reported as a separate SPLITTING_MAIN_FILTER entry, and other modes report at most the
        // prefilter.
        if(SplitRecipePayloadParams.Mode.FILTERS.equals(params.mode)) {
            for(SplitRecipePayloadParams.FilterSplitDesc filterSplitDesc : params.filterSplits) {
                if(filterSplitDesc.filter != null) {
                    reportBuilder.appendFilter(SPLIT, SPLITTING_MAIN_FILTER, filterSplitDesc.filter);
                }
            }
        }
    }

    void filtersFromRecipeParams(UpdateRecipeParams params, FilterReportBuilder reportBuilder) {
        if(params == null) {return;}

        // The update recipe's single filter is reported under the push-to-editable unit, not under
        // its "update" type string.
        reportBuilder.appendFilter(PUSH_TO_EDITABLE_KEY, PUSH_TO_EDITABLE_MAIN_FILTER, params.filter);
    }

    /**
     * The unit is the recipeType built by the caller, possibly suffixed with the stats test type.
     * A selection filter is always reported as PRE_FILTER.
     */
    void filtersFromRecipeParams(EDARecipeParams params, FilterReportBuilder reportBuilder, String recipeType) {
        if(params == null) {return;}

        DatasetSelection datasetSelection = params.getDatasetSelection();
        if(datasetSelection != null && datasetSelection.filter != null) {
            reportBuilder.appendFilter(recipeType, PRE_FILTER, datasetSelection.filter);
        }
    }

    /**
     * Used only for the warning when EDA params fail to cast.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.usage");
}
