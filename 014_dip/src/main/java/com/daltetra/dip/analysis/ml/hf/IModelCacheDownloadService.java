package com.daltetra.dip.analysis.ml.hf;

import com.daltetra.dip.security.AuthCtx;

import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Model cache operations keyed by a model path spec. connection may be null.
 */
public interface IModelCacheDownloadService {

    /** Fetch a model into local cache, if it isn't there yet. */
    void downloadModelIfNeeded_Check(String modelPathSpec, AuthCtx authCtx, @Nullable String connection) throws Exception;

    /** same as above, with download progress callback */
    default void downloadModelIfNeeded_Check(String modelPathSpec, AuthCtx authCtx, @Nullable String connection, Consumer<String> progressAppender) throws Exception {
        // The default drops progressAppender, so implementations that report progress must
        // override this overload.
        downloadModelIfNeeded_Check(modelPathSpec, authCtx, connection);
    }

    /** Get local path of a model in the cache */
    String getLocalModelPath(String modelPath) throws Exception;

    /** Get the base model key of a model spec */
    String getBaseModelKey(String modelPathSpec) throws Exception;

}
