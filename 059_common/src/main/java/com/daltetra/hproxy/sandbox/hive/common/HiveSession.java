/*
 * Wraps one Hive session on top of a HiveLoaderImpl: initSession copies the loader's configuration
 * with a new session id, starts a CleanableSessionState on the calling thread, discards standard
 * output and captures error output in a LogCollector. useMe enters this session id through
 * SessionLocalObject before Hive's kill, interrupt and cleanup calls, and destroy calls
 * removeFromSession on the loader's three session-local structures.
 */
package com.daltetra.hproxy.sandbox.hive.common;

import com.daltetra.hproxy.server.hive.executor.IHiveLoader;
import com.daltetra.hproxy.server.utils.IdGenerator;
import com.daltetra.hproxy.server.utils.LogCollector;
import com.daltetra.hproxy.server.utils.SessionLocalObject;
import com.daltetra.hproxy.utils.Reflector;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.hadoop.hive.common.HiveInterruptUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.log4j.Logger;

public class HiveSession {
    private static Logger logger = Logger.getLogger(HiveSession.class);

    private HiveLoaderImpl loader;

    private HiveConf conf;
    private String sessionId;
    CleanableSessionState sessionState;


    // We use a small custom log capturing system
    private LogCollector errStream;
    private NullOutputStream outStream;

    /**
     * Both streams are flushed first, childErr wrapping err, so text still held in either reaches
     * the collector before it is read.
     */
    public String getErrorStreamAsString() {
        // a few flushes to be sure that we get everything
        this.sessionState.err.flush();
        this.sessionState.childErr.flush();
        return errStream.toString();
    }

    private HiveSession() {
    }

    /**
     * Tries killRunningJobs under both HadoopJobExecHelper package names; success on either
     * counts, and errors are logged only if both fail. release then closes any Tez session.
     */
    public void killMRJobs() {
        useMe();
        logger.info("Kill MR jobs");
        Reflector reflect = new Reflector(loader.getClassLoader());
        boolean ok = false;
        Exception error1 = null;
        Exception error2 = null;

        try {
            reflect.callStatic("org.apache.hadoop.hive.ql.exec.HadoopJobExecHelper", "killRunningJobs");
            ok = true;
        } catch (Exception e) { error1 = e; }

        try {
            reflect.callStatic("org.apache.hadoop.hive.ql.exec.mr.HadoopJobExecHelper", "killRunningJobs");
            ok = true;
        } catch (Exception e) { error2 = e; }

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

    /**
     * Creates a fresh Hive driver instance.
     */
    public Driver newDriver() {
        return new Driver(this.conf);
    }

    public void triggerInterruptions() {
        logger.info("Execute Hive interruption handlers");
        // useMe runs before the interrupt so it happens with this session entered;
        // removeFromSession is then called on the loader's interrupt list.
        useMe();
        HiveInterruptUtils.interrupt();
        this.loader.getInterruptionList().removeFromSession();
    }

    public static HiveSession initSession(IHiveLoader hl) {
        HiveSession hs = new HiveSession();
        // Any IHiveLoader other than HiveLoaderImpl fails this cast with ClassCastException.
        hs.loader = (HiveLoaderImpl) hl;

        // Set before the conf copy and SessionState start, so class lookups on this thread use the
        // loader's class loader.
        Thread.currentThread().setContextClassLoader(hs.loader.getClassLoader());

        hs.sessionId = IdGenerator.generate();

        // A copy, so setting the session id below leaves the loader's shared conf unchanged.
        hs.conf = new HiveConf(hs.loader.getConf());
        hs.conf.set("hive.session.id", hs.sessionId);

        // Create clean session state
        hs.sessionState = new CleanableSessionState(hs.conf);
        SessionState.start(hs.sessionState);

        hs.errStream = new LogCollector();
        hs.outStream = new NullOutputStream();
        // Query output is discarded; only error text is kept.
        hs.sessionState.out = new PrintStream(hs.outStream);
        hs.sessionState.err = new PrintStream(hs.errStream);

        // The child streams wrap the session streams, so child output lands in the same places.
        hs.sessionState.childOut = new PrintStream(hs.sessionState.out);
        hs.sessionState.childErr = new PrintStream(hs.sessionState.err);

        // Leaves the calling thread inside this session on return.
        hs.useMe();
        return hs;
    }

    public void useMe() {
        SessionLocalObject.enterSession(sessionId);
    }

    public HiveConf getConf() {
        return this.conf;
    }

    public SessionState getSessionState() {
        return this.sessionState;
    }

    /**
     * The interruption list is removed here too, in case triggerInterruptions never ran.
     */
    public void destroy() {
        if (sessionState.getTmpOutputFile() != null) {
            sessionState.getTmpOutputFile().delete();
        }
        try {
            sessionState.close();
        } catch (Exception e) {
            logger.error("Unable to close sessionstate", e);
        }
        // Entered after closing, so removeFromSession applies to this session's id even if another
        // session was entered on this thread meanwhile.
        useMe();
        this.loader.getInjectedKillJobMap().removeFromSession();
        this.loader.getInjectedKillJobList().removeFromSession();
        this.loader.getInterruptionList().removeFromSession();
    }

    /**
     * Same text as getErrorStreamAsString but without flushing, so writes still buffered in the
     * print streams may be missing.
     */
    public String getLogTail() {
        return errStream.toString();
    }

    /**
     * Injects a message into the error log.
     */
    public void injectLogMessage(String msg) throws IOException {
        // Writes straight to the collector, bypassing sessionState.err.
        byte[] bytes = msg.getBytes(Charset.forName("UTF-8"));
        errStream.write(bytes);
    }

    public void release() {
        logger.info("Force hive to release resources");
        Reflector reflect = new Reflector(this.loader.getClassLoader());

        // Close any Tez session linked to this HiveSession
        try {
            Object tezSession = reflect.call(sessionState, "getTezSession");
            if (tezSession != null) {
                logger.info("Found a Tez session, closing it");
                try {
                    // The reference is cleared after close(false), so a later release does not
                    // close it again; if close throws, setTezSession is skipped and the reference
                    // stays.
                    reflect.call(tezSession, "close", false);
                    reflect.call(sessionState, "setTezSession", new Object[]{null});
                } catch(Exception e) {
                    logger.info("Error while closing a Tez session", e);
                }
            }
        } catch(Exception e) {
            // Ignored when the method is not available
        }
    }
}
