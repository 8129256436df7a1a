/*
 * Wraps one HiveSession around a loader, creating it lazily on first getSession. It reports the
 * session's identifier, and it counts as active only once started and until destroy runs.
 */
package com.daltetra.hproxy.sandbox.hive.common;

import com.daltetra.hproxy.server.hive.executor.IHiveLoader;
import com.daltetra.hproxy.server.hive.executor.IHiveSession;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.log4j.Logger;

public class HiveSessionImpl implements IHiveSession {

	public HiveSessionImpl(IHiveLoader hiveLoader) {
		hiveLoaderImpl = (HiveLoaderImpl) hiveLoader;
	}

	public HiveSession getSession() {
		// Later calls return the same session, even after destroy.
		if (session == null)
			session = HiveSession.initSession(hiveLoaderImpl);

		return session;
	}

	public void destroy() {
		if (session != null) {
			logger.info("Destroy Hive session");
			logger.info("The end session ID is "
					+ session.getConf().getVar(HiveConf.ConfVars.HIVESESSIONID)
					+ " for session object " + System.identityHashCode(session)
					+ " and configuration object "
					+ System.identityHashCode(session.getConf()));
			session.destroy();
			// Set only when a session existed, so destroy before getSession leaves isActive false.
			destroyed = true;
		}
	}

	@Override
	public String getIdentifier() {
		if (session == null)
			return "not started";
		else
			return session.sessionState.getSessionId();
	}

	@Override
	public boolean isActive() {
		if (session == null)
			return false;
		else
			return !destroyed;
	}

	private final HiveLoaderImpl hiveLoaderImpl;
	private HiveSession session;
	private boolean destroyed = false;
	private static Logger logger = Logger.getLogger(HiveSessionImpl.class);
}
