/*
 * Lists the connections the current user can see, with each one's type, description and catalog
 * indexing state. execute joins three sources by connection name. The first is the user-visible
 * type-and-name list, read in a read transaction and sorted by name ignoring case. The second is
 * the indexing metadata from ConnectionMetadataService. The third is the full connection map, used
 * to decide whether a connection can be indexed at all. Output order follows the sorted list. META
 * declares the project privilege and profile capability the tool requires.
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

    public record Result(
            List<ConnectionItem> connections,
            int count) {}

    /**
     * A mutable item filled field by field in mapConnection; description and lastIndexDate stay
     * null when the description is blank or the connection is not indexed.
     */
    public static final class ConnectionItem {
        public String name;
        public String type;
        public String description;
        public IndexingState indexingState;
        public Long lastIndexDate;

        /**
         * NOT_INDEXABLE takes precedence: it is chosen whenever the connection cannot be indexed,
         * whatever metadata exists for it.
         */
        public enum IndexingState {
            INDEXED,
            NOT_INDEXED,
            NOT_INDEXABLE
        }
    }

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private ConnectionMetadataService connectionMetadataService;

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<NoInput, Result>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "List all connections available to the current user, with their name, type, and catalog indexing state. Do NOT use this to pick a connection for a recipe output dataset \u2014 call get_recipe_creation_options instead, which returns the connection ranked by suitability for the specific recipe and input.";
        }

        @Override
        public Class<NoInput> requestClass() {
            return NoInput.class;
        }

        // Declares WRITE_CONF on the project as required, alongside the profile capability below.
        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The profile predicate passes only for licensed profiles with mayWriteProjectContent
            // set.
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildTool<NoInput, Result> buildHandler() {
            return new CobuildListConnectionsTool();
        }

        @Override
        public boolean isProjectScopedTool() {
            return false;
        }
    };

    @Override
    public Optional<CobuildTool.LifecycleActivities<CobuildListConnectionsTool.Result>> getLifecycleActivities(ToolExecutionContext context,
                                                                                                               NoInput request)
            throws Exception {
        // Transient activity for the duration of the call; the second argument is the default text
        // for the translation key.
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.LIST_CONNECTIONS.STARTED",
                "**Checking** available connections"));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        // These are three separate reads joined by name below. A name missing from either map
        // gives mapConnection a null metadata or a null connection.
        final List<ConnectionsDAO.ConnectionTypeAndName> connections = listConnections(context);
        final Map<String, ConnectionMetadataDAO.ConnectionMetadata> metadataByConnection = connectionMetadataService.getAllConnectionsMetadata();
        final Map<String, DSSConnection> connectionsByName = listConnectionsByName();
        final List<ConnectionItem> items = connections.stream()
                .map(connection -> mapConnection(connection, metadataByConnection.get(connection.name), connectionsByName.get(connection.name)))
                .toList();
        // count always equals items.size(), since each listed connection yields exactly one item.
        return new Result(items, items.size());
    }

    private List<ConnectionsDAO.ConnectionTypeAndName> listConnections(ToolExecutionContext context) throws Exception {
        final List<ConnectionsDAO.ConnectionTypeAndName> connections;
        try (Transaction t = transactionService.beginRead()) {
            // Reads every connection type ("all") visible to the caller's auth context inside a
            // read transaction, which closes before the sort.
            connections = connectionsDAO.getConnectionTypesAndNames("all", context.authCtx(), false);
        }
        // Sorting ignores case, so e.g. "alpha" comes before "Beta", whereas natural String order
        // would put "Beta" first.
        connections.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return connections;
    }

    private Map<String, DSSConnection> listConnectionsByName() throws Exception {
        // A separate read transaction; the map is keyed by connection name and provides the
        // DSSConnection objects used for the indexability check.
        try (Transaction t = transactionService.beginRead()) {
            return connectionsDAO.list();
        }
    }

    private ConnectionItem mapConnection(ConnectionsDAO.ConnectionTypeAndName connection,
                                         ConnectionMetadataDAO.ConnectionMetadata metadata,
                                         DSSConnection dssConnection) {
        final ConnectionItem item = new ConnectionItem();
        item.name = connection.name;
        item.type = connection.type;

        // Indexability is checked before metadata. An indexable connection is INDEXED only when
        // its metadata has a positive lastIndexDate, so metadata with lastIndexDate 0, or no
        // metadata at all, gives NOT_INDEXED.
        if (!ConnectionUtils.isIndexable(dssConnection)) {
            item.indexingState = ConnectionItem.IndexingState.NOT_INDEXABLE;
        } else if (metadata != null && metadata.lastIndexDate > 0) {
            item.indexingState = ConnectionItem.IndexingState.INDEXED;
            item.lastIndexDate = metadata.lastIndexDate;
        } else {
            item.indexingState = ConnectionItem.IndexingState.NOT_INDEXED;
        }

        // Null, empty or whitespace-only descriptions are left null rather than copied into the
        // item.
        if (!StringUtils.isBlank(connection.description)) {
            item.description = connection.description;
        }

        return item;
    }
}
