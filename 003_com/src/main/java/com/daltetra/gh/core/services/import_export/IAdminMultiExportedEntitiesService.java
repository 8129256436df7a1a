/*
 * Admin-level import of several exported entities at once, each held in a MultiExportContainer,
 * started either through the API or by a plugin. Failures can surface as MultiImportException,
 * which carries the collected info messages. Separate parse methods turn current or legacy export
 * JSON into a migrated container.
 */
package com.daltetra.gh.core.services.import_export;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.import_export.MultiExportContainer;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

public interface IAdminMultiExportedEntitiesService {
    InfoMessage.InfoMessages importEntitiesByAPI(
        AuthCtx authCtx,
        List<MultiExportContainer> multiExportContainers
    ) throws IOException, MultiImportException;

    /**
     * The auth context is nullable for plugin imports. It is required for API imports.
     */
    InfoMessage.InfoMessages importEntitiesByPlugin(
        @Nullable AuthCtx authCtx,
        List<MultiExportContainer> multiExportContainers,
        String pluginId,
        boolean perPlanFolders
    ) throws IOException, MultiImportException;

    MultiExportContainer parseAndMigrateMultiExportContainer(JsonObject multiExportContainerJSON) throws IOException;

    /**
     * Returns null when the legacy JSON yields no container.
     */
    @Nullable MultiExportContainer parseAndMigrateLegacyExport(JsonObject legacyMultiExportContainerJSON) throws IOException;
}
