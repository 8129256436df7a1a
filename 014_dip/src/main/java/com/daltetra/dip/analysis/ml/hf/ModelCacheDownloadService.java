/*
 * Implements IModelCacheDownloadService by forwarding each call unchanged to the injected
 * ModelCacheService, where download checks, local path lookups and base model key computation
 * actually happen. The progress-callback overload is overridden so the callback reaches
 * ModelCacheService; the interface default would ignore it.
 */
package com.daltetra.dip.analysis.ml.hf;

import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModelCacheDownloadService implements IModelCacheDownloadService {

    @Autowired private ModelCacheService modelCacheService;

    @Override
    public void downloadModelIfNeeded_Check(String modelPathSpec, AuthCtx authCtx, @Nullable String connection) throws Exception {
        modelCacheService.downloadModelIfNeeded_Check(modelPathSpec, authCtx, connection);
    }

    @Override
    public void downloadModelIfNeeded_Check(String modelPathSpec, AuthCtx authCtx, @Nullable String connection, Consumer<String> progressAppender) throws Exception {
        modelCacheService.downloadModelIfNeeded_Check(modelPathSpec, authCtx, connection, progressAppender);
    }

    /**
     * The declared exception is narrowed from Exception to IOException, matching what
     * ModelCacheService declares.
     */
    @Override
    public String getLocalModelPath(String modelPath) throws IOException {
        return modelCacheService.getLocalModelPath(modelPath);
    }

    @Override
    public String getBaseModelKey(String modelPathSpec) throws IOException {
        return modelCacheService.getBaseModelKey(modelPathSpec);
    }

}
