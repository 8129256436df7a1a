/*
 * Builds the settings for creating a managed output dataset from the creation options offered for
 * a project. buildOutputDatasetSettings delegates the connection choice to selectConnection, which
 * matches by id or name. It then fills the partitioning, format and type options from the offered
 * lists, taking the first entry of each. An unknown connection name raises a
 * CobuildToolValidationException whose message points the caller to list_connections.
 */
package com.daltetra.dip.server.cobuild.utils;

import com.daltetra.dip.recipes.ManagedDatasetsCreationService.ConnectionOption;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService.CreationOptions;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService.ManagedDatasetCreationSettings;
import com.daltetra.dip.server.cobuild.tools.CobuildTool.ToolExecutionContext;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.google.common.base.Preconditions;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class CobuildDatasetUtils {
    private CobuildDatasetUtils() {}

    public static ManagedDatasetCreationSettings buildOutputDatasetSettings(CreationOptions creationOptions,
                                                                           ToolExecutionContext context,
                                                                           @Nullable String connection,
                                                                           @Nullable String zone) {
        // This fails with IllegalArgumentException before the context or any option list is
        // touched.
        Preconditions.checkArgument(creationOptions != null, "Missing dataset creation options");

        ConnectionOption selectedConnection = selectConnection(context.projectKey(),
                                                               creationOptions.connections, connection);
        ManagedDatasetCreationSettings settings = new ManagedDatasetCreationSettings();
        settings.connectionId = selectedConnection.id;
        // With no input partitioning options the literal NP is used; otherwise the first offered
        // option wins.
        settings.partitioningOptionId = creationOptions.inputPartitionings.isEmpty() ? "NP"
            : creationOptions.inputPartitionings.get(0).id;
        if (selectedConnection.formats != null && !selectedConnection.formats.isEmpty()) {
            settings.specificSettings.formatOptionId = selectedConnection.formats.get(0).id;
        }
        // The type option is set only when more than one provider type is offered; with zero or
        // one it keeps its default.
        if (selectedConnection.fsProviderTypes != null && selectedConnection.fsProviderTypes.size() > 1) {
            settings.typeOptionId = selectedConnection.fsProviderTypes.get(0);
        }
        // A blank or whitespace-only zone becomes null, and surrounding whitespace is removed from
        // any other value.
        settings.zone = StringUtils.trimToNull(zone);
        return settings;
    }

    public static ConnectionOption selectConnection(String projectKey,
                                                    List<ConnectionOption> connections,
                                                    @Nullable String wantedConnectionName) {
        Preconditions.checkArgument(connections != null && !connections.isEmpty(), "No connections available");

        // A null or blank name picks the first connection, which the precondition guarantees
        // exists.
        if (StringUtils.isBlank(wantedConnectionName)) {
            return connections.get(0);
        }

        // The trimmed name is matched against both the id and the display name, and the first
        // connection in list order that matches either wins. For example, " db " selects a
        // connection whose id or name is db.
        String connectionName = StringUtils.trim(wantedConnectionName);
        return connections.stream()
            .filter(connection -> StringUtils.equals(connection.id, connectionName)
                || StringUtils.equals(connection.connectionName, connectionName))
            .findFirst()
            .orElseThrow(() -> new CobuildToolValidationException(String.format(
                "Connection '%s' is not available for dataset creation in project %s. Use %s to list available connections.",
                connectionName, projectKey, "list_connections")));
    }
}
