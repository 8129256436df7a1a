/*
 * Checks whether a code environment that a project refers to exists on this design node, by
 * looking up its description through the injected code-environments service.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class DesignNodeCodeEnvRemapper extends AbstractCodeEnvRemapper {
    @Autowired
    private DesignNodeCodeEnvsService codeEnvsService;

    public DesignNodeCodeEnvRemapper(AuthCtx authCtx, ProjectRemappingSettings settings, ExportedProject sourceExportedProject) {
        super(authCtx, settings, sourceExportedProject);
    }

    @Override
    protected boolean hasCodeEnv(CodeEnvModel.UsedCodeEnvRef codeEnv) throws IOException {
        // An environment counts as present only when a description is found for its language and
        // name; a null result means it is missing, and any IOException from the lookup passes to
        // the caller.
        return codeEnvsService.getEnvDesc(codeEnv.envLang, codeEnv.envName) != null;
    }
}
