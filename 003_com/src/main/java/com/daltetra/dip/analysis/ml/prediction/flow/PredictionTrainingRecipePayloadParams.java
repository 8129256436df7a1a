/*
 * Holds the settings of a prediction training payload: how the split is used for training, the
 * backend and code environment, the preparation script and its expected output schema, the
 * resolved core, preprocessing and modeling params, assertions, plugins, and which version of a
 * partitioned source to train from. It also reports its code environment: getCodeEnvName and
 * setCodeEnvName read and write envName, and collectCodeEnvUsage reports that name only for
 * Python-based backends.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.recipes.ParamsWithFixedCodeEnv;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class PredictionTrainingRecipePayloadParams extends RecipePayloadParams implements ParamsWithFixedCodeEnv {
    public enum OperationMode {
        TRAIN_SPLITTED_ONLY, TRAIN_SPLITTED_AND_FULL, TRAIN_FULL_ONLY, TRAIN_KFOLD
    }

    public OperationMode operationMode = OperationMode.TRAIN_SPLITTED_ONLY;

    public SplitParams splitParams;

    public MLTask.BackendType backendType = MLTask.BackendType.PY_MEMORY;

    public MLSparkParams sparkParams = new MLSparkParams();
    /**
     * The code-env getter, setter and usage report all use this field; envSelection is not read
     * anywhere in this class.
     */
    public String envName;
    public CodeEnvSelection envSelection = new CodeEnvSelection();

    public SerializedShakerScript script;

    public Schema expectedPreparationOutputSchema;

    public ResolvedPredictionCoreParams core;

    public ResolvedPredictionPreprocessingParams preprocessing;

    public PreTrainPredictionModelingParams modeling;

    public MLAssertionsParams assertionsParams;

    public Map<String, MLPluginsService.PluginInfo> usedPlugins;

    /**
     * hasSource is true for every constant except NONE, so EXPLICIT_VERSION gives true and NONE
     * gives false.
     */
    public enum PartitionedTrainingSource {
        ACTIVE_VERSION, LATEST_VERSION, EXPLICIT_VERSION, NONE;
        public boolean hasSource() {
            return this != NONE;
        }
    };
    /**
     * With this default, partSource.hasSource() is true unless the field is changed.
     */
    public PartitionedTrainingSource partSource = PartitionedTrainingSource.ACTIVE_VERSION;
    public String partSourceVersionId;

    public String generatingModelId;

    @Override
    public String getCodeEnvName() {
        return envName;
    }

    @Override
    public void setCodeEnvName(String envName) {
        this.envName = envName;
    }

    @Override
    public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
        // Returns a new mutable list, which is empty rather than null when the backend is not
        // Python-based.
        List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
        if (backendType.isPythonBased()) {
            // envName is passed as it stands, even if null, and the usage is recorded as a recipe
            // under the object's project key and id.
            usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, envName, CodeEnvModel.EnvUsage.RECIPE, object.getProjectKey(), object.getId()));
        }
        return usages;
    }
}
