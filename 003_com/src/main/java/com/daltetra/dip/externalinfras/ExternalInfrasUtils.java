/*
 * Shared helpers for the infrastructure integrations. One chooses the proxy settings an outbound
 * call should use. The other resolves a named connection and checks that the caller may freely use
 * it. The connection lookup returns null instead of failing when no name is given, so callers must
 * handle that case themselves.
 */
package com.daltetra.dip.externalinfras;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ExternalInfrasUtils {
    private ExternalInfrasUtils() {
    }

    /**
     * Three cases are handled. With a null connection, the global proxy settings are used. With
     * useGlobalProxy set on the connection, the global settings are also used. With it cleared, a
     * fresh ProxySettings object is returned instead.
     */
    public static @NonNull ProxySettings getProxy(@Nullable DSSConnection connection) {
        boolean useProxy;
        if (Objects.nonNull(connection)) {
            useProxy = connection.useGlobalProxy;
            if (useProxy) {
                logger.infoV("Using proxy settings as configured in the %s connection.", connection.getType());
            } else {
                logger.infoV("Not using proxy settings since it is disabled in the %s connection.", connection.getType());
            }
        } else {
            logger.info("Using global proxy settings since no connection is defined.");
            useProxy = true;
        }

        if (useProxy)
            return ApplicationConfigurator.getProxySettings();
        else
            return new ProxySettings();
    }

    /**
     * The cast to T is unchecked, so asking for the wrong subtype fails only where the caller uses
     * or casts the result, not inside this method.
     */
    @SuppressWarnings("unchecked")
    public static <T extends DSSConnection> @Nullable T getAndCheckConnection(AuthCtx authCtx, @Nullable String connectionName)
            throws IllegalArgumentException, DKUSecurityException, IOException {
        // Blank covers null, empty and whitespace-only names; all of them return null without
        // consulting the DAO.
        if (StringUtils.isNotBlank(connectionName)) {
            ConnectionsDAO cdao = SpringUtils.getBean(ConnectionsDAO.class);
            DSSConnection conn = cdao.getMandatoryConnection(authCtx, connectionName);
            // Existence alone is not enough: the connection must also be freely usable by this
            // auth context. Otherwise an UnauthorizedException with code connection-access-denied
            // is thrown.
            if (!conn.isFreelyUsableBy(authCtx)) {
                throw new UnauthorizedException("Access to this connection is not authorized.",
                        "connection-access-denied");
            }
            return (T) conn;
        } else {
            return null;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.externalinfras.utils");
}
