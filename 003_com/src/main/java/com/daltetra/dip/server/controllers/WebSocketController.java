/*
 * Keeps the set of open frontend WebSocket connections and routes backend events to them, while
 * turning frontend messages into events on the pub/sub service. Each connection is an inner Socket
 * that authenticates on open, registers through openCallback, and leaves through closeCallback.
 * The sockets set is guarded by this controller's monitor. Broadcast methods copy the target
 * sockets under that lock, filter them, serialize the event once to JSON and hand the list to
 * send. send writes on a background executor so callers never block on network I/O. Login and
 * logout events are published only when the first socket opens or the last socket closes for an
 * access token.
 */
package com.daltetra.dip.server.controllers;

import com.codahale.metrics.Gauge;
import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SessionsDAO;
import com.daltetra.dip.discussions.DiscussionsCacheService;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.notifications.CobuildFrontendNotificationsRouter;
import com.daltetra.dip.notifications.FrontendMessengerNotificationsRouter;
import com.daltetra.dip.notifications.FrontendSystemNotificationsRouter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.WorkspacePermissionsService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.EventRegistry;
import com.daltetra.dip.server.notifications.Notification;
import com.daltetra.dip.server.notifications.backend.DiscussionsUnreadFullIdsChanged;
import com.daltetra.dip.server.notifications.backend.LoginEvent;
import com.daltetra.dip.server.notifications.backend.LogoutEvent;
import com.daltetra.dip.server.notifications.backend.UserEvent;
import com.daltetra.dip.server.notifications.frontend.FrontendEvent;
import com.daltetra.dip.server.notifications.frontend.UIConnectionStateChangedEvent;
import com.daltetra.dip.server.services.AchievementsService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TrackingService;
import com.daltetra.dip.server.services.TrackingSessionUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.GpuMonitoringNotificationRouter;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesDAO;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServlet;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.api.Callback;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.api.Session;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.api.StatusCode;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.api.annotations.WebSocket;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.common.WebSocketSession;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/** Service responsible for managing connections from the frontend */
public class WebSocketController extends JettyWebSocketServlet {

    /**
     * 7 * 24 * 3600 * 1000 = 604,800,000 ms. This is evaluated in int arithmetic and fits below
     * Integer.MAX_VALUE, so it widens to long without overflow. It is used as the WebSocket idle
     * timeout.
     */
    private static final long ONE_WEEK_MS = 7 * 24 * 3600 * 1000;

    @Autowired
    private UIAuthService authService;
    @Autowired
    private PubSubService pubSub;
    @Autowired
    private AchievementsService achievementService;
    @Autowired
    private UsersService usersService;
    @Autowired
    private UserSettingsService userSettingsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private TrackingService trackingService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private DiscussionsCacheService discussionsCacheService;
    @Autowired
    private WorkspacePermissionsService workspacePermissionsService;
    @Autowired
    private SessionsDAO sessionsDAO;
    @Autowired
    private ProjectsDAO projectsDAO;
    @Autowired
    private WorkspacesDAO workspacesDAO;

    /**
     * Every authenticated, open socket, in connection order. Reads and writes must hold this
     * controller's monitor; the send tasks work on copies taken under that lock.
     */
    private final Set<Socket> sockets = new LinkedHashSet<>();

    /**
     * Cached pool used for ordinary sends. Threads are created on demand, so separate broadcasts
     * may be delivered in any order relative to each other. Its counters back the metrics gauges
     * registered in the constructor.
     */
    private final ThreadPoolExecutor sendingExecutorService;
    /**
     * Single-thread executor. Tasks submitted here run one after another in submission order;
     * broadcastToUserSequential uses it.
     */
    private final ExecutorService sequentialSendingExecutorService;

    static {
        // Runs when the class is loaded, so the event registry is populated before any socket
        // calls EventRegistry.canBeDeserialized on an incoming message.
        EventRegistry.loadClass();
    }

