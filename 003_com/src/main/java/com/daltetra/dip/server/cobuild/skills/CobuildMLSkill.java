/*
 * Defines the skill for building, training, deploying and reading the performance of prediction,
 * clustering and forecasting models. It fills two tool placeholders in the main skill text and two
 * others in whatever reference text is passed to renderReferenceContent. It lists fifteen tools
 * and eleven keywords for auto-selection, and requires WRITE_CONF on the project.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;

import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildMLSkill extends CobuildSkill {
    public static final String SKILL_NAME = "ml-and-mlops";

    @Override
    public String skillName() {
        return SKILL_NAME;
    }

    @Override
    public String description() {
        return "This skill explain how to build, train, deploy, and get performance information regarding Machine Learning models. This includes Prediction (Regression and Classification) and Time Series Forecasting. You must read this skill before doing any ML work";
    }

    @Override
    public String content() {
        // Only these two placeholders are mapped for the main text, so
        // ${getMLTaskModelsSummaryTool} written there would stay unreplaced; that key is handled
        // only by renderReferenceContent.
        return new StringSubstitutor(Map.of(
                "getSavedModelSummaryTool", "get_saved_model_summary",
                "deployMLModelToFlowTool", "deploy_ml_model_to_flow"
        )).replace(readSkill());
    }

    @Override
    public String renderReferenceContent(String content) {
        // Works on the text the caller passes in rather than on readSkill, mapping for example
        // ${getPredictionModelFullInfoTool} to get_prediction_model_full_info; unknown
        // placeholders pass through unchanged.
        return new StringSubstitutor(Map.of(
                "getMLTaskModelsSummaryTool", "get_mltask_models_summary",
                "getPredictionModelFullInfoTool", "get_prediction_model_full_info"
        )).replace(content);
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of(
                "forecast",
                "machine learning",
                "ml",
                "model",
                "training",
                "deployment",
                "prediction",
                "regression",
                "classification",
                "time series",
                "predict"
        );
    }

    @Override
    public List<String> getTools() {
        return List.of(
                "create_clustering_ml_task",
                "create_forecasting_ml_task",
                "create_prediction_ml_task",
                "create_scoring_recipe",
                "deploy_ml_model_to_flow",
                "get_mltask_models_summary",
                "get_ml_task_settings",
                "get_saved_model_summary",
                "list_ml_task_sessions",
                "list_ml_tasks",
                "patch_ml_task",
                "patch_model_user_meta",
                "set_saved_model_active_version",
                "train_ml_task",
                "what_if_ml_model"
        );
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        // Requires WRITE_CONF; the tool list above includes operations that create, patch, train
        // and deploy.
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }
}
