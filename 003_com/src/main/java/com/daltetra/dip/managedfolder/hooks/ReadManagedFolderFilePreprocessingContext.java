package com.daltetra.dip.managedfolder.hooks;

import com.daltetra.common.stereotype.PartOfPublicAPI;

/**
 * Immutable context describing a managed-folder file before its read preprocessing hooks run.
 *
 * @param itemPath source file path relative to the managed folder
 * @param connectionName DSS connection name
 * @param connectionPath connection-specific path or container
 * @param folderType DSS folder type
 * @param connectionType managed-folder connection type
 * @param sourceSize source file size in bytes
 */
@PartOfPublicAPI
public record ReadManagedFolderFilePreprocessingContext(
        String itemPath,
        String connectionName,
        String connectionPath,
        String folderType,
        String connectionType,
        long sourceSize
) {
}