    /**
     * Set by the constructor. Sockets use it to reach the controller that tracks them.
     */
    private static WebSocketController instance;
    public static WebSocketController getInstance() {
        return instance;
    }
    public WebSocketController() {
        super();
        // The static instance is overwritten on each construction. The assertion only runs with
        // assertions enabled.
        assert(instance == null); // currently we need only 1 instance
        instance = this;
        sendingExecutorService = (ThreadPoolExecutor) Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("websocket-sender-%d").build());
        sequentialSendingExecutorService = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("sequential-websocket-sender-%d").build());

        DSSMetrics.registry().register("dku.notifications.websocket.send.activeThreads", (Gauge<Integer>) sendingExecutorService::getActiveCount);
        DSSMetrics.registry().register("dku.notifications.websocket.send.pooledThreads", (Gauge<Integer>) sendingExecutorService::getPoolSize);
        DSSMetrics.registry().register("dku.notifications.websocket.send.completedTasks", (Gauge<Long>) sendingExecutorService::getCompletedTaskCount);
        DSSMetrics.registry().register("dku.notifications.websocket.send.largestPoolSize", (Gauge<Integer>) sendingExecutorService::getLargestPoolSize);
        DSSMetrics.registry().register("dku.notifications.websocket.send.queueSize", (Gauge<Integer>) () -> sendingExecutorService.getQueue().size());
        DSSMetrics.registry().register("dku.notifications.websocket.activeSockets", (Gauge<Integer>) sockets::size);
        // Connected users are counted with deduplicate=true, so a login with several browser tabs
        // counts once.
        DSSMetrics.registry().register("dku.collaboration.connectedUsers", (Gauge<Integer>) () -> getCurrentlyLoggedInUsers(true).size());

        // The three flags are declared beside broadcastToAll and read from application parameters
        // here. Each defaults to true when the parameter is absent.
        loginNotificationsEnabled = DKUApp.getParams().getBoolParam("dku.notifications.messenger.login.enabled", true);
        jobNotificationsEnabled = DKUApp.getParams().getBoolParam("dku.notifications.messenger.jobs.enabled", true);
        scenarioNotificationsEnabled = DKUApp.getParams().getBoolParam("dku.notifications.messenger.scenarios.enabled", true);
    }

    @Override
    public void init() throws ServletException {
        super.init();
        // Spring fields are injected here rather than at construction, because the servlet
        // container creates this object. No @Autowired field may be used before init has run.
        SpringUtils.getInstance().autowire(this);
        // Initializing the notification routers, just to make sure that they exist
        SpringUtils.getBean(FrontendMessengerNotificationsRouter.class).init();
        SpringUtils.getBean(FrontendSystemNotificationsRouter.class).init();
        SpringUtils.getBean(CobuildFrontendNotificationsRouter.class).init();
        SpringUtils.getBean(GpuMonitoringNotificationRouter.class).init();
    }

    @Override
    protected void configure(JettyWebSocketServletFactory factory) {
        // Connections stay open for up to a week without traffic before Jetty closes them.
        factory.setIdleTimeout(Duration.ofMillis(ONE_WEEK_MS));
        factory.addMapping("/websocket", (servletUpgradeRequest, servletUpgradeResponse) -> {
            List<String> subProtocols = servletUpgradeRequest.getSubProtocols();
            // When the client offers subprotocols, the first one is echoed back so the upgrade
            // handshake succeeds. Its value has no other effect. With no subprotocols, none is
            // set.
            if (subProtocols != null && !subProtocols.isEmpty()) {
                final String dummyProtocol = subProtocols.get(0);
                servletUpgradeResponse.setAcceptedSubProtocol(dummyProtocol);
            }
            // Socket is an inner class, so each connection is bound to this controller and can
            // reach its injected services.
            return new Socket();
       });
    }

    public synchronized int getNbActiveSockets() {
        return sockets.size();
    }

    /**
     * Walks sockets in connection order and returns their AuthCtx values. With deduplicate set,
     * only the first socket per login is kept. For example, sockets for alice, bob, alice give
     * [alice, bob]; without deduplication, all three are returned. The result is a new list, built
     * under the lock.
     */
    public synchronized Collection<AuthCtx> getCurrentlyLoggedInUsers(boolean deduplicate) {
        Set<String> logins = new HashSet<>();
        List<AuthCtx> users = new ArrayList<>();
        for (Socket socket : sockets) {
            AuthCtx user = socket.getUser();
            String login = user.getAssociatedDSSUserMandNoExc();
            if (deduplicate && logins.contains(login)) {
                continue;
            }
            users.add(user);
            logins.add(login);
        }
        return users;
    }

    /**
     * Matches on AuthCtx.equals rather than on login, so the same user under a different context
     * does not count as connected.
     */
    public synchronized boolean isConnected(AuthCtx liu) {
        for (Socket socket : sockets) {
            if (socket.getUser().equals(liu)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The caller must already hold the monitor. Sockets whose user is null are skipped, and a
     * socket counts only when its access token is non-null and equal to the given one.
     */
    private boolean isConnected(String accessToken) {
        assert(Thread.holdsLock(this));
        for (Socket socket : sockets) {
            if (socket.getUser() == null) continue;
            String socketAccessToken = socket.getUser().getAccessToken();
            if (socketAccessToken != null && socketAccessToken.equals(accessToken)) {
                return true;
            }
        }
        return false;
    }

    private void openCallback(Socket socket) {
        boolean isAllOnBoard = false;
        boolean isAlreadyConnected = false;

        // The token check runs before the add, so the new socket does not count itself.
        // isAlreadyConnected is therefore true only when another socket shares the token. The size
        // check after the add is true from the third concurrent socket on.
        synchronized (this) {
            isAlreadyConnected = isConnected(socket.getUser().getAccessToken());
            sockets.add(socket);
            isAllOnBoard = sockets.size() >= 3;
        }

        if (socket.getUser() != null) {
            logger.info("User " + socket.getUser().getAssociatedDSSUserMandNoExc() + " is now connected");

            UsersService.UIUser userDescription = null;
            // On IOException the user description falls back to one holding just the login, so the
            // login event and discussion lookup below still have a username. The displayName stays
            // unset.
            try (Transaction t = transactionService.beginRead()) {
                userDescription = usersService.getUserOrNull_NoLeak(socket.getUser().getAssociatedDSSUserMandNoExc());
            } catch (IOException e) {
                userDescription = new UsersService.UIUser();
                userDescription.login = socket.getUser().getAssociatedDSSUserMandNoExc();
            }
            // A LoginEvent is published only for the first socket of an access token. Extra tabs
            // using the same token do not announce a new login.
            if (!isAlreadyConnected) {
                LoginEvent evt = LoginEvent.withUsername(userDescription.login, userDescription.displayName);
                pubSub.publish(evt);
            }
            // Also send initial discussions if the user open the browser when already connected.
            try {
                // Runs for every new socket, not only the first. A newly opened tab then receives
                // the current unread discussions. A failure here is logged and does not affect the
                // connection.
                Set<String> unreadFullIds = discussionsCacheService.getUnreadDiscussionsFullIds(userDescription.login, true);
                pubSub.publish(new DiscussionsUnreadFullIdsChanged(userDescription.login, unreadFullIds));
            } catch (Exception e) {
                logger.error("Failed to send initial unread discussions", e);
            }
        }

        // The achievement goes to the user of the socket that brought the count to three or more,
        // outside the lock.
        if (isAllOnBoard) {
            achievementService.win(socket.getUser(), AchievementsService.AchievementId.ALL_ON_BOARD);
        }
    }

    /**
     * Called on every close, including sockets that never authenticated and were never added. For
     * those, remove does nothing and the null-user check returns early.
     */
    private void closeCallback(Socket socket) {
        boolean isStillConnected = true;

        // Mark the ui session as closed
        if (socket.sessionId != null && socket.user != null) {
            pubSub.publish(new UIConnectionStateChangedEvent(socket.user.getAssociatedDSSUserMandNoExc(), socket.sessionId, false));
        }

        synchronized (this) {
            sockets.remove(socket);
            if (socket.user == null) {
                return; // user is null: nothing to notify
            }
            // Checked after removal, so only the remaining sockets count. A LogoutEvent follows
            // only when the last socket for this access token has closed.
            isStillConnected = isConnected(socket.getUser().getAccessToken());
        }

        if (!isStillConnected) {
            UsersService.UIUser userDescription = null;
            try (Transaction t = transactionService.beginRead()) {
                userDescription = usersService.getUserOrNull_NoLeak(socket.getUser().getAssociatedDSSUserMandNoExc());
            } catch (IOException e) {
                userDescription = new UsersService.UIUser();
                userDescription.login = socket.getUser().getAssociatedDSSUserMandNoExc();
            }
            LogoutEvent evt = LogoutEvent.withUsername(userDescription.login, userDescription.displayName);
            pubSub.publish(evt);
        }
    }

    /**
     * Assigned in the constructor from application parameters. Nothing else in this class reads
     * them.
     */
    protected boolean loginNotificationsEnabled, jobNotificationsEnabled, scenarioNotificationsEnabled;

    /**
     * Copies the sockets under the lock, then runs the predicate outside it inside one read
     * transaction. Permission checks therefore do not block socket registration. Any socket whose
     * check fails or throws is dropped. The event is serialized once and every remaining socket
     * receives the same string.
     */
    private void broadcastToAll(DSSEvent evt, Predicate<AuthCtx> predicate) {
        // The synchronized bit just extracts a copy of the sockets
        List<Socket> toSend = null;
        synchronized (this) {
            toSend = Lists.newArrayList(sockets);
        }
        try (Transaction t = transactionService.beginRead()) {
            ListIterator<Socket> it = toSend.listIterator();
            while (it.hasNext()) {
                try {
                    Socket socket = it.next();
                    AuthCtx authCtx = socket.getUser();
                    if(!predicate.test(authCtx)) {
                        it.remove();
                    }
                } catch (Exception e) {
                    // Be safe: if we failed to check authorizations we don't allow the message
                    logger.info("Failed to get user authorizations before sending frontend notification", e);
                    it.remove();
                }
            }
        }
        String msg = JSON.json(Notification.of(evt));
        send(evt.getName(), msg, toSend, SocketDelivery.ALL_SOCKETS);
    }

    /**
     * Returns null for a missing project. Read errors become an UnauthorizedException with code
     * "check-failed"; the broadcast predicates treat that as "do not deliver".
     */
    private SerializedProject getSerializedProject(String projectKey) throws UnauthorizedException {
        try {
            return projectsDAO.getOrNullUnsafe(projectKey);
    	} catch (IOException e) {
            logger.error("Failed to read project permissions", e);
            throw new UnauthorizedException("Failed to read project permissions", "check-failed", e);
    	}
    }

    private Workspace getWorkspace(String workspaceKey) throws UnauthorizedException {
        try {
            return workspacesDAO.getOrNullUnsafe(workspaceKey);
    	} catch (IOException e) {
            logger.error("Failed to read workspace permissions", e);
            throw new UnauthorizedException("Failed to read workspace permissions", "check-failed", e);
    	}
    }

    /**
     * Returns true only when the user has turned off other users' task notifications, the event is
     * a UserEvent with a non-null login that is marked discardable, and the login differs from
     * this user. For example, if bob has otherUsersTasks off and gets a discardable event for
     * alice, it returns true. The same event with bob's own login returns false. Missing settings
     * or a non-UserEvent event always return false.
     */
    private boolean discardOtherUserTaskEvent(DSSEvent evt, AuthCtx authCtx) throws IOException {
        assert(authCtx != null);
        String dssUser = authCtx.getAssociatedDSSUser();
        UserSettingsService.UserSettings currentUser = userSettingsService.getForUserUnsafe(dssUser);
        if (currentUser != null && currentUser.frontendNotifications != null && !currentUser.frontendNotifications.otherUsersTasks) {
            if (evt instanceof UserEvent) {
                UserEvent userEvent = (UserEvent) evt;
                if (userEvent.getUserLogin() != null) {
                    return userEvent.isDiscardableForOtherUsers() && !userEvent.getUserLogin().equals(dssUser);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /** Broadcasts to users who can read the project's dashboards */
    public void broadcastToProjectUsers(DSSEvent evt, String requiredProjectAccess) {
        // The project is loaded again for each socket checked. A project deleted between checks
        // stops delivery to the sockets that follow.
        broadcastToAll(evt, (authCtx) -> {
            try {
                SerializedProject sp = getSerializedProject(requiredProjectAccess);
                if(sp == null) {
                    logger.info("Project " + requiredProjectAccess + " deleted before notification could be sent");
                    return false;
                } else if (discardOtherUserTaskEvent(evt, authCtx)){
                    return false;
                } else {
                    // Users who have not filtered out the event receive it only if they hold
                    // READ_DASHBOARDS on the project.
                    return permissionsService.hasProjectPrivilege(authCtx, sp, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
                }
            } catch (Exception e) {
                // Be safe: if we failed to check authorizations we don't allow the message
                logger.info("Failed to get user authorizations before sending frontend notification", e);
                return false;
            }
        });
    }

    /** Broadcasts READ access and above */
    public void broadcastToWorkspaceUsers(DSSEvent evt, String workspaceKey) {
        // Same flow as the project variant, but it loads the workspace and requires workspace READ
        // privilege.
        broadcastToAll(evt, (authCtx) -> {
            try {
                Workspace wk = getWorkspace(workspaceKey);
                if(wk == null) {
                    logger.info("Workspace " + workspaceKey + " deleted before notification could be sent");
                    return false;
                } else if (discardOtherUserTaskEvent(evt, authCtx)){
                    return false;
                } else {
                    return workspacePermissionsService.hasWorkspacePrivileges(authCtx, wk, Privileges.WorkspaceLevelPrivilegeType.READ);
                }
            } catch (Exception e) {
                // Be safe: if we failed to check authorizations we don't allow the message
                logger.info("Failed to get user workspace authorizations before sending frontend notification", e);
                return false;
            }
        });
    }

    public void broadcastToProjectOrWorkspaceUsers(DSSEvent evt, String projectKey, String workspaceKey) {
        // A null, empty or whitespace-only workspace key sends to project readers. Any other value
        // sends to workspace readers only, and the project key is ignored.
        if (StringUtils.isBlank(workspaceKey)) {
            broadcastToProjectUsers(evt, projectKey);
        } else {
            broadcastToWorkspaceUsers(evt, workspaceKey);
        }
    }

    /**
     * Selects sockets whose session id equals the given one. Objects.equals lets a null id match
     * sockets that have no session id.
     */
    public void broadcastToSession(DSSEvent evt, String sessionId) {
        List<Socket> toSend = new ArrayList<>();
        synchronized (this) {
            for (Socket socket : sockets) {
                if (Objects.equals(socket.sessionId, sessionId)) {
                    toSend.add(socket);
                }
            }
        }
        String msg = JSON.json(Notification.of(evt));

        // Test the session *before* actually sending the event.
        boolean requireSessionVerification;
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // Verification is needed when either the total or the idle session limit is positive. For
        // example, total 0 and idle 30 gives true; both 0 gives false. A lookup failure is only
        // logged, and the event is sent either way.
        requireSessionVerification = generalSettings.security.sessionsMaxTotalTimeMinutes > 0 || generalSettings.security.sessionsMaxIdleTimeMinutes > 0;

        if (requireSessionVerification) {
            try {
                sessionsDAO.getUserLoginWithSession(evt.getName());
            } catch (IOException e) {
                logger.error("Could not retrieve session information", e);
            }
        }
        send(evt.getName(), msg, toSend, SocketDelivery.ALL_SOCKETS);
    }

    /**
     * Delivery goes through the single-thread executor, so successive calls reach the user in the
     * order they were made.
     */
    public void broadcastToUserSequential(DSSEvent evt, String user) {
        broadcastToUser(evt, user, SocketDelivery.ALL_SOCKETS, true);
    }

    public void broadcastToUser(DSSEvent evt, String user) {
        broadcastToUser(evt, user, SocketDelivery.ALL_SOCKETS, false);
    }

    /**
     * Only the first of the user's sockets that accepts the send call gets the message. This suits
     * events that must be handled by a single tab.
     */
    public void broadcastToUserOnce(DSSEvent evt, String user) {
        broadcastToUser(evt, user, SocketDelivery.ONE_SOCKET, false);
    }

    /**
     * Matches sockets by login, so every open tab of each listed user receives the event. Logins
     * with no open socket are skipped.
     */
    public void broadcastToUsers(DSSEvent evt, Collection<String> users) {
        List<Socket> toSend = new ArrayList<>();
        synchronized(this) {
            logger.info("Send event " + evt.getName() + " to " + users.size());
            for (Socket socket : sockets) {
                if (users.contains(socket.user.getAssociatedDSSUserMandNoExc())) {
                    toSend.add(socket);
                }
            }
            logger.info("Selected " + toSend.size() + " sockets");
        }
        String msg = JSON.json(Notification.of(evt));
        send(evt.getName(), msg, toSend, SocketDelivery.ALL_SOCKETS);
    }

    public void broadcastToAllButUsers(DSSEvent evt, Set<String> excludedUsers) {
        List<Socket> toSend;
        synchronized(this) {
            // Each socket whose login is not in the excluded set is selected. An empty set selects
            // all sockets.
            toSend = sockets.stream()
                    .filter(s -> !excludedUsers.contains(s.user.getAssociatedDSSUserMandNoExc()))
                    .collect(Collectors.toList());
        }
        send(evt.getName(), JSON.json(Notification.of(evt)), toSend, SocketDelivery.ALL_SOCKETS);
    }

    public void broadcastToAllOnProject(DSSEvent evt, String projectKey) throws IOException {
        List<Socket> toSend = new ArrayList<>();

        // The read transaction covers the tracking lookups. They run while the monitor is held, so
        // connection changes wait for the scan to finish. An IOException from the discard check
        // propagates to the caller, and nothing is sent.
        try (Transaction t = transactionService.beginRead()) {
            synchronized (this) {
                // actually find sockets that should receive the notification
                for (Socket socket : sockets) {
                    // A socket is selected only when its tracking session, keyed by login and
                    // session id, shows it on the project and the user has not filtered out the
                    // event.
                    TrackingService.TrackingSession session = trackingService.getSession(socket.user.getAssociatedDSSUserMandNoExc(), socket.sessionId);
                    if (TrackingSessionUtils.isOnProject(session, projectKey)) {
                        if (!discardOtherUserTaskEvent(evt, socket.user)){
                            toSend.add(socket);
                        }
                    }
                }

            }
        }

        String msg = JSON.json(Notification.of(evt));
        send(evt.getName(), msg, toSend, SocketDelivery.ALL_SOCKETS);
    }

    /**
     * Like broadcastToAllOnProject, but restricted to the listed logins and without the per-user
     * discard check.
     */
    public void broadcastToUsersOnProject(DSSEvent evt, String projectKey, Collection<String> users) {
        List<Socket> toSend = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            synchronized (this) {
                // actually find sockets that should receive the notification
                for (Socket socket : sockets) {
                    String login = socket.user.getAssociatedDSSUserMandNoExc();
                    if (!users.contains(login)) {
                        continue;
                    }
                    TrackingService.TrackingSession session = trackingService.getSession(login, socket.sessionId);
                    if (TrackingSessionUtils.isOnProject(session, projectKey)) {
                        toSend.add(socket);
                    }
                }

            }
        }

        String msg = JSON.json(Notification.of(evt));
        send(evt.getName(), msg, toSend, SocketDelivery.ALL_SOCKETS);
    }

    /**
     * Sends a message that is already serialized. It goes to every socket outside the given
     * session, or to every socket when shouldLoopBack is true. For example, with sockets on
     * sessions A, A and B and sessionId A, only the B socket receives it, unless loopback is set.
     */
    public void broadcastToSession(String evtName, String sessionId, String msg, boolean shouldLoopBack) {
        List<Socket> toSend = new ArrayList<>();
        synchronized(this) {
            for (Socket socket : sockets) {
                if (!Objects.equals(sessionId, socket.sessionId) || shouldLoopBack) {
                    toSend.add(socket);
                }
            }
        }
        send(evtName, msg, toSend, SocketDelivery.ALL_SOCKETS);
    }

    private void broadcastToUser(DSSEvent evt, String user, SocketDelivery deliveryMethod, boolean sequential) {
        List<Socket> toSend = new ArrayList<>();
        synchronized(this) {
            logger.info("Broadcast to user " + user + " have a total of " + sockets.size() + " sockets");
            for (Socket socket : sockets) {
                // Exact, case-sensitive login match. Every socket of that user is collected, even
                // when ONE_SOCKET delivery will use only the first.
                if (socket.user.getAssociatedDSSUserMandNoExc().equals(user)) {
                    toSend.add(socket);
                }
            }
        }

        String msg = JSON.json(Notification.of(evt));
        send(evt.getName(), msg, toSend, deliveryMethod, sequential);
    }

    private enum SocketDelivery { ALL_SOCKETS, ONE_SOCKET }

    private void send(final String evtName, final String msg, final List<Socket> toSend, SocketDelivery deliveryMethod) {
        send(evtName, msg, toSend, deliveryMethod, false);
    }

    /**
     * Returns as soon as the task is queued. The task walks the list in order and locks each
     * socket while it calls sendText, so two tasks never write to the same socket at once.
     */
    private void send(final String evtName, final String msg, final List<Socket> toSend, SocketDelivery deliveryMethod, boolean sequential) {
        final ExecutorService executor = sequential ? sequentialSendingExecutorService : sendingExecutorService;
        executor.submit(() -> {
            for (Socket socket: toSend) {
                synchronized (socket) {
                    try {
                        // sendText is asynchronous. Success or failure arrives later through this
                        // callback, which only updates metrics or logs, and there is no retry.
                        socket.session.sendText(msg, new Callback() {
                            @Override
                            public void succeed() {
                                DSSMetrics.registry().meter("dku.notifications.websocket.send.sentMessages").mark();
                                DSSMetrics.registry().meter("dku.notifications.websocket.send.sentMessages." + evtName).mark();
                                DSSMetrics.registry().histogram("dku.notifications.websocket.send.messageSize").update(msg.length());
                                DSSMetrics.registry().histogram("dku.notifications.websocket.send.messageSize." + evtName).update(msg.length());
                            }
                            @Override
                            public void fail(Throwable x) {
                                logger.warn("Failed to transmit a notification", x);
                                DSSMetrics.registry().meter("dku.notifications.websocket.send.failedMessages").mark();
                                DSSMetrics.registry().histogram("dku.notifications.websocket.send.failedMessageSize").update(msg.length());
                            }
                        });
                        // The loop stops after the first socket whose sendText call did not throw,
                        // whether or not the write later succeeds. If a call throws, the catch
                        // logs it and the next socket is tried.
                        if (deliveryMethod == SocketDelivery.ONE_SOCKET) {
                            break;
                        }
                    } catch (Throwable t) {
                        logger.error("Cannot send WebSocket message", t);
                    }
                }
            }
        });
    }

    @WebSocket
    public class Socket {

        private String sessionId;
        private AuthCtx user;
        private Session session;


        public AuthCtx getUser() {
            return user;
        }

        /**
         * Used in log lines, where the user may not be authenticated yet.
         */
        public String getUserLoginSafe() {
            return user == null ? "unknown" : user.getAssociatedDSSUserMandNoExc();
        }


        @OnWebSocketClose
        public void onWebSocketClose(int code, String reason) {
            logger.info("WS closed code=" + code + " user=" + getUserLoginSafe() + " reason=" + reason);
            // Always calls closeCallback; it decides whether anything needs to be published.
            getInstance().closeCallback(this);
        }

        @OnWebSocketOpen
        public void onWebSocketOpen(Session session) {

            // The session id is the first value of the "tfaliu" request parameter.
            this.sessionId = (String) ((WebSocketSession) session).getCoreSession().getParameterMap().get("tfaliu").get(0);
            // The client IP is placed in the audit context while authentication runs and cleared
            // in finally, whether authentication succeeds or fails.
            AuditContextBase.setIPInfo(session.getUpgradeRequest());
            try {
                try (Transaction t = transactionService.beginRead()) {
                    // Authentication reads the upgrade request inside a read transaction. Any
                    // exception rejects the connection.
                    user = authService.getMandatoryUser(session.getUpgradeRequest());
                }
            } catch (Exception e) {
                logger.error("WS connection from " + session.getRemoteSocketAddress() + " rejected (could not authenticate): " + ExceptionUtils.getMessageWithCauses(e));
                // The socket is closed with a policy-violation status and the failure message. It
                // returns before session and callback registration, so user stays null and the
                // socket is never tracked.
                session.close(StatusCode.POLICY_VIOLATION, ExceptionUtils.getMessageWithCauses(e), Callback.NOOP);
                return;
            } finally {
                AuditContextBase.reset();
            }
            logger.info("WS connected src=" + session.getRemoteSocketAddress() + " user=" + user.getAssociatedDSSUserMandNoExc());
            // session is stored before openCallback adds the socket. Any broadcast that selects it
            // therefore has a session to write to.
            this.session = session;
            getInstance().openCallback(this);
            pubSub.publish(new UIConnectionStateChangedEvent(user.getAssociatedDSSUserMandNoExc(), sessionId, true));
        }

        @OnWebSocketError
        public void onWebSocketError(Throwable error) {
            logger.warn("Unhandled WS error", error);
        }

        @OnWebSocketMessage
        public void onWebSocketText(String payload) {
            // Messages arriving before authentication, or after it failed, are dropped.
            if (user == null) {
                logger.warn("Rejecting message from unauthentified WS connection");
                return;
            }

            JsonObject jsonObj = JSON.parse(payload, JsonObject.class);

            // The payload is first parsed into a generic JSON object so unknown event types can be
            // dropped at debug level. This avoids a failed full deserialization. A payload without
            // "type" continues to the full parse.
            if (jsonObj.has("type") && !EventRegistry.canBeDeserialized(jsonObj.getAsJsonPrimitive("type").getAsString())) {
                logger.debug("The backend cannot deserialize event type: " + jsonObj.getAsJsonPrimitive("type"));
                return;
            }

            Notification notif;

            // A payload that does not map to a Notification is logged with its JSON and dropped.
            // This keeps one bad message from ending the connection handler.
            try {
                notif = JSON.parse(payload, Notification.class);
            } catch (RuntimeException e) {
                logger.warn("The backend failed to deserialize the following event: " + jsonObj.toString(), e);
                return;
            }

            DSSEvent event = notif.event;

            // Ping events are not traced, because they arrive frequently.
            if ((!event.getName().equals("ping"))) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Received WS event " + event.getName());
                }
            }

            if (event instanceof FrontendEvent frontendEvent) {
                // The sender's authentication context is attached to frontend events, so
                // subscribers act as the connected user and not as anything the payload claims.
                frontendEvent.setAuthCtx(user);
            }
            pubSub.publish(event);
        }

    }

    /**
     * Static logger shared by the controller and its Socket instances.
     */
    private static final Logger logger = Logger.getLogger("dku.websocket");
}
