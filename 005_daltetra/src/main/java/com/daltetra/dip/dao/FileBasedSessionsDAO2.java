/*
 * Keeps user sessions in memory, indexed by access token, identity token and per-user token sets,
 * and persists them as a JSON file under the base folder. Each mutation runs under the instance
 * monitor and only raises a dirty flag, and lookups stamp the session's refresh time. A background
 * thread started by the constructor expires old sessions and writes the file once per flush
 * period. The constructor reloads the file before starting that thread, and close stops the thread
 * and runs a last expiry and flush.
 */
package com.daltetra.dip.dao;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.auth.SessionRevocationReasonRegistry;
import com.daltetra.dip.security.auth.SessionRevokedException.Reason;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

public class FileBasedSessionsDAO2 implements SessionsDAO, Closeable {
    public FileBasedSessionsDAO2() throws IOException {
        this(SessionManagerConfig.DEFAULT);
    }

    /**
     * Sessions are reloaded before the maintenance thread starts, so its first pass sees the
     * complete restored state. A broken session file is only logged, but an IOException from
     * reading the configuration during the reload surfaces here.
     */
    public FileBasedSessionsDAO2(SessionManagerConfig sessionManagerConfig) throws IOException {
        this.sessionManagerConfig = sessionManagerConfig;
        dataDirFs = NativeFS.from(DKUApp.getBaseFolderF()).atomicWrite(true).build();

        metricSet = new MetricRegistry();
        // Registers a gauge reporting the number of entries in the access-token index.
        metricSet.gauge("count", () -> accessTokenToSession::size);
        flushToDiskTimer = metricSet.timer("flushToDisk");
        maintenanceThread = new Thread(this::runBackgroundPeriodicMaintenance, "session-mgmt-maintenance");

        loadFromDisk();
        maintenanceThread.start();
    }

    /**
     * Stamps the login onto the session and delegates to the locked overload, reading the
     * single-session setting on every call. The null check only logs, so the session is still
     * passed on.
     */
    @Override
    public void addSession(String userLogin, UserSession session) throws IOException {
        session.user = userLogin;
        if (session.user == null || session.identityToken == null || session.accessToken == null) {
            logger.error("Cannot persist a session with null user, identityToken or accessToken");
        }
        boolean forceSingleSessionPerUser = sessionManagerConfig.getForceSingleSessionPerUser();
        addSession(forceSingleSessionPerUser, session);

        // The file is not flushed here: all sessions are flushed on shutdown and on a
        // regular timing.
    }

    @Override
    public MetricSet getMetrics() {
        return metricSet;
    }

    @Override
    public void removeExistingSessionsForUser(String userLogin, @NonNull Reason reason) {
        removeExistingSessionsForUserExcept(userLogin, null, reason);
    }

    /**
     * Sessions are collected first and removed afterwards, because removeSession changes the
     * per-user sets being iterated. A session found through both indexes is listed twice, but the
     * second removal finds no access-token entry, so the reason and callback fire once. When
     * accessTokenToKeep is null, no session is kept.
     */
    @Override
    public synchronized void removeExistingSessionsForUserExcept(String userLogin, String accessTokenToKeep, @NonNull Reason reason) {
        if (userLogin == null) {
            return;
        }
        List<UserSession> sessionsToRemove = new ArrayList<>();
        for (String accessToken : userToAccessTokens.getOrDefault(userLogin, Set.of())) {
            if (StringUtils.equals(accessToken, accessTokenToKeep)) {
                continue;
            }
            UserSession session = accessTokenToSession.get(accessToken);
            if (session != null) {
                sessionsToRemove.add(session);
            }
        }
        for (String identityToken : userToIdentityTokens.getOrDefault(userLogin, Set.of())) {
            UserSession session = identityTokenToSession.get(identityToken);
            if (session != null && !StringUtils.equals(accessTokenToKeep, session.accessToken)) {
                sessionsToRemove.add(session);
            }
        }
        sessionsToRemove.forEach(session -> removeSession(session, reason));
    }

    @Override
    public void removeSession(String accessToken, @NonNull Reason reason) throws IOException {
        UserSession session = accessTokenToSession.get(accessToken);
        if (session != null) {
            removeSession(session, reason);
        }
    }

