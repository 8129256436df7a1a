package com.daltetra.dip.codestudio.template;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.security.AuthCtx;

/**
 * Hook run after a code env update, so templates built on that env can be rebuilt.
 */
public interface ICodeStudioTemplatesService {
    /**
     * Called when a code env is updated, to rebuild the Code Studio templates linked to it.
     */
    void rebuildLinkedCodeStudioTemplate(AuthCtx authCtx, CodeEnvModel.EnvUpdateResult updateResult, CodeEnvModel.ContainerConfBearingDesc containerConfIfImageBuild, CodeEnvModel.EnvLang el, String envName);
}
