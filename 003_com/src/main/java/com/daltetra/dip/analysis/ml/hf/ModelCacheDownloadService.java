/*
 * Runs the model cache interface in this process as a Spring service, handing each of the three
 * calls unchanged to the injected ModelCacheService. By contrast, JEKModelCacheDownloadService
 * reaches the same operations through local intercom HTTP requests. Exceptions from the delegate
 * pass straight through.
 */
package com.daltetra.dip.analysis.ml.hf;

import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModelCacheDownloadService implements IModelCacheDownloadService {
    /**
     * Injected by Spring; an instance built with new would have this null and fail on the first
     * call.
     */
    @Autowired
    private ModelCacheService modelCacheService;

    @Override
    public void downloadModelIfNeeded_Check(String modelKey, AuthCtx authCtx, @Nullable String connectionName) throws Exception {
        modelCacheService.downloadModelIfNeeded_Check(modelKey, authCtx, connectionName);
    }

    @Override
    public String getLocalModelPath(String modelKey) throws IOException {
        return modelCacheService.getLocalModelPath(modelKey);
    }

    @Override
    public String getBaseModelKey(String modelKey) throws IOException {
        return modelCacheService.getBaseModelKey(modelKey);
    }
}