    /**
     * A hit updates the refresh time in place and raises the refresh flag, which only leads to a
     * disk write when idle expiry is enabled.
     */
    @Override
    public UserSession getUserLoginWithSession(String accessToken) throws IOException {
        UserSession us = accessTokenToSession.get(accessToken);
        if (us != null) {
            us.refreshed = System.currentTimeMillis();
            flushNeededForRefresh = true;
        }
        return us;
    }

    @Override
    public UserSession getUserLoginWithIdentity(String identityToken) throws IOException {
        UserSession us = identityTokenToSession.get(identityToken);
        if (us != null) {
            us.refreshed = System.currentTimeMillis();
            flushNeededForRefresh = true;
        }
        return us;
    }

    /**
     * Returns the reason recorded by removeSession through SessionRevocationReasonRegistry.mark.
     */
    @Override
    public @NonNull Reason getSessionRevocationReason(String accessToken) {
        return SessionRevocationReasonRegistry.getOrUnknown(accessToken);
    }

    /**
     * getOrDefault with a throwaway set makes a user without a set a no-op. The reason is marked
     * and onSessionRevoked called only when the access-token entry was present, so a repeated
     * removal reports once, while the dirty flag is set in every case.
     */
    private synchronized void removeSession(UserSession session, @NonNull Reason reason) {
        UserSession removed = accessTokenToSession.remove(session.accessToken);
        identityTokenToSession.remove(session.identityToken);
        if (session.user != null) {
            userToAccessTokens.getOrDefault(session.user, new HashSet<>()).remove(session.accessToken);
            userToIdentityTokens.getOrDefault(session.user, new HashSet<>()).remove(session.identityToken);
        }
        if (removed != null) {
            SessionRevocationReasonRegistry.mark(removed.accessToken, reason);
            sessionManagerConfig.onSessionRevoked(removed.user, reason);
        }
        flushNeededForChange = true;
    }

    /**
     * Replacement runs before insertion so the new session is not removed with the old ones; the
     * monitor is reentrant, so the nested synchronized call does not block. Sessions with a null
     * user go into the token maps only.
     */
    private synchronized void addSession(boolean forceSingleSessionPerUser, UserSession session) {
        if (forceSingleSessionPerUser) {
            removeExistingSessionsForUser(session.user, Reason.SESSION_REPLACED);
        }
        accessTokenToSession.put(session.accessToken, session);
        identityTokenToSession.put(session.identityToken, session);
        if (session.user != null) {
            userToIdentityTokens.computeIfAbsent(session.user, k -> new HashSet<>()).add(session.identityToken);
            userToAccessTokens.computeIfAbsent(session.user, k -> new HashSet<>()).add(session.accessToken);
        }
        flushNeededForChange = true;
    }

    private synchronized void clearAll() {
        accessTokenToSession.clear();
        identityTokenToSession.clear();
        userToAccessTokens.clear();
        userToIdentityTokens.clear();
        flushNeededForChange = true;
    }

    /**
     * Under the lock, nothing is written when persistence is off, or when the call is unforced and
     * neither a change nor, with idle expiry on, a refresh is pending. For example, with idle time
     * 0 and only lookups since the last flush, nothing is written. Flags are cleared before the
     * snapshot, so updates made during the I/O raise them again for the next pass.
     */
    @VisibleForTesting
    void flushToDiskIfNeeded(boolean force) throws IOException {
        boolean persistOnDisk = sessionManagerConfig.getPersistOnDisk();
        boolean isIdleTimeoutEnabled = sessionManagerConfig.getSessionsMaxIdleTimeMinutes() > 0;

        SessionsFile sessionFileData;
        Timer.Context tctx;
        synchronized (this) {
            if (!persistOnDisk) {
                return;
            }
            if (!force && !((isIdleTimeoutEnabled && flushNeededForRefresh) || flushNeededForChange)) {
                return;
            }

            flushNeededForRefresh = false;
            flushNeededForChange = false;
            tctx = flushToDiskTimer.time();
            // Copy all sessions in memory to ensure we serialize the state atomically
            // Better to do this in the synchronized block and return the copy than
            // having to synchronize later and having to copy a second time.
            sessionFileData = new SessionsFile();
            sessionFileData.tokens = new ArrayList<>(accessTokenToSession.size());
            for (UserSession s : accessTokenToSession.values()) {
                sessionFileData.tokens.add(s.copy());
            }
        }

        // Do the I/O outside of the lock
        logger.debug("Flushing " + sessionFileData.tokens.size() + " sessions to disk");
        try (OutputStream os = dataDirFs.writeStream(SESSION_FILE_PATH)) {
            JSON.json(sessionFileData, os);
        } catch (IOException | RuntimeException e) {
            flushNeededForChange = true;
            throw e;
        }
        tctx.close();
    }

