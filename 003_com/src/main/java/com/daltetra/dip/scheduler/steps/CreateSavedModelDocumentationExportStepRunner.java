/*
 * Registers the "create_saved_model_documentation_export" step type with the scheduler. The
 * subclass only forwards its constructor to the model documentation runner. Its META supplies the
 * params class to deserialize, the type string, a runner built for a step, and a display name and
 * id derived from the step's fullModelId.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.scheduler.scenarios.Scenario;

public class CreateSavedModelDocumentationExportStepRunner extends CreateModelDocumentationExportStepRunner{
    public CreateSavedModelDocumentationExportStepRunner(Scenario scenario, Step step,
            CreateModelDocumentationExportStepParams params) {
        super(scenario, step, params);
    }

    /**
     * Step descriptor for this step type. buildRunner constructs the model documentation runner
     * class directly, with the step's params read as CreateModelDocumentationExportStepParams.
     */
    public static final StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return CreateModelDocumentationExportStepParams.class;
        }
        @Override
        public String getType() {
            return "create_saved_model_documentation_export";
        }
        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new CreateModelDocumentationExportStepRunner(scenario, step, step.getParamsAs(CreateModelDocumentationExportStepParams.class));
        }
        @Override
        public String buildName(Step step) {
            CreateModelDocumentationExportStepParams stepParams = step.getParamsAs(CreateModelDocumentationExportStepParams.class);
            String buildName = "export saved model documentation";
            // Without params the name is just "export saved model documentation"; otherwise a
            // space and the fullModelId are appended.
            if (stepParams != null) {
                buildName += " " + stepParams.fullModelId;
            }
            return buildName;
        }
        @Override
        public String buildId(Step step) {
            CreateModelDocumentationExportStepParams stepParams = step.getParamsAs(CreateModelDocumentationExportStepParams.class);
            String buildId = "create_saved_model_documentation_export";
            // For example, fullModelId "m1" gives "create_saved_model_documentation_export_m1".
            if (stepParams != null) {
                buildId += "_" + stepParams.fullModelId;
            }
            return buildId;
        }
        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            // Always returns null; this step performs no plugin-component check.
            return null;
        }
    };

}
