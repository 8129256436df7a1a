/*
 * Shared base for gen-AI evaluation recipe runners. The constructor takes the recipe from the job
 * activity's subgraph. Subclasses then call the helpers to resolve the recipe's input dataset and
 * optional outputs, to pick a worker count for RAGAS metrics, and to check custom metrics and
 * metric names before running. The validation helpers are static and stateless and report bad
 * configuration only by throwing, so a subclass should call them before starting any work.
 */
package com.daltetra.dip.recipes.nlp.evaluation;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.model.core.GenAiCustomEvaluationMetric;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.FinalCommitable;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dss.shadelibpoi.org.apache.commons.collections4.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract class for the gen genAIEvaluationRecipeRunner contains common fields.
 */
public abstract class AbstractGenAIEvaluationRecipeRunner implements InitializableAbortableRecipeRunner, RecipeRunnerWithPayload, FlowRunnable, FinalCommitable {

	/**
	 * Recipe, activity and subgraph are fixed at construction and shared with subclasses; the
	 * recipe is read from the subgraph rather than passed in separately.
	 */
	protected final FlowRecipe recipe;
	protected final JobActivity activity;
	protected final RecipeRunnableSubgraph subgraph;

	/**
	 * Spring fills this field only after the constructor returns, so getRecipeInputAndOutputs
	 * cannot be called from the constructor.
	 */
	@Autowired
    private DatasetsDAO datasetsDAO;

	public AbstractGenAIEvaluationRecipeRunner(JobActivity activity) {
		this.activity = activity;
		// The cast assumes the activity's subgraph is a recipe subgraph; any other kind fails here
		// with a ClassCastException.
		this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
		this.recipe =  this.subgraph.getRecipe();
		this.activity.initStatus();
	}

	/**
	 * Only inputDataset is always set; each of the other three is null when the recipe has no
	 * output in the matching role ("main", "metrics" or "evaluationStore").
	 */
	public record GenAiEvaluationRecipeInputAndOutputs(@NonNull Dataset inputDataset, @Nullable String outputDatasetSmartName, @Nullable String metricsDatasetSmartName, @Nullable AnyLoc evaluationStoreLoc) {}

	protected GenAiEvaluationRecipeInputAndOutputs getRecipeInputAndOutputs() throws IOException {
		// Reads the single input in the "main" role and loads its dataset definition through the
		// DAO, resolving its location against the recipe's project key.
		SerializedRecipe.RecipeInput recipeInput = this.recipe.getModel().getSingleInput("main");
		SerializedDataset serializedInputDataset = this.datasetsDAO.getMandatory(recipeInput.getLoc(this.recipe.getProjectKey()));
		Dataset inputDataset = Dataset.fromSerialized(serializedInputDataset);
		SerializedRecipe.RecipeOutput outputDatasetRO = this.recipe.getModel().getSingleOutputOrNull("main");
		String outputDatasetSmartName;
		if (outputDatasetRO != null) {
			// The smart name is computed relative to the recipe's own project key.
			outputDatasetSmartName = outputDatasetRO.getLoc(this.recipe.getProjectKey()).getSmartName(this.recipe.getProjectKey());
		} else {
			outputDatasetSmartName = null;
		}

		SerializedRecipe.RecipeOutput metricsDatasetRO = this.recipe.getModel().getSingleOutputOrNull("metrics");
		String metricsDatasetSmartName;
		if (metricsDatasetRO != null) {
			metricsDatasetSmartName = metricsDatasetRO.getLoc(this.recipe.getProjectKey()).getSmartName(this.recipe.getProjectKey());
		} else {
			metricsDatasetSmartName = null;
		}

		SerializedRecipe.RecipeOutput evaluationStoreRO = this.recipe.getModel().getSingleOutputOrNull("evaluationStore");
		AnyLoc evaluationStoreLoc;
		if (evaluationStoreRO != null) {
			// Unlike the two dataset outputs, the evaluation store is kept as a location rather
			// than turned into a smart name.
			evaluationStoreLoc = evaluationStoreRO.getLoc(this.recipe.getProjectKey());
		} else {
			evaluationStoreLoc = null;
		}
		return new GenAiEvaluationRecipeInputAndOutputs(inputDataset, outputDatasetSmartName, metricsDatasetSmartName, evaluationStoreLoc);

	}

