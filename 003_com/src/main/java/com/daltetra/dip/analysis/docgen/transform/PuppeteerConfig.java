/*
 * Defines the browser-automation recipes that capture pieces of the model report, design and
 * results pages. Each constant pairs an ordered list of steps (clicks, screenshots, text or JSON
 * extraction, page refresh, loaded-state reset, prepare-export calls) with a route suffix and a
 * DoctorPages section. The private static factories build each Step from a step type and a CSS
 * selector. The *WithState variants derive the selector from a state name and tag the step with
 * that same name. Constants that pass no page default to DoctorPages.REPORT, and INVALID carries
 * no data.
 */
package com.daltetra.dip.analysis.docgen.transform;

import com.daltetra.dip.analysis.docgen.model.PuppeteerStepType;
import com.daltetra.dip.graphicsexport.charts.execution.DomElementEnrichedExport;
import com.daltetra.dip.graphicsexport.charts.model.DoctorPages;

import java.util.Arrays;
import java.util.List;

/**
 * Every constant is built once at class initialization by calling the static factories below, so
 * each step list exists before any caller can reach it.
 */
public enum PuppeteerConfig {

    /**
     * Uses the three-argument constructor, so the page is DESIGN rather than the REPORT default.
     * The screenshot is chained with waitForAnimations.
     */
    TARGET_PROPORTION(
            steps(screenshot(".targetClassesDiscreteBarChart").waitForAnimations()),
            "learning", DoctorPages.DESIGN
    ),

    /**
     * Targets the parameters block by a plain class selector and sets no loaded-state field; the
     * C_ variant below targets an attribute and does set one.
     */
    CHOSEN_ALGORITHM_DETAILS_IMAGE(steps(screenshot(".model-info-page__algorithm_parameters")), "algorithm"),

    /**
     * screenshotWithState turns "mdg__clust-algorithm__algorithm-params" into the selector
     * "[mdg__clust-algorithm__algorithm-params]" and tags the step with the same name as its
     * loaded-state field.
     */
    C_CHOSEN_ALGORITHM_DETAILS_IMAGE(steps(screenshotWithState("mdg__clust-algorithm__algorithm-params")), "algorithm"),

    FEATURE_REDUCTION_IMAGE(
            steps(screenshot(".dkuform-horizontal").waitForAnimations()),
            "features-select",
            DoctorPages.DESIGN
    ),

    /**
     * The click on the dropdown item is listed before the screenshot. A step list reorder would
     * capture the grid container before that click.
     */
    HYPERPARAMETER_SEARCH(steps(
        click("[puppeteer-hook-dropdown] li .text"),
        screenshot("#gridSearchContainer").waitForAnimations()),
        "grid_search"
    ),
    /**
     * Shares the "grid_search" route with the image constant above but ends in a JSON extraction
     * instead of a screenshot.
     */
    HYPERPARAMETER_SEARCH_TABLE(steps(
        click("[puppeteer-hook-hyperparameters-grid-data]"),
        extractJsonWithState("mdg__grid-search__hyperparameter-search-table")),
        "grid_search"
    ),

    /**
     * Same step list as MC_CONFUSION_MATRIX; only the route suffix differs.
     */
    BC_CONFUSION_MATRIX(steps(
        screenshot(".confusion-matrix").waitForAnimations()),
        "bc_confusion"
    ),
    MC_CONFUSION_MATRIX(steps(
        screenshot(".confusion-matrix").waitForAnimations()),
        "mc_confusion"
    ),
    /**
     * Reuses the "bc_confusion" route, so cost-matrix capture runs on the same route as the binary
     * confusion matrix.
     */
    COST_MATRIX(steps(
        screenshot(".cost-matrix")),
        "bc_confusion"
    ),

    /**
     * The single-series case hard-codes index 0 in the state name, giving selector
     * "[mdg__model-info-page__timeseries-forecast-chart__0]".
     */
    TIMESERIES_FORECAST_CHART_SINGLE(steps(
       screenshotWithState("mdg__model-info-page__timeseries-forecast-chart__0")),
        "ts_forecast"
            ),
    /**
     * The state name embeds the CSS_PLACEHOLDER token, so both the selector and the loaded-state
     * field become "...forecast-chart__[#@#]" with the token nested inside the brackets.
     */
    TIMESERIES_FORECAST_CHART_MULTI(steps(
        screenshotWithState("mdg__model-info-page__timeseries-forecast-chart__[#@#]")
                .waitForAnimations()),
        "ts_forecast"
    ),

