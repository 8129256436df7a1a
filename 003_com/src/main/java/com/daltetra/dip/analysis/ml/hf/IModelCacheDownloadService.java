/*
 * Declares how callers make sure a model is cached locally, then find its local path or base model
 * key.
 */
package com.daltetra.dip.analysis.ml.hf;

import com.daltetra.dip.security.AuthCtx;

import javax.annotation.Nullable;

public interface IModelCacheDownloadService {
    void downloadModelIfNeeded_Check(String modelKey, AuthCtx authCtx, @Nullable String connectionName) throws Exception;
    String getLocalModelPath(String modelKey) throws Exception;
    String getBaseModelKey(String modelKey) throws Exception;
}
