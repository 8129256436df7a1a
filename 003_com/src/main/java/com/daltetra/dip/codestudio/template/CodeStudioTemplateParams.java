package com.daltetra.dip.codestudio.template;

import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.variables.VariablesContext;

import java.util.List;

/**
 * Base parameters with no-op defaults. Subclasses override only the hooks they need.
 */
public class CodeStudioTemplateParams {

    /**
     * Called when creating a new Code Studio template.
     */
    public void newTemplateInitialization() {
        // No-op by default
    }

    /**
     * Verify the validity of the Code Studio parameters.
     *
     * @throws Exception When the parameters are in error.
     */
    public void checkParamsValid(VariablesContext templateVariablesContext) throws Exception {
        // No-op by default
    }

    /**
     * @return the list of zones for which sync is requested
     */
    public List<CodeStudioMeta.SyncZoneInstance> getSyncedZones() {
        // An empty list means no zone is synced.
        return List.of();
    }
}
