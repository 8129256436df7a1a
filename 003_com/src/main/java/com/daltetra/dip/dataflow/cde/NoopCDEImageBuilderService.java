/*
 * Implements the code-environment image builder contract with a method that does nothing, so
 * callers can invoke it when plugin code environments change and no image gets built.
 */
package com.daltetra.dip.dataflow.cde;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUtils;

public class NoopCDEImageBuilderService implements ICDEImageBuilderService {

    @Override
    public void buildIfNeededOnPluginCodeEnvChange(AuthCtx authCtx,
                                                   String pluginId,
                                                   DKUtils.SmartLogTailBuilder logTailBuilder,
                                                   InfoMessage.InfoMessages messages) {
        // no-op
    }
}
