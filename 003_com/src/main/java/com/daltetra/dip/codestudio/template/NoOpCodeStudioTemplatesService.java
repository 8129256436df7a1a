/*
 * Implements the templates service so that a code env update triggers no template rebuild: the
 * method returns at once and ignores all its arguments.
 */
package com.daltetra.dip.codestudio.template;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.security.AuthCtx;

public class NoOpCodeStudioTemplatesService implements ICodeStudioTemplatesService {
    @Override
    public void rebuildLinkedCodeStudioTemplate(AuthCtx authCtx, CodeEnvModel.EnvUpdateResult updateResult, CodeEnvModel.ContainerConfBearingDesc containerConfIfImageBuild, CodeEnvModel.EnvLang el, String envName) {
        /* No-op on purpose */
    }
}
