/*
 * Lists the connections visible to the calling user, sorted by name ignoring case, each with its
 * type, an optional description and a catalog indexing state. execute reads the user-scoped names
 * and types and the full connection definitions in two separate read transactions, and takes
 * indexing metadata from the metadata service. It then joins all three by connection name in
 * mapConnection. Running the tool needs the WRITE_CONF project privilege and a licensed profile
 * that may write project content.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.dao.ConnectionMetadataDAO;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.services.ConnectionMetadataService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListConnectionsTool extends CobuildTool<NoInput, CobuildListConnectionsTool.Result> {
    public static final String TOOL_NAME = "list_connections";

    /**
     * count always equals connections.size().
     */
    public record Result(List<ConnectionItem> connections, int count) {}

    /**
     * Mutable holder: description and lastIndexDate stay null when they do not apply.
     */
    public static final class ConnectionItem {
        public String name;
        public String type;
        public String description;
        public CobuildListConnectionsTool.ConnectionItem.IndexingState indexingState;
        /**
         * Set only when indexingState is INDEXED.
         */
        public Long lastIndexDate;

        public enum IndexingState {
            INDEXED, NOT_INDEXED, NOT_INDEXABLE
        }
    }

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "List all connections available to the current user, with their name, type, and catalog indexing state. Do NOT use this to pick a connection for a recipe output dataset — call get_recipe_creation_options instead, which returns the connection ranked by suitability for the specific recipe and input.";
        }

        @Override
        public Class<NoInput> requestClass() {
            return NoInput.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(p -> p.mayWriteProjectContent);
        }

        @Override
        public CobuildTool<NoInput, Result> buildHandler() {
            return new CobuildListConnectionsTool();
        }
    };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private ConnectionMetadataService connectionMetadataService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, NoInput request) throws Exception {
        // Shows a transient progress message; the translation key falls back to the English text
        // given here.
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.LIST_CONNECTIONS.STARTED", "**Checking** available connections"));
    }

    @Override
    public CobuildWt1Event getWt1Event(CobuildTool.ToolExecutionContext context, NoInput request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        List<ConnectionsDAO.ConnectionTypeAndName> connections = listConnections(context);
        // Metadata is keyed by connection name, and a connection that has never been described
        // yields null, which mapConnection handles.
        Map<String, ConnectionMetadataDAO.ConnectionMetadata> metadataByConnection = connectionMetadataService.getAllConnectionsMetadata();
        // This map covers every connection, but only names from the user-scoped list become items,
        // so it is used purely for lookup.
        Map<String, DSSConnection> connectionsByName = listConnectionsByName();

        List<ConnectionItem> items = connections.stream()
                .map(connection -> mapConnection(connection, metadataByConnection.get(connection.name), connectionsByName.get(connection.name)))
                .toList();

        return new Result(items, items.size());
    }

    private List<ConnectionsDAO.ConnectionTypeAndName> listConnections(ToolExecutionContext context) throws Exception {
        List<ConnectionsDAO.ConnectionTypeAndName> connections;
        // The read transaction is closed before sorting, which happens in memory.
        try (Transaction t = transactionService.beginRead()) {
            connections = connectionsDAO.getConnectionTypesAndNames("all", context.authCtx(), false);
        }
        // Sorts in place, so the list returned by the DAO must be modifiable. For example,
        // "gamma", "Beta", "alpha" becomes "alpha", "Beta", "gamma".
        connections.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return connections;
    }

    private Map<String, DSSConnection> listConnectionsByName() throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // The map is returned as the try block exits, which closes the transaction.
            return connectionsDAO.list();
        }
    }

    private ConnectionItem mapConnection(ConnectionsDAO.ConnectionTypeAndName connection, ConnectionMetadataDAO.ConnectionMetadata metadata, DSSConnection dssConnection) {
        ConnectionItem item = new ConnectionItem();
        item.name = connection.name;
        item.type = connection.type;
        // Indexability is checked first, so a non-indexable connection reports NOT_INDEXABLE even
        // if its metadata holds an earlier index date.
        if (!ConnectionUtils.isIndexable(dssConnection)) {
            item.indexingState = ConnectionItem.IndexingState.NOT_INDEXABLE;
        } else if (metadata != null && metadata.lastIndexDate > 0) {
            item.indexingState = ConnectionItem.IndexingState.INDEXED;
            item.lastIndexDate = metadata.lastIndexDate;
        } else {
            item.indexingState = ConnectionItem.IndexingState.NOT_INDEXED;
        }
        // Empty or whitespace-only descriptions leave the field null rather than blank.
        if (!StringUtils.isBlank(connection.description)) {
            item.description = connection.description;
        }
        return item;
    }
}
