/*
 * Defines the Spring-managed skill for building, evaluating and deploying ML models. One static
 * placeholder map, toolNamePlaceholders(), feeds both content() and renderReferenceContent(). As a
 * result, the main skill text and any reference content passed in resolve the same tool names,
 * recipe type labels and skill name. Loading it involves READ_CONF, a user profile that may read
 * project content, and the AIML permission category. A long keyword list and 24 unlocked tools
 * cover ML tasks, scoring, deployment and evaluation stores.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.models.SupportedRecipe;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildMLSkill extends CobuildSkill {

    public static final String SKILL_NAME = "ml-and-mlops";

    public CobuildMLSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        // In a text block the indentation shared by all lines is stripped. Because the closing
        // delimiter sits on its own line, the string ends with a newline.
        return """
            This skill explains how to build, train, deploy, score, evaluate and inspect Machine Learning models.
            It covers Prediction (Regression, Classification and Multi-target Regression), Clustering and Time Series Forecasting,
            ML and Standalone Evaluation recipes, and TABULAR Model Evaluation Stores (MES) and their evaluations.
            Besides working from an ML model, this skill can also use any dataset created by an (underlying) ML model.
            In such case, this skill can evaluate the model from those dataset(s), and, when several datasets are provided, compute data drift (drift in the input data of the model) and prediction drift (drift in the output data of the model)."
            You must read this skill before doing any ML work, interacting with ML Evaluation recipe or Standalone Evaluation Recipe,
            or interacting with TABULAR evaluation stores and their contents.
            """;
    }

    /**
     * Builds a fresh immutable map on every call. With more than ten pairs it needs Map.ofEntries,
     * and a duplicated key would throw IllegalArgumentException when the method is called rather
     * than when the class loads.
     */
    private static Map<String, String> toolNamePlaceholders() {
        // mlAndMlopsSkillName resolves to this class's own SKILL_NAME. The two recipe type entries
        // take the label fields of SupportedRecipe.ML_EVALUATION and STANDALONE_EVALUATION, so
        // changing those constants changes the rendered text without editing it.
        return Map.ofEntries(
                Map.entry("getSkillFileTool", "get_skill_reference_file"),
                Map.entry("mlAndMlopsSkillName", SKILL_NAME),
                Map.entry("mlEvaluationRecipeType", SupportedRecipe.ML_EVALUATION.label),
                Map.entry("standaloneEvaluationRecipeType", SupportedRecipe.STANDALONE_EVALUATION.label),
                Map.entry("createEvaluationRecipeTool", "create_evaluation_recipe"),
                Map.entry("createStandaloneEvaluationRecipeTool", "create_standalone_evaluation_recipe"),
                Map.entry("createEvaluationStoreTool", "create_evaluation_store"),
                Map.entry("createRecipeTool", "create_recipe"),
                Map.entry("getEvaluationTool", "get_evaluation"),
                Map.entry("getFlowOverviewTool", "get_flow_overview"),
                Map.entry("getRecipeDefinitionTool", "get_recipe_definition"),
                Map.entry("getRecipeTypeDocumentationTool", "get_recipe_type_documentation"),
                Map.entry("listEvaluationsTool", "list_evaluations"),
                Map.entry("listObjectsInZoneTool", "list_objects_in_zone"),
                Map.entry("patchRecipeDefinitionTool", "patch_recipe_definition"),
                Map.entry("createPredictionMLTaskTool", "create_prediction_ml_task"),
                Map.entry("createMultiTargetPredictionMLTaskTool", "create_multi_target_prediction_ml_task"),
                Map.entry("createClusteringMLTaskTool", "create_clustering_ml_task"),
                Map.entry("createForecastingMLTaskTool", "create_forecasting_ml_task"),
                Map.entry("createScoringRecipeTool", "create_scoring_recipe"),
                Map.entry("deployMLModelToFlowTool", "deploy_ml_model_to_flow"),
                Map.entry("getMLTaskModelsSummaryTool", "get_mltask_models_summary"),
                Map.entry("getMLTaskSettingsTool", "get_ml_task_settings"),
                Map.entry("getPredictionModelFullInfoTool", "get_prediction_model_full_info"),
                Map.entry("getSavedModelSummaryTool", "get_saved_model_summary"),
                Map.entry("listMLTaskSessionsTool", "list_ml_task_sessions"),
                Map.entry("listMLTasksTool", "list_ml_tasks"),
                Map.entry("patchMLTaskTool", "patch_ml_task"),
                Map.entry("patchModelUserMetaTool", "patch_model_user_meta"),
                Map.entry("setSavedModelActiveVersionTool", "set_saved_model_active_version"),
                Map.entry("trainMLTaskTool", "train_ml_task")
        );
    }

    @Override
    public String content() {
        // Placeholders with no key in the map are left exactly as written.
        return new StringSubstitutor(toolNamePlaceholders()).replace(staticSkillMdContent());
    }

    @Override
    public String renderReferenceContent(String content) {
        // Applies the same map to content supplied by the caller, so a reference file that uses
        // ${trainMLTaskTool} renders train_ml_task just as the main text does.
        // StringSubstitutor.replace returns null for a null input.
        return new StringSubstitutor(toolNamePlaceholders()).replace(content);
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        // Singular, plural, spaced and hyphenated spellings are separate entries, for example
        // "multi-target", "multi target" and "multi-output".
        return List.of(
                "forecast", "machine learning", "ml", "model", "training", "deployment",
                "prediction", "regression", "classification", "time series", "predict", "multi-target", "multi target", "multi-output", "multi output",
                "cluster", "clustering", "clusters", "segment", "segments", "segmentation", "anomaly", "anomalies", "outlier", "outliers",
                "score", "scoring", "evaluate", "drift", "evaluation", "evaluations", "store");
    }

    @Override
    public Set<CobuildPermissionCategory> getCategories() {
        // Set.of returns an immutable set holding only AIML.
        return Set.of(CobuildPermissionCategory.AIML);
    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        // Besides the ML task and evaluation tools, this list shares get_recipe_definition,
        // get_recipe_type_documentation and patch_recipe_definition with the flow skill.
        // create_recipe, get_flow_overview, list_objects_in_zone and get_skill_reference_file
        // appear in the placeholders but are not unlocked here.
        return List.of(
                "create_clustering_ml_task",
                "create_forecasting_ml_task",
                "create_multi_target_prediction_ml_task",
                "create_prediction_ml_task",
                "create_scoring_recipe",
                "deploy_ml_model_to_flow",
                "get_mltask_models_summary",
                "get_ml_task_settings",
                "get_prediction_model_full_info",
                "get_saved_model_summary",
                "list_ml_task_sessions",
                "list_ml_tasks",
                "patch_ml_task",
                "patch_model_user_meta",
                "set_saved_model_active_version",
                "train_ml_task",
                "create_evaluation_recipe",
                "create_standalone_evaluation_recipe",
                "create_evaluation_store",
                "list_evaluations",
                "get_evaluation",
                "get_recipe_definition",
                "get_recipe_type_documentation",
                "patch_recipe_definition"
        );
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
    }

    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
        // Holds one predicate, which passes only when the licensed profile's mayReadProjectContent
        // flag is true.
        return List.of(profile -> profile.mayReadProjectContent);
    }

}
