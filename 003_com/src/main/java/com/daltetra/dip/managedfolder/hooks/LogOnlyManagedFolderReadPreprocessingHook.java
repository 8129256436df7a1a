/*
 * Sample read preprocessing hook that logs each callback with the file context and otherwise
 * leaves the data untouched, so reads behave as with no hook except for the reported size.
 */
package com.daltetra.dip.managedfolder.hooks;

import com.daltetra.dip.utils.DKULogger;

import java.io.InputStream;

public class LogOnlyManagedFolderReadPreprocessingHook extends ReadManagedFolderFilePreprocessingHook {
    private static final DKULogger logger = DKULogger.getLogger("dku.managedfolder.hooks.sample");

    @Override
    public InputStream getInputDecompressedStream(ReadManagedFolderFilePreprocessingContext context, InputStream stream) throws Exception {
        logger.infoV(
                "*** getInputDecompressedStream itemPath=%s connectionName=%s connectionPath=%s folderType=%s connectionType=%s sourceSize=%s",
                context.itemPath(),
                context.connectionName(),
                context.connectionPath(), 
                context.folderType(),
                context.connectionType(),
                context.sourceSize()
        );
        return stream;
    }

    /**
     * Overrides the base default, which would route head reads through getInputDecompressedStream,
     * so a head read logs only this line.
     */
    @Override
    public InputStream getInputDecompressedStreamHead(ReadManagedFolderFilePreprocessingContext context, InputStream stream, long targetSize) throws Exception {
        logger.infoV(
                "*** getInputDecompressedStreamHead itemPath=%s connectionName=%s connectionPath=%s folderType=%s connectionType=%s sourceSize=%s targetSize=%s",
                context.itemPath(),
                context.connectionName(),
                context.connectionPath(), 
                context.folderType(),
                context.connectionType(),
                context.sourceSize(),
                targetSize
        );
        // targetSize is only logged; the stream is not cut to that length here.
        return stream;
    }

    @Override
    public long getTransformedSize(ReadManagedFolderFilePreprocessingContext context) {
        logger.infoV("*** getTransformedSize ***");
        // Reporting the source size replaces the base UNKNOWN_TRANSFORMED_SIZE, which matches the
        // data only because no bytes are changed.
        return context.sourceSize();
    }
}