    DETAILED_METRICS_IMAGE(steps(
        screenshotWithState("mdg__clust-metrics__metric-table")),
        "detailed_metrics"
    ),

    R_DETAILED_METRICS_IMAGE(steps(
        screenshot("[puppeteer-hook-r-detailed-metrics-image]")),
        "performance-metrics"
    ),
    C_DETAILED_METRICS_IMAGE(steps(
        screenshot("[puppeteer-hook-c-detailed-metrics-image]")),
        "performance-metrics"),
    /**
     * Chaining withLoadedStateField with the bracket-free hook name gives the same selector and
     * field that extractJsonWithState would build from that name.
     */
    R_DETAILED_METRICS_TABLE(steps(
        extractJson("[puppeteer-hook-r-detailed-metrics-table-content-1]")
                .withLoadedStateField("puppeteer-hook-r-detailed-metrics-table-content-1")),
        "performance-metrics"
    ),
    /**
     * Alternates title text and table JSON for two tables, so extractions come in
     * title-then-content pairs, tables 1 then 2. MULTICLASS_C_DETAILED_METRICS_TABLE below has an
     * identical list.
     */
    BINARY_C_DETAILED_METRICS_TABLE(steps(
        extractText("[puppeteer-hook-c-detailed-metrics-table-title-1]"),
        extractJson("[puppeteer-hook-c-detailed-metrics-table-content-1]")
            .withLoadedStateField("puppeteer-hook-c-detailed-metrics-table-content-1"),
        extractText("[puppeteer-hook-c-detailed-metrics-table-title-2]"),
        extractJson("[puppeteer-hook-c-detailed-metrics-table-content-2]")
            .withLoadedStateField("puppeteer-hook-c-detailed-metrics-table-content-2")),
        "performance-metrics"
    ),
    MULTICLASS_C_DETAILED_METRICS_TABLE(steps(
        extractText("[puppeteer-hook-c-detailed-metrics-table-title-1]"),
        extractJson("[puppeteer-hook-c-detailed-metrics-table-content-1]")
            .withLoadedStateField("puppeteer-hook-c-detailed-metrics-table-content-1"),
        extractText("[puppeteer-hook-c-detailed-metrics-table-title-2]"),
        extractJson("[puppeteer-hook-c-detailed-metrics-table-content-2]")
            .withLoadedStateField("puppeteer-hook-c-detailed-metrics-table-content-2")),
        "performance-metrics"
    ),

    TIMESERIES_DETAILED_METRICS_TABLE(steps(
        extractJson("[puppeteer-hook-ts-detailed-metrics-table-content-1]")
            .withLoadedStateField("puppeteer-hook-ts-detailed-metrics-table-content-1")),
        "performance-metrics"
    ),
    /**
     * Uses the same state as DETAILED_METRICS_IMAGE, so one element yields both the screenshot and
     * this JSON table on the "detailed_metrics" route.
     */
    CLUSTERING_DETAILED_METRICS_TABLE(steps(extractJsonWithState("mdg__clust-metrics__metric-table")),
        "detailed_metrics"
    ),

    RESULT_TIMESERIES_RESAMPLING_TABLE(steps(
        extractJsonWithState("puppeteer-hook-ts-resampling")
        ),
        "resampling"
    ),

    /**
     * Produces two screenshots from one list, one per hook attribute, each waiting for animations.
     */
    LIFT_CURVE(steps(
        screenshot("[puppeteer-hook-1]").waitForAnimations(),
        screenshot("[puppeteer-hook-2]").waitForAnimations()),
        "bc_lift"
    ),

    /**
     * The loaded-state field "mdgDecisionChartReady" differs from the attribute in the selector,
     * so this step is built by hand rather than with screenshotWithState.
     */
    DECISION_CHART(steps(screenshot("[mdg-hook-decision-chart]").withLoadedStateField("mdgDecisionChartReady")), "bc_decision_chart"),

