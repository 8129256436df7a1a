/*
 * Spring configuration that builds the SessionsDAO bean as a FileBasedSessionsDAO2. Its config
 * object reads session limits from GeneralSettingsDAO at call time, decides disk persistence from
 * the dku.sessions.storage parameter, and reports revocations to the audit trail. The DAO's
 * metrics are registered under dku.sessions, and a shutdown hook closes it when the JVM exits.
 */
package com.daltetra.gh.dao;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.dao.FileBasedSessionsDAO2;
import com.daltetra.dip.dao.SessionsDAO;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.SessionRevocationAuditHelper;
import com.daltetra.dip.security.auth.SessionRevokedException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.daltetra.gh.ApplicationConfigurator;

import java.io.IOException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SessionsDAOProvider {
    @Bean
    public SessionsDAO sessionsDAO(GeneralSettingsDAO generalSettingsDAO, AuditTrailService auditTrailService) throws IOException {
        Params p = ApplicationConfigurator.getParams();
        // Read once when the bean is created and captured by the config below. The default is
        // "auto", which, like any value other than memory or disk, defers to the settings file.
        String storageSettingValue = p.getParam("dku.sessions.storage", "auto");

        logger.info("Using session storage: " + storageSettingValue);

        // Persistence is decided on :
        // - dku.sessions.storage : "memory" never persists, "disk" always persists.
        // - otherwise, GeneralSettings.security.persistSessionsOnDisk.
        FileBasedSessionsDAO2.SessionManagerConfig config = new FileBasedSessionsDAO2.SessionManagerConfig() {
            // Expirations are ignored; only revocations are sent to the audit trail.
            public void onSessionExpired(String userName, FileBasedSessionsDAO2.ExpirationType expirationType) {
            }

            public void onSessionRevoked(String userName, SessionRevokedException.Reason reason) {
                SessionRevocationAuditHelper.emit(auditTrailService, reason, userName);
            }

            // Each getter re-reads the settings through getUnsafeAutoTXN at call time instead of
            // capturing values at bean creation. This works even when the calling thread has no
            // transaction open.
            public long getSessionsMaxIdleTimeMinutes() throws IOException {
                return generalSettingsDAO.getUnsafeAutoTXN().security.sessionsMaxIdleTimeMinutes;
            }

            public long getSessionsMaxTotalTimeMinutes() throws IOException {
                return generalSettingsDAO.getUnsafeAutoTXN().security.sessionsMaxTotalTimeMinutes;
            }

            public boolean getForceSingleSessionPerUser() throws IOException {
                return generalSettingsDAO.getUnsafeAutoTXN().security.forceSingleSessionPerUser;
            }

            public boolean getPersistOnDisk() throws IOException {
                boolean persistOnDisk;
                // Matching is exact and case-sensitive: "Disk" or "MEMORY" falls through to the
                // default branch and uses the settings file.
                switch (storageSettingValue) {
                    case "memory":
                        persistOnDisk = false;
                        break;
                    case "disk":
                        persistOnDisk = true;
                        break;
                    default:
                        persistOnDisk = generalSettingsDAO.getUnsafeAutoTXN().security.persistSessionsOnDisk;
                }
                return persistOnDisk;
            }

            // Read from the DKUApp params on every call, with a default of 60, while the storage
            // value came from the ApplicationConfigurator params once.
            public long getFlushPeriodSeconds() {
                return DKUApp.getParams().getLongParam("dku.sessions.flushPeriodSeconds", 60L);
            }

        };

        SessionsDAO dao = new FileBasedSessionsDAO2(config);
        // Puts the DAO's metrics into the shared registry under the name dku.sessions.
        DSSMetrics.registry().register("dku.sessions", dao.getMetrics());
        // Closes the DAO from a JVM shutdown hook thread through a method reference to close.
        Runtime.getRuntime().addShutdownHook(new Thread(dao::close));
        return dao;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.sessions.provider");
}
