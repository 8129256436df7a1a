/*
 * Keeps user sessions in a process-local map keyed by access token, with every map access guarded
 * by the instance's monitor. Adding a session stamps the login on it and, when the security
 * settings force one session per user, first drops that user's other sessions. Both lookups start
 * with an expiry sweep that removes sessions past the total-time limit, the idle limit or their
 * own forced expiry, and publishes an event for each one removed. Only lookup by access token
 * refreshes the idle timestamp.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.SessionExpirationEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class InMemorySessionsDAO implements SessionsDAO {

	@Autowired
	private PubSubService pubSub;
	
	/**
	 * HashMap is not thread-safe, so every read and write happens inside synchronized(this).
	 * Adding a second session with the same access token replaces the first one.
	 */
	private final Map<String, UserSession> sessions = new HashMap<String, UserSession>();

	@Override
	public void addSession(String userLogin, UserSession ut) throws IOException {
		GeneralSettingsDAO.GeneralSettings gs = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN();
		synchronized (this) {
			// The removal runs under the same lock as the put, so no other add can get in between.
			// The nested synchronized block inside removeExistingSessionsForUser re-enters the
			// monitor, which Java allows.
			if (gs.security.forceSingleSessionPerUser) {
				// Must remove any previous session
				removeExistingSessionsForUser(userLogin);
			}
			ut.user = userLogin;
			sessions.put(ut.accessToken, ut);
		}
	}

	@Override
	public void removeSession(String accessToken) throws IOException {
		synchronized (this) {
			sessions.remove(accessToken);
		}
	}

	@Override
	public UserSession getUserLoginWithSession(String accessToken) throws IOException {
		// The sweep takes the lock by itself before this lookup does, so an expired session is
		// already gone when get runs.
		cleanupExpired();

		synchronized (this) {
			UserSession us = sessions.get(accessToken);
			// Resetting refreshed restarts the idle-time limit checked in cleanupExpired.
			if (us != null)
				us.refreshed = System.currentTimeMillis();
			return us;
		}
	}

	@Override
	public UserSession getUserLoginWithIdentity(String identityToken) throws IOException {
		cleanupExpired();

		synchronized (this) {
			for (UserSession ut : sessions.values()) {
				// A linear scan that returns the first match in HashMap iteration order, which is
				// unspecified. A session found this way does not get its refreshed time updated.
				if (ut.identityToken.contentEquals(identityToken))
					return ut;
			}
		}
		return null;
	}

	@Override
	public void removeExistingSessionsForUser(String user) {
		synchronized (this) {
			Iterator<Map.Entry<String, UserSession>> it = sessions.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, UserSession> e = it.next();
				UserSession ut = e.getValue();
				// A null user removes nothing. No expiration event is published for these
				// removals.
				if (user != null && user.equals(ut.user)) {
					logger.info("Removing existing session for " + ut.user+ " ("+ExpirationType.FORCE_SINGLE_SESSION+")");
					it.remove();
				}
			}
		}
	}

	private void cleanupExpired() {
		try {
			GeneralSettingsDAO.GeneralSettings gs = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN();
			synchronized (this) {
				long now = System.currentTimeMillis();
				Iterator<Map.Entry<String, UserSession>> it = sessions.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, UserSession> e = it.next();
					UserSession ut = e.getValue();
					// The rules are tried in order and the first match wins, so each session gets
					// at most one event. Example: a 60-minute limit is 3,600,000 ms, so a session
					// granted at time T is removed once now passes T+3,600,000. The 60L makes the
					// multiplication use long arithmetic, and a limit of 0 or less turns the rule
					// off.
					if (gs.security.sessionsMaxTotalTimeMinutes > 0 && ut.granted + gs.security.sessionsMaxTotalTimeMinutes*60L*1000L < now) {
						pubSub.publish(SessionExpirationEvent.withUsernameAndKind(ut.user, ut.user, ExpirationType.GRANT_EXPIRED));
						logger.info("Expiring user session for " + ut.user+ " ("+ExpirationType.GRANT_EXPIRED+")");
						it.remove();
					} else if (gs.security.sessionsMaxIdleTimeMinutes > 0 && ut.refreshed + gs.security.sessionsMaxIdleTimeMinutes*60L*1000L < now) {
						pubSub.publish(SessionExpirationEvent.withUsernameAndKind(ut.user, ut.user, ExpirationType.REFRESH_EXPIRED));
						logger.info("Expiring user session for " + ut.user+ " ("+ExpirationType.REFRESH_EXPIRED+")");
						it.remove();
					} else if (ut.forcedExpire > 0 && ut.forcedExpire < now) {
						pubSub.publish(SessionExpirationEvent.withUsernameAndKind(ut.user, ut.user, ExpirationType.FORCED_BY_TOKEN));
						logger.info("Expiring user session for " + ut.user+ " ("+ExpirationType.FORCED_BY_TOKEN+")");
						it.remove();
					}
				}
			}
		} catch (IOException e) {
			logger.warn("Failed to expire user sessions", e);
		}
	}

	/**
	 * Same text as the prefix of the expiry log messages above.
	 */
	public static final String EXPIRING_USER_SESSION_FOR = "Expiring user session for ";
	
	/**
	 * The toString overrides supply the lowercase phrases shown in parentheses in the log lines.
	 */
	public enum ExpirationType{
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
		}
	}
	
	final private static DKULogger logger = DKULogger.getLogger("dku.sessions.memory");
}