    ROC_CURVE(steps(
        screenshotWithState("mdg__c-roc-chart__chart")
            .waitForAnimations()),
        "c_roc"
    ),
    /**
     * Multiclass pattern shared by ROC, precision-recall and feature-effects curves: pick a class
     * from the dropdown, read the class-selector text, screenshot the chart, then refresh using
     * "[mdg__c-roc-chart__chart]", the same selector the screenshot step built.
     */
    ROC_CURVE_MULTICLASS(steps(
        click(".dropdown-menu.selectpicker li .text"),
        extractTextWithState("mdg__c-roc-chart__class-selector"),
        screenshotWithState("mdg__c-roc-chart__chart").waitForAnimations(),
        refreshPage("[mdg__c-roc-chart__chart]")),
        "c_roc"
    ),

    PR_CURVE(steps(
        screenshotWithState("mdg__c-precision_recall-chart__chart")
            .waitForAnimations()),
        "c_precision_recall"
    ),
    PR_CURVE_MULTICLASS(steps(
        click(".dropdown-menu.selectpicker li .text"),
        extractTextWithState("mdg__c-precision_recall-chart__class-selector"),
        screenshotWithState("mdg__c-precision_recall-chart__chart").waitForAnimations(),
        refreshPage("[mdg__c-precision_recall-chart__chart]")),
        "c_precision_recall"
    ),

    /**
     * The single-class density chart is a bare screenshot of hook 2, while the multiclass variant
     * below first resets the loaded state on that same hook.
     */
    DENSITY_GRAPH(steps(
        screenshot("[puppeteer-hook-2]")
            .waitForAnimations()),
        "c_density_chart"
    ),
    /**
     * The loaded-state reset on hook 2 comes before the class click. The text of hook 1 is read
     * after that click and before the hook 2 screenshot.
     */
    DENSITY_GRAPH_MULTICLASS(steps(
        resetLoadedState("[puppeteer-hook-2]"),
        click(".dropdown-menu.selectpicker li .text"),
        extractText("[puppeteer-hook-1]"),
        screenshot("[puppeteer-hook-2]").waitForAnimations()),
        "c_density_chart"
    ),

    ERROR_DISTRIBUTION_CHART(steps(screenshot("#errorDistributionChartContainer")), "r_error"),

    /**
     * Adds withBottomMargin(15) on top of the animation wait; R_SCATTER_CHART below applies the
     * same margin to its container.
     */
    C_SCATTER_CHART(steps(
        screenshotWithState("mdg__clust-scatter-plot__plot")
            .waitForAnimations().withBottomMargin(15)),
        "scatterplot-page"
    ),
    R_SCATTER_CHART(steps(
        screenshot("#scatterChartContainer")
            .waitForAnimations().withBottomMargin(15)),
        "r_scatter"
    ),

    /**
     * Both steps derive from one state name. The prepare-export function runs on
     * "[mdg__clust-heat-map__heat-map]" before that same element is screenshotted.
     */
    CLUSTER_HEAT_MAP_CHART(steps(
        executePrepareExportWithState("mdg__clust-heat-map__heat-map"),
        screenshotWithState("mdg__clust-heat-map__heat-map")),
        "heatmap"
    ),

    CALIBRATION_CHART(steps(screenshotWithState("mdg__c-calibration-chart__chart").waitForAnimations()), "c_calibration"),
    /**
     * Unlike the ROC and PR multiclass lists, this one resets the chart's loaded state first and
     * ends with the screenshot, with no refresh step.
     */
    CALIBRATION_CHART_MULTICLASS(steps(
        resetLoadedStateWithState("mdg__c-calibration-chart__chart"),
        click(".dropdown-menu.selectpicker li .text"),
        extractTextWithState("mdg__c-calibration-chart__class-selector"),
        screenshotWithState("mdg__c-calibration-chart__chart").waitForAnimations()),
        "c_calibration"
    ),

