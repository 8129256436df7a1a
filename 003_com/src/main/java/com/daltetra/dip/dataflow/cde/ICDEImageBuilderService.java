package com.daltetra.dip.dataflow.cde;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUtils;

/**
 * Builds the image of the containerized engine again when what goes in it changes.
 */
public interface ICDEImageBuilderService {
    public void buildIfNeededOnPluginCodeEnvChange(AuthCtx authCtx, String pluginId, DKUtils.SmartLogTailBuilder logTailBuilder,
            InfoMessage.InfoMessages messages) throws Exception;
}
