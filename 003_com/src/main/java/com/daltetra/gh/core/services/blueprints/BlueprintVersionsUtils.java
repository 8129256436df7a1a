package com.daltetra.gh.core.services.blueprints;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.utils.IdentifiersUtils;

/**
 * Helpers on blueprint versions shared by the admin services.
 */
public class BlueprintVersionsUtils {

    /**
     * Only custom blueprint versions are edited by users: system- and plugin-provided ones are not.
     */
    public static boolean blueprintVersionIsNotEditable(BlueprintVersionId blueprintVersionId) {
        return !IdentifiersUtils.isValidCustomBlueprintVersionId(blueprintVersionId.versionId);
    }
}