    /**
     * A read failure is logged and treated as an empty file. Stored sessions go back through the
     * public addSession, so the single-session rule applies: a user stored with sessions A then B
     * keeps only B, and A is revoked as SESSION_REPLACED.
     */
    private void loadFromDisk() throws IOException {
        clearAll();
        if (sessionManagerConfig.getPersistOnDisk()) {
            SessionsFile sessionFileData;
            try {
                sessionFileData = dataDirFs.readObjectDefault(SESSION_FILE_PATH, SessionsFile.class);
            } catch (Exception e) {
                logger.error("Failed to load sessions from disk", e);
                sessionFileData = new SessionsFile();
            }

            if (sessionFileData.tokens != null) {
                for (UserSession s : sessionFileData.tokens) {
                    addSession(s.user, s);
                }
            }
        }
    }

    /**
     * Clock used by cleanupExpired; a subclass can override it to control expiry time.
     */
    protected long getNow() {
        return System.currentTimeMillis();
    }

    @VisibleForTesting
    void cleanupExpired() throws IOException {
        long now = getNow();
        long sessionsMaxTotalTimeMinutes = sessionManagerConfig.getSessionsMaxTotalTimeMinutes();
        long sessionsMaxIdleTimeMinutes = sessionManagerConfig.getSessionsMaxIdleTimeMinutes();

        List<UserSession> expiredSessions = new ArrayList<>();
        for (UserSession s : accessTokenToSession.values()) {
            if (sessionsMaxTotalTimeMinutes > 0 && s.granted + ((sessionsMaxTotalTimeMinutes * 60) * 1000) < now) {
                sessionManagerConfig.onSessionExpired(s.user, ExpirationType.GRANT_EXPIRED);
                logger.info(EXPIRING_USER_SESSION_FOR + s.user + " (" + ExpirationType.GRANT_EXPIRED + ")");
                expiredSessions.add(s);
            } else if (sessionsMaxIdleTimeMinutes > 0 &&
                    s.refreshed + ((sessionsMaxIdleTimeMinutes * 60) * 1000) < now) {
                sessionManagerConfig.onSessionExpired(s.user, ExpirationType.REFRESH_EXPIRED);
                logger.info(EXPIRING_USER_SESSION_FOR
                        + s.user + " (" + ExpirationType.REFRESH_EXPIRED + ")");
                expiredSessions.add(s);
            }
        }
        expiredSessions.forEach(session -> removeSession(session, Reason.SESSION_EXPIRED));
    }

    /**
     * Each pass expires sessions, flushes if dirty, then waits one flush period, so a period of 0
     * waits 1000 ms. stopped is checked before and after the wait under the same lock, so the
     * notifyAll in close ends the loop without the signal being missed. Any exception, including
     * an interrupt during the wait, is logged and the loop goes on.
     */
    private void runBackgroundPeriodicMaintenance() {
        logger.info("Background maintenance thread started");
        try {
            while (true) {
                try {
                    cleanupExpired();
                    flushToDiskIfNeeded(false);
                    // Run every flush period, waiting at least one second
                    long flushPeriodSeconds = Math.max(sessionManagerConfig.getFlushPeriodSeconds(), 1);
                    synchronized (this) {
                        if (stopped) {
                            return;
                        }
                        this.wait(flushPeriodSeconds * 1000);
                        if (stopped) {
                            return;
                        }
                    }
                } catch (Exception e) {
                    logger.error("Failed to run periodic maintenance", e);
                }
            }
        } finally {
            logger.info("Background maintenance thread stopped");
        }
    }

