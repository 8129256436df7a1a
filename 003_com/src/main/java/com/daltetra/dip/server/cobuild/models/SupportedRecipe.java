/*
 * Lists the recipe types that can be named as text, each with a lowercase label, optional aliases,
 * and the taggable types of its main input and main output. Lookups go through findFromType, which
 * matches a string exactly against each constant's label or aliases. fromType turns a miss into an
 * exception that lists every label, while getNormalizedType falls back to the string as given.
 * toInternalType maps each constant to the type string reported by its engine-side meta object.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.dataflow.exec.dataquality.ExtractFailedRowsRecipeMeta;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipeMeta;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipeMeta;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipeMeta;
import com.daltetra.dip.dataflow.exec.sampling.SamplingRecipeMeta;
import com.daltetra.dip.dataflow.exec.sort.SortRecipeMeta;
import com.daltetra.dip.dataflow.exec.split.SplitRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeMeta;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipeMeta;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipeMeta;
import com.daltetra.dip.dataflow.exec.window.WindowRecipeMeta;
import com.daltetra.dip.recipes.code.python.PythonRecipeMeta;
import com.daltetra.dip.recipes.nlp.evaluation.agent.AgentEvaluationRecipeMeta;
import com.daltetra.dip.recipes.shaker.ShakerRecipeMeta;
import com.daltetra.dip.server.services.ITaggingService;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

public enum SupportedRecipe {
    /* ========= Data Transformation ========= */

    DISTINCT("distinct", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),
    EXTRACT_FAILED_ROWS("extract_failed_rows", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),
    FUZZYJOIN("fuzzyjoin", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),
    GEOJOIN("geojoin", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),
    GROUPING("grouping", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),
    JOIN("join", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),
    PIVOT("pivot", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),
    PREPARE("prepare", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),
    PYTHON("python", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),
    SAMPLING("sampling", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),
    SORT("sort", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),
    SPLIT("split", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),
    SQL_QUERY("sql_query", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),
    SYNC("sync", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),
    TOPN("topn", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),
    VSTACK("vstack", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),
    WINDOW("window", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),


    /* ========= Model Evaluation ========= */

    ML_EVALUATION("evaluation", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.DATASET),

    /**
     * These two evaluation recipes write to a model evaluation store rather than a dataset; every
     * other constant takes and produces datasets.
     */
    STANDALONE_EVALUATION("standalone_evaluation", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.MODEL_EVALUATION_STORE),
    AGENT_EVALUATION("agent_evaluation", ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.MODEL_EVALUATION_STORE),

    ;
    /**
     * The label is what toString returns, what lookups match first and what error messages list.
     */
    public final String label;
    public final ITaggingService.TaggableType mainInputType;
    public final ITaggingService.TaggableType mainOutputType;

    /**
     * Arguments are the label followed by the taggable types of the main input and main output, in
     * that order.
     */
    SupportedRecipe(String label, ITaggingService.TaggableType mainInputType, ITaggingService.TaggableType mainOutputType) {
        this.label = label;
        this.mainInputType = mainInputType;
        this.mainOutputType = mainOutputType;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Aliases are extra accepted names, and most constants have none. Each call builds the list
     * again, and matching is case-sensitive, so "union" finds VSTACK while "Union" finds nothing.
     * Note that "filter" resolves to SAMPLING.
     */
    public List<String> aliases() {
        return
            switch (this) {
                case GROUPING -> List.of("group");
                case PREPARE -> List.of("shaker");
                case SAMPLING -> List.of("filter");
                case FUZZYJOIN -> List.of("fuzzy_join");
                case SQL_QUERY -> List.of("sql");
                case VSTACK -> List.of("stack", "union", "append");
                case AGENT_EVALUATION -> List.of("nlp_agent_evaluation");
                default -> List.of();
            };
    }

    /**
     * The switch has no default branch, so every constant needs a case here or the switch
     * expression does not compile. Label and internal type can differ, for example PREPARE maps to
     * the type of ShakerRecipeMeta.
     */
    public String toInternalType() {
        return switch (this) {
            case DISTINCT -> DistinctRecipeMeta.META.getType();
            case EXTRACT_FAILED_ROWS -> ExtractFailedRowsRecipeMeta.META.getType();
            case FUZZYJOIN -> FuzzyJoinRecipeMeta.META.getType();
            case GEOJOIN -> GeoJoinRecipeMeta.META.getType();
            case GROUPING -> GroupingRecipeMeta.META.getType();
            case JOIN -> JoinRecipeMeta.META.getType();
            case PIVOT -> PivotRecipeMeta.META.getType();
            case PREPARE -> ShakerRecipeMeta.META.getType();
            case PYTHON -> PythonRecipeMeta.META.getType();
            case SAMPLING -> SamplingRecipeMeta.META.getType();
            case SORT -> SortRecipeMeta.META.getType();
            case SPLIT -> SplitRecipeMeta.META.getType();
            case SQL_QUERY -> SQLQueryRecipeMeta.META.getType();
            case SYNC -> SyncRecipeMeta.META.getType();
            case TOPN -> TopNRecipeMeta.META.getType();
            case VSTACK -> VStackRecipeMeta.META.getType();
            case WINDOW -> WindowRecipeMeta.META.getType();
            case ML_EVALUATION -> PredictionRecipesMeta.EVALUATION_META.getType();
            case STANDALONE_EVALUATION -> PredictionRecipesMeta.STANDALONE_EVALUATION_META.getType();
            case AGENT_EVALUATION -> AgentEvaluationRecipeMeta.META.getType();
        };
    }

    /**
     * Resolves a label or alias to its constant; on a miss the message lists the labels in
     * declaration order, but not the aliases.
     */
    public static SupportedRecipe fromType(String type) throws NoSuchElementException {
        return findFromType(type).orElseThrow(
            () -> new NoSuchElementException(
                "Unsupported recipe type: %s. Supported recipe types: [%s]".formatted(
                    type,
                    Arrays.stream(SupportedRecipe.values()).map(r -> r.label).collect(Collectors.joining(", "))
                ))
        );
    }

    /**
     * Returns the canonical label for a known name, e.g. "union" gives "vstack" and "sql" gives
     * "sql_query", and returns an unrecognised string unchanged, e.g. "foo" stays "foo".
     */
    public static String getNormalizedType(String type) {
        return findFromType(type).map(supportedRecipe -> supportedRecipe.label).orElse(type);
    }

    /**
     * No alias equals another constant's label or alias, so at most one constant can match and
     * findAny's choice makes no difference.
     */
    private static Optional<SupportedRecipe> findFromType(String type) {
        return Arrays.stream(SupportedRecipe.values()).filter(m -> m.label.equals(type) || m.aliases().contains(type)).findAny();
    }
}
