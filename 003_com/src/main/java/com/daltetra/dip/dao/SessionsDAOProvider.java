/*
 * Builds the single sessions DAO as a Spring bean. It is backed by a session manager whose
 * configuration callbacks publish expiration events, audit revocations, and read session limits
 * from the general settings. The storage mode comes from the `dku.sessions.storage` parameter. The
 * DAO's metrics are registered, and the DAO is closed by a JVM shutdown hook.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.SessionRevocationAuditHelper;
import com.daltetra.dip.security.auth.SessionRevokedException;
import com.daltetra.dip.server.notifications.backend.SessionExpirationEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;

import java.io.IOException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SessionsDAOProvider {

    @Bean
    public SessionsDAO sessionsDAO(PubSubService pubSubService, GeneralSettingsDAO generalSettingsDAO, AuditTrailService auditTrailService) throws IOException {
        Params p = ApplicationConfigurator.getParams();
        // Read once when the bean is created; changing this parameter later has no effect on this
        // DAO.
        String storageSettingValue = p.getParam("dku.sessions.storage", "auto");
        logger.info("Using session storage: " + storageSettingValue);
        FileBasedSessionsDAO2.SessionManagerConfig config = new FileBasedSessionsDAO2.SessionManagerConfig() {
            @Override
            public void onSessionExpired(final String user, FileBasedSessionsDAO2.ExpirationType expirationType) {
                // The user name is passed as both arguments of `withUsernameAndKind`.
                pubSubService.publish(SessionExpirationEvent.withUsernameAndKind(user, user, expirationType));
            }

            @Override
            public void onSessionRevoked(String user, SessionRevokedException.Reason reason) {
                SessionRevocationAuditHelper.emit(auditTrailService, reason, user);
            }

            @Override
            public long getSessionsMaxIdleTimeMinutes() throws IOException {
                // This and the two getters below read the general settings on every call, rather
                // than caching a value at startup.
                return generalSettingsDAO.getUnsafeAutoTXN().security.sessionsMaxIdleTimeMinutes;
            }

            @Override
            public long getSessionsMaxTotalTimeMinutes() throws IOException {
                return generalSettingsDAO.getUnsafeAutoTXN().security.sessionsMaxTotalTimeMinutes;
            }

            @Override
            public boolean getForceSingleSessionPerUser() throws IOException {
                return generalSettingsDAO.getUnsafeAutoTXN().security.forceSingleSessionPerUser;
            }

            @Override
            public boolean getPersistOnDisk() throws IOException {
                // "memory" forces false and "disk" forces true. Any other value, including the
                // default "auto", defers to `persistSessionsOnDisk` from the general settings.
                return switch (storageSettingValue) {
                    case "memory" -> false;
                    case "disk" -> true;
                    default -> generalSettingsDAO.getUnsafeAutoTXN().security.persistSessionsOnDisk;
                };
            }

            @Override
            public long getFlushPeriodSeconds() {
                // Defaults to 60 seconds when the parameter is not set.
                return DKUApp.getParams().getLongParam("dku.sessions.flushPeriodSeconds", 60L);
            }
        };
        SessionsDAO dao = new FileBasedSessionsDAO2(config);
        // Metrics are exposed under the name "dku.sessions" in the shared registry.
        DSSMetrics.registry().register("dku.sessions", dao.getMetrics());
        // The shutdown hook calls `close` when the JVM exits normally.
        Runtime.getRuntime().addShutdownHook(new Thread(dao::close));
        return dao;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.sessions.provider");
}
