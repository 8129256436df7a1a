/*
 * Locates the on-disk model cache under a fixed application directory and hands it out as a
 * NativeFS store. It creates the directory on first use if it is missing. A static check tests
 * whether a file lies inside that same root. The root is resolved once, when the class loads, and
 * shared by every instance and by the static method.
 */
package com.daltetra.dip.analysis.ml.hf;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class ModelCacheDataProvider {
    /**
     * Static and resolved once, so the bean method and the static containment check always agree
     * on the root.
     */
    private static final File MODEL_CACHE_ROOT_DIRECTORY = DKUApp.getFile("model_cache", "hf");

    public NativeFS getCacheData() throws IOException {
        // Created lazily on every call that finds the directory absent, so removing it at runtime
        // is repaired on the next access.
        if(!MODEL_CACHE_ROOT_DIRECTORY.isDirectory()) {
            logger.info("Creating model cache data store: " + MODEL_CACHE_ROOT_DIRECTORY.getPath());
            DKUFileUtils.mkdirs(MODEL_CACHE_ROOT_DIRECTORY);
        }
        
		return NativeFS.from(MODEL_CACHE_ROOT_DIRECTORY)
                    .skipFileTypeCheck(false)
                    .atomicWrite(true)
                    .build();
    }
    
    /**
     * Static so callers can check a path without obtaining the bean; delegates to DKUFileUtils
     * with the cache root as the container.
     */
    public static boolean isWithinModelCacheFollowLinks(File file) throws IOException {
        return DKUFileUtils.isWithinFollowLinks(MODEL_CACHE_ROOT_DIRECTORY, file);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.modelcache");
}
