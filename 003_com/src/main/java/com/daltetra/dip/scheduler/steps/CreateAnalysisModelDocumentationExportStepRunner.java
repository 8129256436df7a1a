/*
 * Registers the "create_analysis_model_documentation_export" step type, reusing the parameter
 * class and runner of CreateModelDocumentationExportStepRunner. Its META descriptor derives the
 * step name and id from the model's full id and performs no plugin check.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.scheduler.scenarios.Scenario;

public class CreateAnalysisModelDocumentationExportStepRunner extends CreateModelDocumentationExportStepRunner {

    /**
     * Delegates all state to the parent constructor.
     */
    public CreateAnalysisModelDocumentationExportStepRunner(Scenario scenario, Step step, CreateModelDocumentationExportStepParams params) {
        super(scenario, step, params);
    }

    public static final StepMeta META = new StepMeta() {

        @Override
        public Class<? extends StepParams> paramsClass() {
            return CreateModelDocumentationExportStepParams.class;
        }

        @Override
        public String getType() {
            return "create_analysis_model_documentation_export";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new CreateModelDocumentationExportStepRunner(scenario, step, step.getParamsAs(CreateModelDocumentationExportStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            CreateModelDocumentationExportStepParams stepParams = step.getParamsAs(CreateModelDocumentationExportStepParams.class);
            String buildName = "export analysis model documentation";
            if (stepParams != null) {
                // Example: full model id M gives "export analysis model documentation M"; null
                // params leave the bare prefix.
                buildName += " " + stepParams.fullModelId;
            }
            return buildName;
        }

        @Override
        public String buildId(Step step) {
            CreateModelDocumentationExportStepParams stepParams = step.getParamsAs(CreateModelDocumentationExportStepParams.class);
            String buildId = "create_analysis_model_documentation_export";
            if (stepParams != null) {
                // Same pattern for the id, e.g. "create_analysis_model_documentation_export_M";
                // null params give only the prefix.
                buildId += "_" + stepParams.fullModelId;
            }
            return buildId;
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            // No plugin components are checked for this step type; the result is always null.
            return null;
        }
    };

}
