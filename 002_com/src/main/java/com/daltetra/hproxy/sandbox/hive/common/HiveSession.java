/*
 * Wraps one Hive SessionState created from a loader's template configuration with its own session
 * id. initSession starts the state on the calling thread, discards normal output, and sends error
 * output into a LogCollector that the log getters read. useMe enters this session's id so the
 * loader's session-local maps and lists resolve to this session's entries; killMRJobs,
 * triggerInterruptions and destroy call it before touching them, and initSession leaves the
 * calling thread in the session.
 */
package com.daltetra.hproxy.sandbox.hive.common;

import com.daltetra.dss.shadelib.org.apache.commons.io.output.NullOutputStream;
import com.daltetra.hproxy.server.hive.executor.IHiveLoader;
import com.daltetra.hproxy.server.utils.IdGenerator;
import com.daltetra.hproxy.server.utils.LogCollector;
import com.daltetra.hproxy.server.utils.SessionLocalObject;
import com.daltetra.hproxy.utils.Reflector;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;

import org.apache.hadoop.hive.common.HiveInterruptUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.log4j.Logger;

public class HiveSession {
	private HiveLoaderImpl loader;
	private HiveConf conf;
	private String sessionId;
	/**
	 * Package-private so HiveSessionImpl can read the session id.
	 */
	CleanableSessionState sessionState;
	private LogCollector errStream;
	private NullOutputStream outStream;

	public String getErrorStreamAsString() {
		try {
			// Flushes buffered PrintStream output into the collector before it is read.
			sessionState.err.flush();
		} catch (NoSuchFieldError e) {
			// The "err" field is missing in some Hive versions
		}
		sessionState.childErr.flush();
		return errStream.toString();
	}

	private static Logger logger = Logger.getLogger(HiveSession.class);

	private HiveSession() {

	}

	/**
	 * Tries the pre-0.13 and the later location of HadoopJobExecHelper; one success counts. It
	 * then calls release so any Tez session is closed as well.
	 */
	public void killMRJobs() {
		useMe();
		logger.info("Kill MR jobs");

		// Uses the loader's class loader so Hive classes from auxiliary jars resolve.
		Reflector reflect = new Reflector(loader.getClassLoader());

		boolean ok = false;
		Exception error1 = null, error2 = null; 
		
		try {
			reflect.callStatic("org.apache.hadoop.hive.ql.exec.HadoopJobExecHelper", "killRunningJobs");
			ok = true;
		} catch (Exception e) {
			error1 = e;
		}
		try {
			reflect.callStatic("org.apache.hadoop.hive.ql.exec.mr.HadoopJobExecHelper", "killRunningJobs");
			ok = true;
		} catch (Exception e) {
			error2 = e;
		}
		if (ok) {
			logger.info("Killed Hive MR jobs successfully");
		} else {
			if (error1 != null) {
				logger.error("Failed to kill Hive MR jobs, method 1 failed", error1);
			}
			if (error2 != null) {
				logger.error("Failed to kill Hive MR jobs, method 2 failed", error2);
			}
		}
		release();
	}

	public Driver newDriver() {
		// Does not call useMe, so callers must have the session entered on this thread.
		return new Driver(conf);
	}

	public void triggerInterruptions() {
		logger.info("Execute Hive interruption handlers");

		useMe();

		// Run all interruption handlers that have been declared for this session
		HiveInterruptUtils.interrupt();

		// Drops this session's callbacks once they have run.
		loader.getInterruptionList().removeFromSession();
	}
	
	public static HiveSession initSession(IHiveLoader hl) {
		HiveSession hs = new HiveSession();

		// Throws ClassCastException for any IHiveLoader other than HiveLoaderImpl.
		hs.loader = (HiveLoaderImpl)hl;

		Thread.currentThread().setContextClassLoader(hs.loader.getClassLoader());

		hs.sessionId = IdGenerator.generate();
		hs.conf = new HiveConf(hs.loader.getConf());
		hs.conf.set("hive.session.id", hs.sessionId);
		hs.sessionState = new CleanableSessionState(hs.conf);
		// SessionState.start binds the state to the current thread; the class loader is set on its
		// configuration afterwards.
		SessionState.start(hs.sessionState);
		hs.sessionState.getConf().setClassLoader(hs.loader.getClassLoader());

		hs.errStream = new LogCollector();
		hs.outStream = new NullOutputStream();
		try {
			hs.sessionState.out = new PrintStream(hs.outStream);
			hs.sessionState.err = new PrintStream(hs.errStream);
			// Child streams wrap the main ones, so child error text reaches the collector.
			hs.sessionState.childOut = new PrintStream(hs.sessionState.out);
			hs.sessionState.childErr = new PrintStream(hs.sessionState.err);
		} catch (NoSuchFieldError e) {
			// The "out"/"err" fields are missing in some Hive versions, only set the child streams
			hs.sessionState.childOut = new PrintStream(hs.outStream);
			hs.sessionState.childErr = new PrintStream(hs.errStream);
		}

		hs.useMe();

		return hs;
	}

	public void useMe() {
		SessionLocalObject.enterSession(sessionId);
	}

	@SuppressWarnings("deprecation")
	public HiveConf getConf() {
		return conf;
	}

	public SessionState getSessionState() {
		return sessionState;
	}

	public void destroy() {
		// The temporary output file is deleted before the state is closed.
		if (sessionState.getTmpOutputFile()!= null) {
			sessionState.getTmpOutputFile().delete();
		}
		try{
			sessionState.close();
		} catch(Exception e) {
			logger.error("Unable to close sessionstate", e);
		}

		// Remove our session local kill handler(s)
		useMe();
		loader.getInjectedKillJobMap().removeFromSession();
		loader.getInjectedKillJobList().removeFromSession();
		loader.getInterruptionList().removeFromSession();
	}

	public String getLogTail() {
		// Unlike getErrorStreamAsString, this does not flush the streams first.
		return errStream.toString();
	}

	public void injectLogMessage(String msg) throws IOException {
		// Written directly to the collector, bypassing the PrintStreams and their buffers.
		byte[] bytes = msg.getBytes(Charset.forName("UTF-8"));
		errStream.write(bytes);
	}

	public void release() {
		logger.info("Force hive to release resources");
		Reflector reflect = new Reflector(loader.getClassLoader());
		try {
			// Reflection is used because getTezSession may not exist; any failure of this lookup
			// is treated as no Tez session. The session is closed with false, then detached from
			// the state.
			Object tezSession = reflect.call(sessionState, "getTezSession");
			if (tezSession != null) {
				logger.info("Found a Tez session, closing it");
				try {
					reflect.call(tezSession, "close", new Object[] {Boolean.FALSE});
					reflect.call(sessionState, "setTezSession", new Object[] {null});
				} catch (Exception e) {
					logger.info("Error while closing a Tez session", e);
				}
			}
		} catch (Exception e) {
			//silent fallout, no Tez here
		}  
	}

}
