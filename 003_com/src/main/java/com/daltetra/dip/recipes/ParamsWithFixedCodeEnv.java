package com.daltetra.dip.recipes;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.server.services.TaggableObjectsService;

import java.util.List;

/** Recipe params that have a named code env */
public interface ParamsWithFixedCodeEnv {
    String getCodeEnvName();

    void setCodeEnvName(String name);

    /**
     * Collects the code env usages of these params for the given taggable object.
     */
    List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject taggableObject);
}
