/*
 * Carries the data of an LLM saved model version: model type, description, version and creation
 * tags, train info, user metadata, Python agent settings, LLM saved-model info, deployment and
 * session date. Only fullModelId and trainInfo are exposed through the ModelSnippetData getters,
 * and the subclasses add settings for their own model types.
 */
package com.daltetra.dip.analysis.model.llm;

import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelVersionDeployment;
import com.daltetra.dip.analysis.model.ModelSnippetData;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.utils.JSON;

public class LLMModelSnippetData implements ModelSnippetData {
    @JSON.FileTransient public String fullModelId;
    public SavedModel.SavedModelType savedModelType;
    public String description;
    public VersionTag versionTag;
    public VersionTag creationTag;
    public ModelTrainInfo trainInfo;
    public ModelUserMeta userMeta;
    public SavedModel.PythonAgentSettings pythonAgentSettings;
    public LLMSavedModelInfo llmSMInfo;
    public LLMSavedModelVersionDeployment deployment;
    public long sessionDate;

    @Override
    public String getFullModelId() {
        return fullModelId;
    }

    @Override
    public ModelTrainInfo getTrainInfo() {
        return trainInfo;
    }
}
