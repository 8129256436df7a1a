/*
 * Recipe params whose code env is held as a CodeEnvSelection rather than a fixed env name.
 */
package com.daltetra.dip.recipes;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.server.services.TaggableObjectsService;

import java.util.List;

public interface ParamsWithSelectableCodeEnv {
    CodeEnvSelection getCodeEnvSelection();

    void setCodeEnvSelection(CodeEnvSelection codeEnvSelection);

    /**
     * Lists the code env usages these params incur for the given taggable object.
     */
    List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject taggableObject);
}