    /**
     * Waits up to one second for the thread to exit, then runs a final expiry pass and an unforced
     * flush, so only pending changes are written.
     */
    public void close() {
        logger.info("Shutting down session manager...");
        synchronized (this) {
            stopped = true;
            this.notifyAll();
        }
        try {
            maintenanceThread.join(1000);
        } catch (InterruptedException e) {
            logger.error("Failed to stop background thread", e);
        }
        if (maintenanceThread.isAlive()) {
            logger.error("Background thread is still running");
        }

        try {
            cleanupExpired();
            flushToDiskIfNeeded(false);
        } catch (IOException e) {
            logger.error("Failed to flush sessions to disk during shutdown", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.sessions.files2");

    private static final RelFile SESSION_FILE_PATH = RelFile.fromPath("run/user-sessions.json");
    private static final String EXPIRING_USER_SESSION_FOR = "Expiring user session for ";

    private final SessionManagerConfig sessionManagerConfig;

    private final NativeFS dataDirFs;
    /**
     * Primary index: the count gauge, the flush snapshot and the expiry scan all read this map.
     */
    private final ConcurrentHashMap<String, UserSession> accessTokenToSession = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, UserSession> identityTokenToSession = new ConcurrentHashMap<>();
    /**
     * The inner sets are plain HashSets, changed only inside synchronized methods.
     */
    private final ConcurrentHashMap<String, Set<String>> userToAccessTokens = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Set<String>> userToIdentityTokens = new ConcurrentHashMap<>();

    private final MetricRegistry metricSet;
    private final Timer flushToDiskTimer;
    private final Thread maintenanceThread;

    /**
     * Volatile because lookups set the refresh flag without the lock while the maintenance thread
     * reads and clears it.
     */
    private volatile boolean flushNeededForRefresh = false;
    private volatile boolean flushNeededForChange = false;
    /**
     * Only read or written inside synchronized (this), which makes changes visible across threads.
     */
    private boolean stopped = false;

    /**
     * The getters are called on each use, so changed settings apply on the next operation or
     * maintenance pass.
     */
    public interface SessionManagerConfig {
        void onSessionExpired(String user, ExpirationType expirationType);
        default void onSessionRevoked(String user, Reason reason) {}

        long getSessionsMaxIdleTimeMinutes() throws IOException;

        long getSessionsMaxTotalTimeMinutes() throws IOException;

        boolean getForceSingleSessionPerUser() throws IOException;

        boolean getPersistOnDisk() throws IOException;

        long getFlushPeriodSeconds() throws IOException;

        SessionManagerConfig DEFAULT = new DefaultSessionManagerConfig();
    }

    /**
     * No idle or total expiry, several sessions per user allowed, persistence on, 60-second flush
     * period.
     */
    public static class DefaultSessionManagerConfig implements SessionManagerConfig {
        public void onSessionExpired(String user, ExpirationType expirationType) {
        }

        public long getSessionsMaxIdleTimeMinutes() {
            return 0;
        }

        public long getSessionsMaxTotalTimeMinutes() {
            return 0;
        }

        public boolean getForceSingleSessionPerUser() {
            return false;
        }

        public boolean getPersistOnDisk() {
            return true;
        }

        public long getFlushPeriodSeconds() {
            return 60;
        }
    }

    public static class SessionsFile {
        public List<UserSession> tokens = new ArrayList<>();
    }

    /**
     * toString gives the text shown in the expiry log lines; cleanupExpired reports GRANT_EXPIRED
     * and REFRESH_EXPIRED.
     */
    public enum ExpirationType {
        FORCED_BY_TOKEN {
            @Override
            public String toString() {
                return "forced by token";
            }
        },
        REFRESH_EXPIRED {
            @Override
            public String toString() {
                return "refresh expired";
            }
        },
        GRANT_EXPIRED {
            @Override
            public String toString() {
                return "grant expired";
            }
        },
        FORCE_SINGLE_SESSION {
            @Override
            public String toString() {
                return "force single session";
            }
        },

    }
}
