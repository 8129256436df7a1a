/*
 * Holds one lazily built object per session id. The id comes from an inheritable thread-local that
 * enterSession sets, so threads started afterwards inherit their creator's session.
 */
package com.daltetra.hproxy.server.utils;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class SessionLocalObject<T> {

	private static Logger logger = Logger.getLogger(SessionLocalObject.class);
	
	private HashMap<String, T> objs = new HashMap<>();
	private Callable<T> builder;
	private String name;

	SessionLocalObject(Callable<T> builder, String name) {
		this.builder = builder;
		this.name = name;
	}

	static InheritableThreadLocal<String> itl = new InheritableThreadLocal<String>() {
		@Override
		protected String initialValue() {
			// Threads that never entered a session all share the objects stored under this
			// identifier.
			return "DEFAULT_SESSION_IDENTIFIER";
		}
	};

	public static synchronized void enterSession(String sessionId) {
		itl.set(sessionId);
		logger.info("Attaching session [session="+sessionId+"] to thread "+Thread.currentThread().getName()+" [id="+Thread.currentThread().getId()+"]");
	}

	public synchronized void removeFromSession() {
		objs.remove(currentSession());
		logger.info("Removing SLO [name="+name+"] from session [session="+currentSession()+"]");
	}

	public synchronized String currentSession() {
		return itl.get();
	}

	public synchronized T get() {
		String sessionId = currentSession();
		logger.info("Use SLO [name="+name+"] [session="+sessionId+"]");
		T o = objs.get(sessionId);
		if (o == null) {
			// If the builder throws, the error is logged and null is stored and returned, so the
			// next get calls the builder again.
			try {
				o = builder.call();
			} catch (Exception e) {
				logger.error(e);
			}
			objs.put(sessionId, o);
		}
		return o;
	}
}