	/**
	 * Get the maximum number of workers to generate ragas metric, based on the ragas metric computation definition
	 * @param descMaxWorkers the maximum number of workers defined in the metric creation params in advanced view
	 * @return the descMaxWorkers if not null, or, the property {@code dku.llmEvaluation.defaultRagasMaxWorkers} if it exists, else 9
	 */
	protected static int getRagasMaxWorkers(@Nullable Integer descMaxWorkers) {
		// Example: null reads the configured default, falling back to 9; 0 or -2 throws; 4 returns
		// 4 unchanged.
		if (descMaxWorkers == null) {
			return ApplicationConfigurator.getProperty("dku.llmEvaluation.defaultRagasMaxWorkers", 9);
		} else if (descMaxWorkers < 1) {
			throw new IllegalArgumentException("The max number of workers for RAGAS metric computation must be equal to or greater than 1. Please review your advanced recipe configuration.");
		} else {
			return descMaxWorkers;
		}
	}

	protected static void validateCustomMetrics(AuthCtx authCtx, Collection<GenAiCustomEvaluationMetric> customMetrics) throws UnauthorizedException {
		// The code permission check runs only when at least one custom metric exists, so runs
		// without custom metrics need no code permission.
		if (CollectionUtils.isNotEmpty(customMetrics)) {
			authCtx.failIfNoSafeCode("You do not have the required permission to run code");
		}
		List<GenAiCustomEvaluationMetric> wrongMinMax = customMetrics.stream()
				.filter(cm -> (cm.minValue != null && cm.maxValue != null && cm.minValue > cm.maxValue)).toList();
		if (!wrongMinMax.isEmpty()) {
			throw new IllegalArgumentException("Some Custom Metrics have a Minimum value greater than the Maximum value.");
		}
	}

    /**
     * Throw an explicit error if duplicate names are present in the USER-EDITABLE categories.
     * If the duplicate names are in non-editable categories, we throw an error featuring those,
     * to guide the user towards removing some Evaluation Traits or Metric Parameters.
     */
    protected static void validateNoDuplicateMetricNamesToBeRun(Collection<String> allMetricsColumns, Collection<String> userEditableNames) {
        // Example: columns [a, b, a, c, c] with editable [c] give duplicates {a, c}, and only c is
        // named in the error; with no editable match, both a and c are named.
        Set<String> duplicates = findDuplicateNames(allMetricsColumns);
        if (duplicates.isEmpty()) {
            return;
        }
        // A null editable list is treated as empty, so no duplicate counts as editable and all
        // duplicates get reported.
        Set<String> editable = new HashSet<>(userEditableNames == null ? List.of() : userEditableNames);
        List<String> shown = duplicates.stream().filter(editable::contains).toList();
        if (shown.isEmpty()) {
            shown = new ArrayList<>(duplicates);
        }
        List<String> rendered = shown.stream().map(AbstractGenAIEvaluationRecipeRunner::renderNameForMessage).toList();
        throw new IllegalConfigurationException("The recipe cannot run when multiple metrics or traits have the same name. Please rename : " + String.join(", ", rendered));
    }

    private static Set<String> findDuplicateNames(Collection<String> names) {
        if (names == null || names.isEmpty()) {
            return Set.of();
        }
        Map<String, Long> counts = names.stream()
                .collect(Collectors.groupingBy(Function.identity(), LinkedHashMap::new, Collectors.counting()));
        return counts.entrySet().stream()
                .filter(e -> e.getValue() > 1)
                .map(Map.Entry::getKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static String renderNameForMessage(String name) {
        // Blank names, including whitespace-only ones, would be invisible in the comma-joined
        // message, so a placeholder is shown instead.
        if (StringUtils.isBlank(name)) {
            return "<empty name>";
        }
        return  name;

    }
}
