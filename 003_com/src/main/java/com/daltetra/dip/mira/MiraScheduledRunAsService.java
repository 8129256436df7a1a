/*
 * Decides which user scheduled infra operations (periodic scans, fetches and uptime test queries)
 * run as, and whether an infra must name such a user. Logins are trimmed first, so whitespace-only
 * values count as unset. A blank login resolves to the internal admin context; otherwise the user
 * is looked up and an auth context is built for them. A run-as user is required when the infra's
 * connection chain reaches a connection with per-user credentials; a Snowflake Cortex LLM
 * connection is followed to the Snowflake connection it names. validateConfiguration_T expects an
 * open write transaction and writes the trimmed login and the required flag back onto the infra.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SnowflakeCortexLLMConnection;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.daltetra.dip.transactions.TransactionContext;

@Service
public class MiraScheduledRunAsService {

    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private UsersDAO usersDAO;

    /**
     * Returns a skip message only when the login is blank and the infra's connection chain reaches
     * a per-user connection; null means the operation may go ahead. Example: blank login, label
     * "periodic fetch", connection "cortex" naming per-user "sf" gives "connection sf uses
     * per-user credentials but no periodic fetch run-as user is configured".
     */
    public @Nullable String getMissingRunAsUserSkipReason(@NonNull AbstractMiraInfra infra, @Nullable String runAsUserLogin, @NonNull String operationLabel) throws Exception {
        if (StringUtils.isNotBlank(runAsUserLogin)) {
            return null;
        }
        if (infra instanceof MiraInfraWithConnection) {
            MiraInfraWithConnection infraWithConnection = (MiraInfraWithConnection) infra;
            String perUserConnectionName = getPerUserConnectionName(infraWithConnection.connectionName, new HashSet<>());
            if (perUserConnectionName == null) {
                return null;
            }
            return String.format("connection %s uses per-user credentials but no %s run-as user is configured", perUserConnectionName, operationLabel);
        }
        return null;
    }

    public @NonNull DSSAuthCtx resolvePeriodicScanRunAsUser(@NonNull AbstractMiraInfra infra) throws Exception {
        return resolveRunAsUser(infra, infra.periodicInfraScanRunAsUserLogin, "periodic scan");
    }

    public @NonNull DSSAuthCtx resolvePeriodicFetchRunAsUser(@NonNull AbstractMiraInfra infra) throws Exception {
        return resolveRunAsUser(infra, infra.periodicFetchRunAsUserLogin, "periodic fetch");
    }

    /**
     * A blank periodic canary login falls back to the infra's canary user login.
     */
    public @Nullable String getEffectivePeriodicCanaryRunAsUserLogin(@NonNull AbstractMiraInfra infra) {
        String periodicRunAsUserLogin = StringUtils.trimToNull(infra.periodicCanaryQueriesRunAsUserLogin);
        return periodicRunAsUserLogin == null ? StringUtils.trimToNull(infra.canaryUserLogin) : periodicRunAsUserLogin;
    }

    public @NonNull DSSAuthCtx resolvePeriodicCanaryRunAsUser(@NonNull AbstractMiraInfra infra) throws Exception {
        String runAsUserLogin = getEffectivePeriodicCanaryRunAsUserLogin(infra);
        // Unlike scan and fetch, which fall back to internal admin auth when no login is set, a
        // missing canary user is an error.
        if (StringUtils.isBlank(runAsUserLogin)) {
            throw new IllegalArgumentException("Missing periodic uptime test queries run-as user");
        }
        return resolveRunAsUser(infra, runAsUserLogin, "periodic uptime test queries");
    }

    public @NonNull DSSAuthCtx resolveRunAsUser(@NonNull AbstractMiraInfra infra, @Nullable String rawUserLogin, @NonNull String operationLabel) throws Exception {
        return resolveRunAsUser(infra.name, rawUserLogin, operationLabel);
    }

    /**
     * A login that names no existing user fails in getMandatory rather than falling back to admin.
     */
    public @NonNull DSSAuthCtx resolveRunAsUser(@NonNull String infraName, @Nullable String rawUserLogin, @NonNull String operationLabel) throws Exception {
        String userLogin = StringUtils.trimToNull(rawUserLogin);
        if (userLogin == null) {
            return DSSAuthCtx.internalAdminAuth();
        }

        UsersDAO.User user = usersDAO.getMandatory(userLogin);
        logger.infoV("Using configured DAM %s user for infra %s: %s", new Object[]{operationLabel, infraName, userLogin});
        return DSSAuthCtx.forUserLogin(user);
    }

    /**
     * Returns the name of the first per-user connection along the chain, or null for a blank name,
     * an already visited name, or a connection that is neither per-user nor chained.
     */
    private @Nullable String getPerUserConnectionName(@Nullable String rawConnectionName, @NonNull Set<String> visitedConnectionNames) throws Exception {
        String connectionName = StringUtils.trimToNull(rawConnectionName);
        if (connectionName == null) {
            return null;
        }
        // Stop on connections already seen, so reference cycles cannot recurse forever
        if (!visitedConnectionNames.add(connectionName)) {
            return null;
        }

        DSSConnection connection;
        // The read transaction is closed by try-with-resources; the lookup runs as internal admin,
        // so it does not depend on the caller's rights.
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            connection = connectionsDAO.getMandatoryConnectionUnsafeUnexpanded(DSSAuthCtx.internalAdminAuth(), connectionName);
        }

        if (connection.credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
            return connectionName;
        }
        // Follows the Cortex connection's Snowflake connection, sharing the visited set so the
        // cycle check spans the whole chain.
        if (connection instanceof SnowflakeCortexLLMConnection) {
            SnowflakeCortexLLMConnection cortexConnection = (SnowflakeCortexLLMConnection) connection;
            return getPerUserConnectionName(cortexConnection.params.snowflakeConnection, visitedConnectionNames);
        }
        return null;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.scheduled-run-as");

    public void validateConfiguration_T(@NonNull AbstractMiraInfra infra) throws Exception {
        // Called for its check that a write transaction is open, since the infra's fields are
        // modified below.
        TransactionContext.retrieveWrite();

        infra.runAsUserLogin = StringUtils.trimToNull(infra.runAsUserLogin);
        // Recomputed on each validation so the flag follows the connection's current credentials
        // mode.
        infra.runAsUserRequired = isRunAsUserRequired(infra);

        if (infra.runAsUserRequired && infra.runAsUserLogin == null) {
            throw new IllegalArgumentException(
                    "Execution user is required because the infrastructure connection uses per-user credentials");
        }

        if (infra.runAsUserLogin != null) {
            // Rejects a login that names no existing user.
            usersDAO.getMandatoryUnsafe(infra.runAsUserLogin);
        }
    }

    public boolean isRunAsUserRequired(@NonNull AbstractMiraInfra infra) throws Exception {
        return infra instanceof MiraInfraWithConnection infraWithConnection
                && getPerUserConnectionName(infraWithConnection.connectionName, new HashSet<>()) != null;
    }
}