    /**
     * The prediction variant clicks the importance button before capturing; the clustering variant
     * below captures the same hook with no click.
     */
    PREDICTION_VARIABLE_IMPORTANCE(steps(
        click("[puppeteer-hook-variable-importance-button]"),
        screenshot("[puppeteer-hook-variable-importance]").waitForAnimations()),
        "feature_importance"
    ),
    CLUSTERING_VARIABLE_IMPORTANCE(steps(
        screenshot("[puppeteer-hook-variable-importance]").waitForAnimations()),
        "feature_importance"
    ),
    ABSOLUTE_IMPORTANCE(steps(
        screenshot("[puppeteer-hook-absolute-importance]").waitForAnimations()),
        "feature_importance"
    ),

    FEATURE_EFFECTS(steps(
        screenshotWithState("mdg__feat-effects-chart__chart").waitForAnimations()),
        "feature_importance"
    ),
    FEATURE_EFFECTS_MULTICLASS(steps(
        click(".mdg__feat-effects-chart__dropdown .dropdown-menu.selectpicker li .text"),
        extractTextWithState("mdg__feat-effects-chart__class-selector"),
        screenshotWithState("mdg__feat-effects-chart__chart").waitForAnimations(),
        refreshPage("[mdg__feat-effects-chart__chart]")),
        "feature_importance"
    ),

    /**
     * clickWithParameter marks the click as parameterized. The selector's title attribute holds
     * the CSS_PLACEHOLDER token where a column name would match.
     */
    FEATURE_DEPENDENCE(steps(
        clickWithParameter(".mdg__feat-dependence-chart__column-dropdown .dropdown-menu.selectpicker li .ml-col-select__item[title=\"[#@#]\"]"),
        screenshotWithState("mdg__feat-dependence-chart__chart").waitForAnimations()),
        "feature_importance"
    ),
    /**
     * Selects the column first, then a class, then reads the class label before screenshotting and
     * refreshing. This is the only feature-dependence list with two clicks.
     */
    FEATURE_DEPENDENCE_MULTICLASS(steps(
        clickWithParameter(".mdg__feat-dependence-chart__column-dropdown .dropdown-menu.selectpicker li .ml-col-select__item[title=\"[#@#]\"]"),
        click(".mdg__feat-dependence-chart__class-dropdown .dropdown-menu.selectpicker li .text"),
        extractTextWithState("mdg__feat-dependence-chart__class-selector"),
        screenshotWithState("mdg__feat-dependence-chart__chart").waitForAnimations(),
        refreshPage("[mdg__feat-dependence-chart__chart]")),
        "feature_importance"
    ),

