/*
 * Carries the settings a clustering training recipe needs, including sampling, a preprocessing
 * script with its expected output schema, resolved preprocessing and modeling params, backend,
 * Spark and code env choices. The env name is read and written through one field, and
 * collectCodeEnvUsage reports it as a Python recipe usage only for the in-memory backend.
 */
package com.daltetra.dip.analysis.ml.clustering.flow;

import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringPreprocessingParams;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.recipes.ParamsWithFixedCodeEnv;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.google.common.collect.Lists;

import java.util.List;

public class ClusteringTrainingRecipePayloadParams extends RecipePayloadParams implements ParamsWithFixedCodeEnv {
    public ClusteringMLTask.ClusterSampling sampling;
    public SerializedShakerScript script; // Preprocessing
    public Schema expectedPreparationOutputSchema;

    public ResolvedClusteringPreprocessingParams preprocessing;
    public PreTrainClusteringModelingParams modeling;
    public MLTask.DiagnosticsSettings diagnosticsSettings;
    /**
     * Because of this default, a payload that never sets a backend is counted as using the Python
     * env.
     */
    public MLTask.BackendType backendType = MLTask.BackendType.PY_MEMORY;
    public MLSparkParams sparkParams = new MLSparkParams();
    public String envName;
    public CodeEnvSelection envSelection = new CodeEnvSelection();
    public String generatingModelId;
    public String modelVersionNamePrefix = "";

    @Override
    public String getCodeEnvName() {return envName;}

    @Override
    public void setCodeEnvName(String envName) {
        // Only envName changes here; envSelection is a separate field this setter leaves as it is.
        this.envName = envName;
    }

    @Override
    public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
        List<CodeEnvModel.CodeEnvUsage> codeEnvUsages = Lists.newArrayList();
        // Any backend other than PY_MEMORY gets an empty list, never null.
        if (backendType == MLTask.BackendType.PY_MEMORY) {
            // The usage is keyed by the given object's project key and id.
            codeEnvUsages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, this.envName, CodeEnvModel.EnvUsage.RECIPE, object.getProjectKey(), object.getId()));
        }
        return codeEnvUsages;
    }
}
