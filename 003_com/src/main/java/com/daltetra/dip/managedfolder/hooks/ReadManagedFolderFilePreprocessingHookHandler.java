/*
 * Applies an optional, configurable read preprocessing hook to a managed-folder file stream. On
 * every call the hook class name is read from application params and instantiated by reflection.
 * The hook is given a context built from the folder config and the stream size, and is asked to
 * wrap the stream. With no usable hook, the original stream passes through.
 */
package com.daltetra.dip.managedfolder.hooks;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.utils.DKULogger;

import org.apache.commons.lang.StringUtils;

public class ReadManagedFolderFilePreprocessingHookHandler {

    public static final String HOOK_CLASS_PROPERTY = "dku.managedfolder.readFilePreprocessingHookClass";

    public static EnrichedInputStream onBeforeManagedFolderReadFile(String itemPath,
                                                                    AbstractFSDatasetHandler.AbstractFSConfig fsConfig,
                                                                    String folderType,
                                                                    String connectionType,
                                                                    EnrichedInputStream stream) throws Exception {
        // A fresh hook instance per file read. Null covers both an unset property and a failed
        // instantiation.
        ReadManagedFolderFilePreprocessingHook hook = newHook();
        if (hook == null) {
            return stream;
        }

        // stream.size() is read here, before any wrapping, so the context carries the
        // untransformed size; an IOException from it propagates.
        ReadManagedFolderFilePreprocessingContext context = new ReadManagedFolderFilePreprocessingContext(
                itemPath,
                fsConfig.getConnection(),
                fsConfig.path,
                folderType,
                connectionType,
                stream.size()
        );
        EnrichedInputStream hookedStream = hook.onBeforeReadManagedFolderFile(context, stream);
        // A hook returning null is treated as declining, not as an error.
        return hookedStream == null ? stream : hookedStream;
    }

    private static ReadManagedFolderFilePreprocessingHook newHook() {
        String clazzName = DKUApp.getParams().getParam(HOOK_CLASS_PROPERTY);
        if (StringUtils.isBlank(clazzName)) {
            return null;
        }

        try {
            // A class that does not extend the hook type fails the cast inside this try, and is
            // logged and ignored like a missing class.
            Class<ReadManagedFolderFilePreprocessingHook> clazz = (Class<ReadManagedFolderFilePreprocessingHook>) Class.forName(clazzName);
            return clazz.newInstance();
        } catch (Exception e) {
            logger.warn("Failed to instantiate read managed folder file preprocessing hook", e);
            return null;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.managedfolder.hooks");
}