    /**
     * The screenshot target is the bare CSS_PLACEHOLDER token, so no element is fixed here. The
     * loaded-state field "mdg__sessions__session-leaderboard" is set explicitly because the
     * selector carries no state name.
     */
    LEADERBOARD(steps(screenshot("[#@#]")
        .withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    /**
     * Template for every LEADERBOARD_<metric> constant below: open the filter with
     * ".filter-option", click the option whose puppeteer-hook equals the metric key, then
     * screenshot the placeholder target. All use the "sessions" route on the RESULTS page.
     */
    LEADERBOARD_ACCURACY(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"ACCURACY\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_PRECISION(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"PRECISION\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_RECALL(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"RECALL\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_F1(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"F1\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_COST_MATRIX(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"COST_MATRIX\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_LOG_LOSS(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"LOG_LOSS\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_ROC_AUC(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"ROC_AUC\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_AVERAGE_PRECISION(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"AVERAGE_PRECISION\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_CALIBRATION_LOSS(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"CALIBRATION_LOSS\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_CUMULATIVE_LIFT(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"CUMULATIVE_LIFT\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_EVS(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"EVS\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_MAPE(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"MAPE\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_MAE(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"MAE\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_MSE(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"MSE\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_RMSE(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"RMSE\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_RMSLE(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"RMSLE\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_R2(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"R2\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_MASE(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"MASE\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_SMAPE(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"SMAPE\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_MEAN_ABSOLUTE_QUANTILE_LOSS(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"MEAN_ABSOLUTE_QUANTILE_LOSS\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_MEAN_WEIGHTED_QUANTILE_LOSS(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"MEAN_WEIGHTED_QUANTILE_LOSS\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    /**
     * Same three steps as the other leaderboard constants, only written on one line.
     */
    LEADERBOARD_MSIS(steps(click(".filter-option"), click("[puppeteer-hook=\"MSIS\"]"), screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_ND(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"ND\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    /**
     * The constant name says correlation but the clicked hook value is "PEARSON".
     */
    LEADERBOARD_CORRELATION(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"PEARSON\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_SILHOUETTE(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"SILHOUETTE\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    LEADERBOARD_INERTIA(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"INERTIA\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),
    /**
     * The clicked hook value is "NB_CLUSTERS", not "CLUSTERS" as the constant name suggests.
     */
    LEADERBOARD_CLUSTERS(steps(
        click(".filter-option"),
        click("[puppeteer-hook=\"NB_CLUSTERS\"]"),
        screenshot("[#@#]").withLoadedStateField("mdg__sessions__session-leaderboard")),
        "sessions",
        DoctorPages.RESULTS
    ),

    /**
     * The selector "svg" is a bare tag selector and matches any svg element on the page. This
     * constant shares the "bc_confusion" route with the matrix captures.
     */
    METRICS(steps(screenshot("svg").waitForAnimations()), "bc_confusion"),

    CLUSTER_SUMMARY(steps(screenshotWithState("mdg__clustering-facts__clusters-table")), "summary"),

    INDIVIDUAL_EXPLANATIONS_IMAGE(
            steps(
                    screenshot("[puppeteer-hook-individual-explanations-chart]").waitForAnimations(),
                    screenshot("[puppeteer-hook-individual-explanations-results]").waitForAnimations()
            ),
            "individual_explanations"
    ),

    /**
     * Calls the prepare-export function and resets the chart's loaded state before the class
     * click. It then reads the class label and takes two screenshots, chart then results.
     */
    INDIVIDUAL_EXPLANATIONS_IMAGE_MULTICLASS(
            steps(
                    executePrepareExport("[puppeteer-hook-individual-explanations-chart]"),
                    resetLoadedState("[puppeteer-hook-individual-explanations-chart]"),
                    click(".dropdown-menu.selectpicker li .text"),
                    extractText("[puppeteer-hook-individual-explanations-class-label]"),
                    screenshot("[puppeteer-hook-individual-explanations-chart]").waitForAnimations(),
                    screenshot("[puppeteer-hook-individual-explanations-results]").waitForAnimations()
            ),
            "individual_explanations"
    ),

    RESULT_PARTITIONED_SUMMARY_IMAGE(
        steps(screenshot(".subpopulation-results")),
        "summary"
    ),

    DESIGN_HYPERPARAMETER_SEARCH_STRATEGY_IMAGE(
            steps(screenshot("[puppeteer-hook-hyperparameters-search-strategy]").waitForAnimations()),
            "hyperparameters",
            DoctorPages.DESIGN
    ),

    /**
     * The evaluation-validation constants all point at the same route on the DESIGN page and
     * differ only in which hook they capture. Only SPLITTING_IMAGE waits for animations.
     */
    SAMPLING_AND_SPLITTING_IMAGE(steps(screenshot("[puppeteer-hook-sampling-and-splitting]")), "evaluation-validation", DoctorPages.DESIGN),
    SAMPLING_IMAGE(steps(screenshot("[puppeteer-hook-sampling]")), "evaluation-validation", DoctorPages.DESIGN),
    SPLITTING_IMAGE(steps(screenshot("[puppeteer-hook-splitting]").waitForAnimations()), "evaluation-validation", DoctorPages.DESIGN),
    FORECASTING_PARAMETERS_IMAGE(steps(screenshotWithState("mdg__doctor-settings-page__forecast-explanation")), "evaluation-validation", DoctorPages.DESIGN),
    TRAIN_SET_IMAGE(steps(screenshot("[puppeteer-hook-3]")), "evaluation-validation", DoctorPages.DESIGN),
    TEST_SET_IMAGE(steps(screenshot("[puppeteer-hook-4]")), "evaluation-validation", DoctorPages.DESIGN),

    /**
     * ANOMALIES_PLOT, HIERARCHY_PLOT, RANDOM_FOREST and DECISION_TREE all capture the generic
     * "[puppeteer-hook]" attribute. The route suffix alone tells them apart.
     */
    ANOMALIES_PLOT(steps(screenshot("[puppeteer-hook]")), "anomalies"),
    HIERARCHY_PLOT(steps(screenshot("[puppeteer-hook]")), "hierarchy"),

    RANDOM_FOREST(steps(screenshot("[puppeteer-hook]").waitForAnimations()), "ensemble_summary"),
    DECISION_TREE(steps(screenshot("[puppeteer-hook]").waitForAnimations()), "tree_summary"),

    REGRESSION_COEFFICIENTS(steps(screenshot(".variable-coefs")), "coefficients"),

    DESIGN_WEIGHTING_STRATEGY_TEXT(steps(
            extractTextWithState("mdg__design-sample-weights__doctor-explanation")),
        "sample-weights",
        DoctorPages.DESIGN
    ),

    DESIGN_CALIBRATION_STRATEGY_TEXT(steps(
        extractTextWithState("mdg__design-calibration__doctor-explanation")),
        "calibration",
        DoctorPages.DESIGN
    ),

    /**
     * These three texts come from hooks 1, 2 and 3 on the shared "bc_confusion" route. Hook 3 is
     * also the selector RESULT_COST_MATRIX_TEXT reads.
     */
    RESULT_CONFUSION_MATRIX_TABLE_TEXT(steps(extractText("[puppeteer-hook-1]")), "bc_confusion"),
    RESULT_CONFUSION_MATRIX_METRICS_TEXT(steps(extractText("[puppeteer-hook-2]")), "bc_confusion"),
    RESULT_COST_MATRIX_TEXT(steps(extractText("[puppeteer-hook-3]")), "bc_confusion"),
    /**
     * The lift, density and error-distribution texts all read ".doctor-explanation" and differ
     * only by route.
     */
    RESULT_LIFT_CURVE_TEXT(steps(extractText(".doctor-explanation")), "bc_lift"),
    RESULT_DECISION_CHART_TEXT(steps(extractTextWithState("mdg__bc-decision-chart__doctor-explanation")), "bc_decision_chart"),
    RESULT_ROC_CURVE_TEXT(steps(extractTextWithState("mdg__c-roc-chart__doctor-explanation")), "c_roc"),
    RESULT_PR_CURVE_TEXT(steps(extractTextWithState("mdg__c-precision_recall-chart__doctor-explanation")), "c_precision_recall"),
    RESULT_DENSITY_CHART_TEXT(steps(extractText(".doctor-explanation")), "c_density_chart"),
    RESULT_ERROR_DISTRIBUTION_TEXT(steps(extractText(".doctor-explanation")), "r_error"),
    RESULT_CALIBRATION_TEXT(steps(extractTextWithState("mdg__c-calibration-chart__doctor-explanation")), "c_calibration"),
    RESULT_PREPARE_STEPS_TABLE(steps(extractJson("[puppeteer-hook]")), "preparation"),
    INDIVIDUAL_EXPLANATIONS_TEXT(steps(extractText(".doctor-explanation--explanations")), "individual_explanations"),


    /**
     * The click target is the bare CSS_PLACEHOLDER token, so the chosen algorithm's element is not
     * fixed in this enum. The description is read only after that click.
     */
    DESIGN_CHOSEN_ALGORITHM_SEARCH_STRATEGY_TEXT(
            steps(
                    click("[#@#]"),
                    extractTextWithState("mdg__design-algorithms__algorithm-description")
            ),
        "algorithms",
        DoctorPages.DESIGN
    ),

    DESIGN_CHOSEN_ALGORITHM_SEARCH_STRATEGY_IMAGE(
            steps(
                    click("[#@#]"),
                    screenshotWithState("mdg__design-algorithms__algorithm-params").waitForAnimations()
            ),
        "algorithms",
        DoctorPages.DESIGN
    ),

    /**
     * Chains waitForAnimations onto a JSON extraction, which the other table constants do not do.
     */
    DESIGN_CHOSEN_ALGORITHM_SEARCH_STRATEGY_TABLE(
            steps(
                    click("[#@#]"),
                    extractJsonWithState("mdg__design-algorithms__algorithm-params").waitForAnimations()
            ),
            "algorithms",
            DoctorPages.DESIGN
    ),

    /**
     * ":not([#@#])" restricts the click to checked algorithm items that do not match the
     * placeholder attribute. Title, description and parameter capture follow the click.
     */
    DESIGN_OTHER_ALGORITHMS_SEARCH_STRATEGY_IMAGE(
            steps(
                    click(".algorithm-item.checked-algorithm-item:not([#@#]) .alg-name"),
                    extractTextWithState("mdg__design-algorithms__algorithm-title"),
                    extractTextWithState("mdg__design-algorithms__algorithm-description"),
                    screenshotWithState("mdg__design-algorithms__algorithm-params").waitForAnimations()
            ),
            "algorithms",
            DoctorPages.DESIGN
    ),

    /**
     * Same selector as the image variant above, but the click itself also waits for animations and
     * the parameters are taken as JSON.
     */
    DESIGN_OTHER_ALGORITHMS_SEARCH_STRATEGY_TABLE(
            steps(
                    click(".algorithm-item.checked-algorithm-item:not([#@#]) .alg-name").waitForAnimations(),
                    extractTextWithState("mdg__design-algorithms__algorithm-title"),
                    extractTextWithState("mdg__design-algorithms__algorithm-description"),
                    extractJsonWithState("mdg__design-algorithms__algorithm-params").waitForAnimations()
            ),
            "algorithms",
            DoctorPages.DESIGN
    ),

    /**
     * Clicks ".cluster" before capturing the summary detail, so the detail panel is taken after
     * that click.
     */
    RESULT_CLUSTER_DESCRIPTION_IMAGE(
            steps(
                    click(".cluster"),
                    screenshotWithState("mdg__clustering-facts__summary-detail")),
            "summary"
    ),

    CHOSEN_ALGORITHM_DETAILS_TABLE(steps(extractJson(".model-info-page__algorithm_parameters")), "algorithm"),

    C_CHOSEN_ALGORITHM_DETAILS_TABLE(steps(extractJsonWithState("mdg__clust-algorithm__algorithm-params")), "algorithm"),

    AUTOARIMA_ORDERS_SINGLE_TABLE(steps(extractJson("[puppeteer-hook-autoarima-orders-table]")), "autoarima_orders"),

    /**
     * Built by the no-argument constructor, so getStepList, routeSuffix and doctorPage are all
     * null for this constant.
     */
    INVALID
    ;

    /**
     * Both constants hold the same token. The constant declarations above write "[#@#]" literally
     * instead of referring to these names.
     */
    public static final String CSS_PLACEHOLDER = "[#@#]";
    public static final String CSS_PLACEHOLDER_PUPPETEER = "[#@#]";

    /**
     * Wraps EXECUTE_PREPARE_EXPORT_FUNCTION; the selector is passed through as given.
     */
    private static DomElementEnrichedExport.Target.Step executePrepareExport(String cssSelector) {
        return addStep(PuppeteerStepType.EXECUTE_PREPARE_EXPORT_FUNCTION, cssSelector);
    }

    /**
     * Brackets the state name into an attribute selector and passes the same name as the
     * loaded-state field. Example: "mdg__clust-heat-map__heat-map" gives
     * "[mdg__clust-heat-map__heat-map]".
     */
    private static DomElementEnrichedExport.Target.Step executePrepareExportWithState(String state) {
        return executePrepareExport("[" + state + "]").withLoadedStateField(state);
    }

    private static DomElementEnrichedExport.Target.Step click(String cssSelector) {
        return addStep(PuppeteerStepType.CLICK, cssSelector);
    }

    /**
     * Builds a plain CLICK step, then calls withParameter on it. FEATURE_DEPENDENCE and
     * FEATURE_DEPENDENCE_MULTICLASS both use it with a selector containing the placeholder token.
     */
    private static DomElementEnrichedExport.Target.Step clickWithParameter(String cssSelector) {
        return click(cssSelector).withParameter();
    }

    /**
     * REFRESH steps take a selector like every other step. The multiclass constants pass the
     * bracketed chart state here.
     */
    private static DomElementEnrichedExport.Target.Step refreshPage(String cssSelector) {
        return addStep(PuppeteerStepType.REFRESH, cssSelector);
    }

    private static DomElementEnrichedExport.Target.Step resetLoadedState(String cssSelector) {
        return addStep(PuppeteerStepType.RESET_LOADED_STATE, cssSelector);
    }

    /**
     * Same bracket-and-tag pattern as the other *WithState helpers, applied to RESET_LOADED_STATE.
     */
    private static DomElementEnrichedExport.Target.Step resetLoadedStateWithState(String state) {
        return resetLoadedState("[" + state + "]").withLoadedStateField(state);
    }

    private static DomElementEnrichedExport.Target.Step screenshot(String cssSelector) {
        return addStep(PuppeteerStepType.SCREENSHOT, cssSelector);
    }

    /**
     * Builds "[" + state + "]" and sets the loaded-state field to the unbracketed state, so
     * selector and field always name the same attribute.
     */
    private static DomElementEnrichedExport.Target.Step screenshotWithState(String state) {
        return screenshot("[" + state + "]").withLoadedStateField(state);
    }

    private static DomElementEnrichedExport.Target.Step extractText(String cssSelector) {
        return addStep(PuppeteerStepType.TEXT_EXTRACTION, cssSelector);
    }
    /**
     * Text extraction with the selector and loaded-state field both derived from one state name.
     */
    private static DomElementEnrichedExport.Target.Step extractTextWithState(String state) {
        return extractText("[" + state + "]").withLoadedStateField(state);
    }

    private static DomElementEnrichedExport.Target.Step extractJson(String cssSelector) {
        return addStep(PuppeteerStepType.JSON_EXTRACTION, cssSelector);
    }

    /**
     * JSON extraction with the selector and loaded-state field both derived from one state name.
     */
    private static DomElementEnrichedExport.Target.Step extractJsonWithState(String state) {
        return extractJson("[" + state + "]").withLoadedStateField(state);
    }

    /**
     * Single point where every Step is constructed. Each factory above passes its step type and
     * selector through here.
     */
    private static DomElementEnrichedExport.Target.Step addStep(PuppeteerStepType type,
                                                                String cssSelector) {
        return new DomElementEnrichedExport.Target.Step(type, cssSelector);
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the varargs array: set works, but add and
     * remove throw UnsupportedOperationException.
     */
    private static List<DomElementEnrichedExport.Target.Step> steps(DomElementEnrichedExport.Target.Step... stepArray) {
        return Arrays.asList(stepArray);
    }


    /**
     * Used only by INVALID. It leaves the page, route and step list null rather than defaulting
     * them.
     */
    PuppeteerConfig() {
        this.doctorPage = null;
        this.routeSuffix = null;
        this.stepList = null;
    }

    /**
     * Used by constants that name their page explicitly, DESIGN or RESULTS.
     */
    PuppeteerConfig(List<DomElementEnrichedExport.Target.Step> stepList, String routeSuffix, DoctorPages doctorPage) {
        this.doctorPage = doctorPage;
        this.routeSuffix = routeSuffix;
        this.stepList = stepList;
    }

    /**
     * Two-argument form used by most constants; it fixes the page to DoctorPages.REPORT.
     */
    PuppeteerConfig(List<DomElementEnrichedExport.Target.Step> stepList, String routeSuffix) {
        this.doctorPage = DoctorPages.REPORT;
        this.routeSuffix = routeSuffix;
        this.stepList = stepList;
    }

    /**
     * Returns the stored list itself, which is the fixed-size list from steps, or null for
     * INVALID.
     */
    public List<DomElementEnrichedExport.Target.Step> getStepList() {
        return stepList;
    }

    /**
     * The fields are declared after the constructors; Java allows this because the constructors
     * assign them.
     */
    private final List<DomElementEnrichedExport.Target.Step> stepList;
    /**
     * Route segment for the constant's step list. Several constants share a value, for example
     * "bc_confusion", "performance-metrics" and "sessions".
     */
    public final String routeSuffix;
    /**
     * Page section the route belongs to: REPORT by default, DESIGN or RESULTS when given, null
     * only for INVALID.
     */
    public final DoctorPages doctorPage;
}
