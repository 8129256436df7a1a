/*
 * Decides whether a MIRA infrastructure needs a run-as user, and turns a configured login into an
 * auth context. The decision walks the infrastructure's connection, and the connection a Snowflake
 * or Bedrock agents connection links to, until it finds one with per-user credentials.
 * validateConfiguration_T normalizes and checks the stored login on the infrastructure itself.
 * getMissingRunAsUserSkipReason builds a message naming the per-user connection when no login is
 * given. resolveRunAsUser falls back to the internal admin context when the login is blank.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.connections.BedrockAgentsConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SnowflakeAgentsConnection;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraScheduledRunAsService {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.scheduled-run-as");

    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private UsersDAO usersDAO;

    /**
     * Fetches the write transaction first, so it must be called inside one. It mutates the
     * infrastructure: it replaces the login with its trimmed form and recomputes runAsUserRequired
     * before checking them.
     */
    public void validateConfiguration_T(@NonNull AbstractMiraInfra infra) throws Exception {
        TransactionContext.retrieveWrite();

        // A login of only spaces becomes null here, so the required check below treats it as
        // missing.
        infra.runAsUserLogin = StringUtils.trimToNull(infra.runAsUserLogin);
        infra.runAsUserRequired = isRunAsUserRequired(infra);

        if (infra.runAsUserRequired && infra.runAsUserLogin == null) {
            throw new IllegalArgumentException(
                    "Execution user is required because the infrastructure connection uses per-user credentials");
        }

        if (infra.runAsUserLogin != null) {
            // The result is discarded; the lookup only validates the trimmed login against the
            // users store.
            usersDAO.getMandatoryUnsafe(infra.runAsUserLogin);
        }
    }

    /**
     * Infrastructures without a connection are never required to have a run-as user. Each call
     * starts the walk with a fresh visited set.
     */
    public boolean isRunAsUserRequired(@NonNull AbstractMiraInfra infra) throws Exception {
        return infra instanceof MiraInfraWithConnection infraWithConnection
                && getPerUserConnectionName(infraWithConnection.connectionName, new HashSet<>()) != null;
    }

    /**
     * Returns null when a non-blank login is given, when the infrastructure has no connection, or
     * when no per-user connection is reachable. Otherwise the message names the connection that
     * triggered it, which can be a linked connection rather than the infrastructure's own.
     */
    public @Nullable String getMissingRunAsUserSkipReason(
            @NonNull AbstractMiraInfra infra,
            @Nullable String runAsUserLogin,
            @NonNull String operationLabel) throws Exception {
        if (StringUtils.isNotBlank(runAsUserLogin)) {
            return null;
        }

        if (!(infra instanceof MiraInfraWithConnection infraWithConnection)) {
            return null;
        }

        var perUserConnectionName = getPerUserConnectionName(infraWithConnection.connectionName, new HashSet<>());
        if (perUserConnectionName == null) {
            return null;
        }

        return String.format(
                "connection %s uses per-user credentials but no %s run-as user is configured",
                perUserConnectionName,
                operationLabel);
    }

    public @NonNull DSSAuthCtx resolveRunAsUser(
            @NonNull AbstractMiraInfra infra,
            @Nullable String rawUserLogin,
            @NonNull String operationLabel) throws Exception {
        return resolveRunAsUser(infra.name, rawUserLogin, operationLabel);
    }

    /**
     * A null or blank login gives internal admin auth without logging. Any other login is trimmed,
     * loaded as a user, and logged with the operation label.
     */
    public @NonNull DSSAuthCtx resolveRunAsUser(
            @NonNull String infraName,
            @Nullable String rawUserLogin,
            @NonNull String operationLabel) throws Exception {
        var userLogin = StringUtils.trimToNull(rawUserLogin);
        if (userLogin == null) {
            return DSSAuthCtx.internalAdminAuth();
        }

        var user = usersDAO.getMandatoryUnsafe(userLogin);
        logger.infoV("Using configured Agent Management %s user for infra %s: %s", operationLabel, infraName, userLogin);
        return DSSAuthCtx.forUserLogin(user);
    }

    // Follows linked connections; the visited set guards against cycles
    private @Nullable String getPerUserConnectionName(
            @Nullable String rawConnectionName,
            @NonNull Set<String> visitedConnectionNames) throws Exception {
        var connectionName = StringUtils.trimToNull(rawConnectionName);
        if (connectionName == null) {
            return null;
        }

        // A name already seen ends that branch with null, so a loop such as A linking to B linking
        // to A counts as having no per-user connection.
        if (!visitedConnectionNames.add(connectionName)) {
            return null;
        }

        DSSConnection connection;
        // The read transaction is joined or opened only around the lookup. The connection is read
        // as internal admin, unexpanded, so the caller's rights play no part.
        try (var ignored = transactionService.retrieveOrBeginRead()) {
            connection = connectionsDAO.getConnectionUnsafeUnexpanded(DSSAuthCtx.internalAdminAuth(), connectionName);
        }

        // An unknown connection name counts as not per-user rather than as an error.
        if (connection == null) {
            return null;
        }

        // This is checked before following links, so a per-user agents connection is reported
        // under its own name, not under its linked one.
        if (connection.credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
            return connectionName;
        }

        // Only these two connection types follow a link, each through a single named connection,
        // and the recursion shares the visited set.
        if (connection instanceof SnowflakeAgentsConnection snowflakeAgentsConnection) {
            return getPerUserConnectionName(snowflakeAgentsConnection.params.snowflakeConnection, visitedConnectionNames);
        }

        if (connection instanceof BedrockAgentsConnection bedrockAgentsConnection) {
            return getPerUserConnectionName(bedrockAgentsConnection.params.s3Connection, visitedConnectionNames);
        }

        return null;
    }
}
