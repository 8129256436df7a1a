/*
 * Keeps an in-memory record of each websocket session's UI state, idle flag and watch list, fed by
 * the pub-sub events subscribed in init. When a session's state, idleness or connection changes,
 * triggerWatches finds every session with a watch matching that state, and recomputeWatches
 * rebuilds the list of sessions each of its watches sees. A WatchTriggeredEvent is published only
 * when that list differs from the one last stored. Per-user activity timers follow the most
 * recently refreshed non-idle session of each login. The event handlers and the synchronized
 * methods all lock the service instance, and the metrics gauges read the same cache.
 */
package com.daltetra.dip.server.services;

import com.codahale.metrics.Gauge;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.WatchTriggeredEvent;
import com.daltetra.dip.server.notifications.frontend.UIConnectionStateChangedEvent;
import com.daltetra.dip.server.notifications.frontend.UIIdleStateChangedEvent;
import com.daltetra.dip.server.notifications.frontend.UIStateChangedEvent;
import com.daltetra.dip.server.notifications.frontend.WatchListChangedEvent;
import com.daltetra.dip.server.notifications.frontend.WatchListChangedEvent.Watch;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TrackingService {

    @Autowired private GeneralSettingsDAO gsDAO;

    @Autowired private PubSubService pubSub;

    @Autowired private TransactionService transactionService;

    @Autowired private UsersService usersService;

    @Autowired private UserActivityService activityService;

    /**
     * Holds one websocket session's tracking data. setWatches, setState and setIdle bump
     * lastRefreshed, while setPreviousWatchesResults does not, so storing results never changes
     * which session counts as most recent.
     */
    public static class TrackingSession {
        private final PublicUser user;
        /**
         * Starts as an empty list so the watch loops can iterate a session that has not yet
         * received a watch-list event.
         */
        private List<Watch> watches = Collections.emptyList();
        /**
         * Null until the first recompute, so that first comparison against a fresh list is never
         * equal and always leads to a publish.
         */
        private List<WatchResult> previousWatchesResults;
        private String stateName;
        private Map<String, Object> stateParams;
        private boolean isIdle;
        private String sessionId;
        private long lastRefreshed;

        /**
         * Copies only the user, idle flag and session id. Watches fall back to the empty default,
         * state and previous results stay null, and lastRefreshed is reset to now.
         */
        public TrackingSession(TrackingSession s) {
            this.user = new PublicUser(s.user);
            this.isIdle = s.isIdle;
            this.sessionId = s.sessionId;
            this.lastRefreshed = System.currentTimeMillis();
        }

        protected TrackingSession(PublicUser user, String sessionId) {
            this.user = Preconditions.checkNotNull(new PublicUser(user));
            this.sessionId = Preconditions.checkNotNull(sessionId);
            this.lastRefreshed = System.currentTimeMillis();
        }

        public List<Watch> getWatches() {
            return watches;
        }

        public void setWatches(List<Watch> watches) {
            this.watches = watches;
            this.lastRefreshed = System.currentTimeMillis();
        }

        protected void setState(String stateName, Map<String, Object> stateParams) {
            this.stateName = stateName;
            this.stateParams = stateParams;
            this.lastRefreshed = System.currentTimeMillis();
        }

        public String getState() {
            return stateName;
        }

        public @Nullable Map<String, Object> getStateParams() {
            return stateParams;
        }

        /**
         * Returns null when there is no parameter map, no key or no entry, and otherwise the
         * value's toString, so a non-string parameter comes back as its text.
         */
        public @Nullable String getStateParamAsString(String key) {
            Object param = stateParams == null || key == null ? null : stateParams.get(key);
            return param == null ? null : param.toString();
        }

        public List<WatchResult> getPreviousWatchesResults() {
            return previousWatchesResults;
        }

        public void setPreviousWatchesResults(List<WatchResult> previousWatchesResults) {
            this.previousWatchesResults = previousWatchesResults;
        }

        public boolean isIdle() {
            return isIdle;
        }

        protected void setIdle(boolean isIdle) {
            this.isIdle = isIdle;
            this.lastRefreshed = System.currentTimeMillis();
        }

        public long getLastRefreshed() {
            return this.lastRefreshed;
        }

        public String getSessionId() {
            return sessionId;
        }

        public PublicUser getUser() {
            return user;
        }

        /**
         * Constant so the hash stays consistent with equals even after the idle flag changes on a
         * session already stored in a hash collection.
         */
        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality uses the session id, idle flag and user, and ignores state, watches and
            // stored results.
            if (obj instanceof TrackingSession) {
                TrackingSession ts = (TrackingSession) obj;
                return Objects.equals(ts.sessionId, this.sessionId) && Objects.equals(ts.isIdle, this.isIdle) && Objects.equals(ts.user, this.user);
            }
            return false;
        }
    }

    /**
     * Entries drop out a day after their last write or read. getSession re-puts on every call, so
     * an active session keeps renewing its entry.
     */
    private Cache<String, TrackingSession> sessions = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.DAYS)
            .expireAfterAccess(1, TimeUnit.DAYS)
            .concurrencyLevel(1)
            .build()
            ;

    private boolean userHasAnyNonIdleSession(String login) {
        for (TrackingSession ts: sessions.asMap().values()) {
            if (login.equals(ts.user.login) && !ts.isIdle()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the candidates by lastRefreshed in descending order. For sessions refreshed at 100 and
     * 250, the one at 250 is returned. Returns null when the login has no non-idle session.
     */
    private TrackingSession getMostRecentNonIdleSession(String login) {
        List<TrackingSession> valids = new ArrayList<>();
        for (TrackingSession ts: sessions.asMap().values()) {
            if (login.equals(ts.user.login) && !ts.isIdle()) {
                valids.add(ts);
            }
        }
        if (valids.size() == 0) {
            return null;
        }
        Collections.sort(valids, new Comparator<TrackingSession>() {
            @Override
            public int compare(TrackingSession o1, TrackingSession o2) {
                return -Long.compare(o1.lastRefreshed, o2.lastRefreshed);
            }
        });
        return valids.get(0);
    }

    /**
     * Starts a project timer when the most recent non-idle session carries a "projectKey"
     * parameter, a global timer when it carries none, and stops all of the login's timers when
     * every session is idle or gone.
     */
    private void updateUserTimers(String login) {
        if (userHasAnyNonIdleSession(login)) {
            final TrackingSession mostRecentNonIdle = getMostRecentNonIdleSession(login);
            assert (mostRecentNonIdle != null);
            final String projectKey = mostRecentNonIdle.getStateParamAsString("projectKey");
            if (projectKey != null) {
                activityService.startUserTimer(login, projectKey);
            } else {
                activityService.startUserGlobalTimer(login);
            }
        } else {
            activityService.stopUserTimers(login);
        }
    }

    @PostConstruct
    public void init() {
        logger.debug("Init tracking service");

        // getSession creates the session if it does not exist yet, so the first state event for a
        // websocket also registers it.
        pubSub.subscribe("ui-state-changed", new DSSEventListener<UIStateChangedEvent>() {
            @Override
            public void on(UIStateChangedEvent evt) {
                try(Transaction t = transactionService.beginRead()) {
                    synchronized (TrackingService.this) {
                        TrackingSession session = getSession(evt.getUserLogin(), evt.getWebSocketSessionId());
                        // Only recompute watches if the state actually changed
                        if (!Objects.equals(session.getState(), evt.getStateName())
                                || !Objects.equals(session.getStateParams(), evt.getStateParams())) {
                            // The old state is captured before it is overwritten, so sessions
                            // watching the page just left are recomputed without this session. The
                            // new state is then triggered for the page entered. On a session's
                            // first state (prevState null), only the new state is triggered.
                            String prevState = session.getState();
                            Map<String, Object> prevParams = session.getStateParams();
                            session.setState(evt.getStateName(), evt.getStateParams());
                            if (prevState != null) {
                                triggerWatches(prevState, prevParams);
                            }
                            triggerWatches(session.getState(), session.getStateParams());
                            updateUserTimers(evt.getUserLogin());
                        }
                    }
                }
            }
        });

        // Re-triggers the current state so watchers receive the new idle flag. This is skipped
        // while the session has no state yet, because triggerWatches calls startsWith on the state
        // name.
        pubSub.subscribe("ui-idle-state-changed", new DSSEventListener<UIIdleStateChangedEvent>() {
            @Override
            public void on(UIIdleStateChangedEvent evt) {
                try (Transaction t = transactionService.beginRead()) {
                    synchronized (TrackingService.this) {
                        TrackingSession session = getSession(evt.getUserLogin(), evt.getWebSocketSessionId());
                        session.setIdle(evt.isIdle());
                        if (session.getState() != null) {
                            triggerWatches(session.getState(), session.getStateParams());
                        }
                        updateUserTimers(evt.getUserLogin());
                    }
                }
            }
        });

        pubSub.subscribe("ui-connection-state-changed", new DSSEventListener<UIConnectionStateChangedEvent>() {
            @Override
            public void on(UIConnectionStateChangedEvent evt) {
                // No transaction is opened for this event
                synchronized (TrackingService.this) {
                    // The session is read before it is invalidated so its last state can still
                    // trigger watches, and those watches are then computed without it. Timers are
                    // updated for both connects and disconnects.
                    if (!evt.isConnected()) {
                        TrackingSession session = sessions.getIfPresent(evt.getWebSocketSessionId());
                        sessions.invalidate(evt.getWebSocketSessionId());
                        if (session != null && session.getState() != null) {
                            triggerWatches(session.getState(), session.getStateParams());
                        }
                    }
                    updateUserTimers(evt.getUserLogin());
                }
            }
        });

        // Replaces the session's watch list and recomputes only that session, so its watcher gets
        // results right away without waiting for another state change.
        pubSub.subscribe("watch-list-changed", new DSSEventListener<WatchListChangedEvent>() {
            @Override
            public void on(WatchListChangedEvent evt) {
                try(Transaction t = transactionService.beginRead()) {
                    synchronized (TrackingService.this) {
                        TrackingSession session = getSession(evt.getUserLogin(), evt.getWebSocketSessionId());
                        session.setWatches(evt.getWatches());
                        recomputeWatches(session);
                    }
                }
            }
        });

        DSSMetrics.registry().register("dku.collaboration.trackingSessions", new Gauge<Long>(){
            @Override
            public Long getValue() {
                return sessions.size();
            }
        });
        // Counts distinct logins among non-idle sessions. Sessions without a user all fall under
        // the single key "null".
        DSSMetrics.registry().register("dku.collaboration.activeUsers", new Gauge<Integer>(){
            @Override
            public Integer getValue() {
                Set<String> users = new HashSet<>();
                for(TrackingSession ts: listSessions()) {
                    if (ts.isIdle()) continue;
                    if (ts.getUser() == null) {
                        users.add("null");
                    } else {
                        users.add(ts.getUser().login);
                    }
                }
                return users.size();
            }
        });
        // Counts non-idle sessions, including several belonging to the same user.
        DSSMetrics.registry().register("dku.collaboration.activeTrackingSessions", new Gauge<Integer>(){
            @Override
            public Integer getValue() {
                int count = 0;
                for(TrackingSession ts: listSessions()) {
                    if (ts.isIdle()) continue;
                    count++;
                }
                return count;
            }
        });

        logger.debug("Done init tracker service");
    }

    /**
     * Looks up the session or creates it with the user loaded from usersService. An IOException
     * from that lookup is rethrown unchecked. The unconditional put also refreshes the
     * write-expiry of existing entries.
     */
    public synchronized TrackingSession getSession(String userLogin, String sessionId) {
        TrackingSession session = sessions.getIfPresent(sessionId);
        if (session == null) {
            PublicUser user;
            try {
                user = usersService.getPublicUser(userLogin);
            } catch (IOException e) {
                throw new RuntimeException("Unexpected error:" + e.getMessage(), e);
            }
            session = new TrackingSession(user, sessionId);
        }
        sessions.put(sessionId, session);
        return session;
    }

    /**
     * Returns a copy so callers can iterate while handlers add or invalidate entries.
     */
    public ArrayList<TrackingSession> listSessions() {
        return new ArrayList<TrackingSession>(sessions.asMap().values());
    }

    /**
     * Sessions are matched with TrackingSessionUtils. The set merges users who have several
     * matching sessions, as far as PublicUser equality allows.
     */
    public Set<PublicUser> getUsersOnProject(String projectKey) {
        Set<PublicUser> users = new HashSet<>();
        for (TrackingSession session: listSessions()) {
            if (TrackingSessionUtils.isOnProject(session, projectKey)) {
                users.add(session.getUser());
            }
        }
        return users;
    }

    public Set<PublicUser> getUsersOnObject(ITaggingService.TaggableType objectType, String projectKey, String objectId) {
        Set<PublicUser> users = new HashSet<>();
        for (TrackingSession session: listSessions()) {
            if (TrackingSessionUtils.isOnObjectPage(session, objectType, projectKey, objectId)) {
                users.add(session.getUser());
            }
        }
        return users;
    }

    public Set<PublicUser> getConnectedUsers() {
        Set<PublicUser> users = new HashSet<>();
        for (TrackingSession session: listSessions()) {
            users.add(session.getUser());
        }
        return users;
    }

    /**
     * Recomputes a session when any one of its watches matches the given state. A match needs a
     * state name that starts with the watch prefix and a given parameter equal to each value the
     * watch requires. For example, a watch with prefix "a" and params {k: "1"} matches state "a.b"
     * with k = "1", but not k = "2". A watch with no params matches every state under its prefix.
     */
    private synchronized void triggerWatches(String stateName, Map<String, Object> stateParams) {
        List<TrackingSession> sessionList = listSessions();

        for (TrackingSession session: sessionList) {
            boolean recompute = false;
            watchLoop:
            for (Watch watch: session.getWatches()) {
                if (!stateName.startsWith(watch.getStatePrefix())) continue;
                for (Map.Entry<String, String> entry: watch.getStateParams().entrySet()) {
                    // A key missing from stateParams yields null, so it matches only a watch value
                    // that is also null.
                    if (!Objects.equals(entry.getValue(), stateParams.get(entry.getKey()))) {
                        continue watchLoop;
                    }
                }
                recompute = true;
                break;
            }
            if (recompute) {
                recomputeWatches(session);
            }
        }
    }

    /**
     * When users and groups visibility is restricted and the caller is not an admin, each user who
     * shares no group with the caller is replaced by an anonymized copy, keeping the input order.
     * Otherwise every user is copied into the new list unchanged.
     */
    public List<PublicUser> anonymizeUsers(AuthCtx authCtx, Collection<PublicUser> users) throws IOException {
        GeneralSettingsDAO.GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        List<PublicUser> anonymizedUsers = new ArrayList<>();
        if (gs.security.restrictUsersAndGroupsVisibility && !authCtx.isAdmin()) {
            for (PublicUser user: users) {
                if (usersService.userHasACommonGroupWithAuthCtx(authCtx, user.login)) {
                    anonymizedUsers.add(user);
                } else {
                    anonymizedUsers.add(anonymizeUser(user));
                }
            }
        } else {
            anonymizedUsers.addAll(users);
        }
        return anonymizedUsers;
    }

    /**
     * Works on a copy so the caller's PublicUser keeps its email and login.
     */
    private static PublicUser anonymizeUser(PublicUser user) {
        PublicUser anonymizedUser = new PublicUser(user);
        anonymizedUser.email = null;
        // The hashed login stays unique per user, so anonymized users remain distinguishable
        anonymizedUser.login = "anonymous-bird-" + DigestUtils.md5Hex(user.login);
        anonymizedUser.displayName = "Anonymous Bird";
        return anonymizedUser;
    }

    /**
     * Builds one WatchResult per watch of this session, in watch order. Each result lists every
     * session whose state matches the watch, including this session itself. Matching uses the same
     * prefix and parameter rule as triggerWatches.
     */
    private synchronized void recomputeWatches(TrackingSession session) {
        List<TrackingSession> sessionList = new ArrayList<>(sessions.asMap().values());

        List<WatchResult> watchesResults = new ArrayList<>();

        for (Watch watch: session.getWatches()) {
            WatchResult watchResult = new WatchResult();
            watchResult.watchId = watch.getWatchId();
            sessionLoop:
            for (TrackingSession otherSession : sessionList) {
                // Sessions that have not reported a state yet are never listed.
                if (otherSession.getState() == null || !otherSession.getState().startsWith(watch.getStatePrefix())) continue;
                for (Map.Entry<String, String> entry : watch.getStateParams().entrySet()) {
                    if (!Objects.equals(entry.getValue(), otherSession.getStateParams().get(entry.getKey()))) {
                        continue sessionLoop;
                    }
                }
                SessionResult sessionResult = new SessionResult(otherSession.isIdle(), otherSession.getUser(), otherSession.getSessionId());
                watchResult.sessions.add(sessionResult);
            }
            watchesResults.add(watchResult);
        }

        List<WatchResult> previousWatchesResults = session.getPreviousWatchesResults();
        // The comparison relies on the equals methods of WatchResult and SessionResult. A change
        // that only affects session ids therefore does not publish again.
        if (Objects.equals(previousWatchesResults, watchesResults)) {
            return;
        }
        // Stored before the visibility check. If that check fails with an IOException, the earlier
        // value is restored so the next recompute sees a difference and retries the publish.
        session.setPreviousWatchesResults(watchesResults);

        try {
            GeneralSettingsDAO.GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
            if (gs.security.restrictUsersAndGroupsVisibility) {
                // Reuses the caller's transaction when one is open. This lets the call work both
                // from event handlers and from triggerWatches.
                try (Transaction t = transactionService.retrieveOrBeginRead()) {
                    // Visibility is judged from the point of view of the session that owns the
                    // watches. Every listed user outside that user's groups is anonymized in
                    // place.
                    AuthCtx authCtx = DSSAuthCtx.forUserFromUI(usersService, session.user.login, null);
                    if (!authCtx.isAdmin()) {
                        for (WatchResult watchResult: watchesResults) {
                            for (SessionResult sessionResult: watchResult.sessions) {
                                if (!usersService.userHasACommonGroupWithAuthCtx(authCtx, sessionResult.user.login)) {
                                    sessionResult.user = anonymizeUser(sessionResult.user);
                                }
                            }
                        }
                    }
                }
            }
            pubSub.publish(new WatchTriggeredEvent(session.getSessionId(), watchesResults));
        } catch(IOException e) {
            logger.warn("Failed to check visibility of users in session", e);
            session.setPreviousWatchesResults(previousWatchesResults);
        }
    }

    /**
     * One session seen by a watch. Its user is not final because recomputeWatches may swap in an
     * anonymized copy.
     */
    public static class SessionResult {
        final boolean isIdle;
        PublicUser user;
        final String sessionId;

        public SessionResult(boolean isIdle, PublicUser user, String sessionId) {
            this.isIdle = isIdle;
            this.user = user;
            this.sessionId = sessionId;
        }

        /**
         * Constant so hashing agrees with equals, which compares only the idle flag and the user
         * and ignores the session id.
         */
        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof SessionResult) {
                SessionResult s = (SessionResult) obj;
                return Objects.equals(s.isIdle, this.isIdle) && Objects.equals(s.user, this.user);
            }
            return false;
        }
    }

    /**
     * One watch's matches. It is only built by recomputeWatches, and its equality is
     * order-sensitive because it compares the watch id and the session list in order.
     */
    public static class WatchResult {
        String watchId;
        List<SessionResult> sessions = new ArrayList<>();

        private WatchResult() {
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof WatchResult) {
                WatchResult wr = (WatchResult) obj;
                return Objects.equals(wr.watchId, this.watchId) && Objects.equals(wr.sessions, this.sessions);
            }
            return false;
        }

    }

    /**
     * Shared by the service and its listener callbacks, for init tracing and for failed visibility
     * checks.
     */
    protected static DKULogger logger = DKULogger.getLogger(TrackingService.class);
}
