/*
 * Creates a Livy session by posting the request to /sessions in the constructor, then keeps the
 * returned Session record so its id can build every later URL. waitForSession waits only for the
 * YARN start step. waitForSessionReady also polls the session every five seconds until it reaches
 * idle or a terminal state. cancel and close share the finished flag, so the DELETE and the
 * application kill run at most once per instance.
 */
package com.daltetra.dip.spark.livy;

import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class LivyRESTSession extends LivyRESTObject implements AutoCloseable {
    
    /**
     * Holds the parsed response of the creating POST, and its id is used by every later call. A
     * constructor that throws leaves no object to poll or cancel.
     */
    private final Session session;
    
    public static class Session {
        public int id;
        public String kind;
        public String appId;
        public String owner;
        public String proxyUser;
        public Map<String, String> appInfo;
        public List<String> log;
        public String state;
    }
    
    /**
     * Only cancel sets this flag, which keeps a second DELETE from being sent.
     */
    private boolean finished = false;

    public LivyRESTSession(final LivyRESTClient client, final JsonObject sessionRequest) throws IOException {
        super(client);
        logger.info("Create session on Livy " + JSON.json(sessionRequest));
        this.session = client.post("/sessions", sessionRequest, Session.class);
    }
    
    @Override
    protected String urlRoot() {
        return "/sessions";
    }
    
    @Override
    protected int getId() {
        return session.id;
    }
    
    public String getBaseUrl() {
        return urlRoot() + "/" + getId();
    }
    
    @Override
    protected boolean isFinished(String state) {
        // The states "error", "dead" and "success" stop polling, while any other state, such as
        // "starting", keeps the loop waiting.
        Set<String> finishedStates = Sets.newHashSet("error", "dead", "success");
        return finishedStates.contains(state);
    }

    /**
     * Only "idle" counts as ready for use.
     */
    public boolean isReady(String state) {
        Set<String> readyStates = Sets.newHashSet("idle");
        return readyStates.contains(state);
    }
    
    public void waitForSession() throws IOException, InterruptedException {
        //Wait for Yarn to allocate Application Master
        LivyRESTObject.ObjectState current = waitForYarnStart(null);
        // If start-up already ended in a terminal state such as "dead", it is raised as an
        // IOException instead of being waited on.
        if (isFinished(current.state)) {
            throw new IOException("Failed to start Livy, state is " + current.state);
        }
    }
    
    public void waitForSessionReady() throws IOException, InterruptedException {
        waitForSessionReady(null);
    }
    
    public void waitForSessionReady(final DKUtils.LineSubscription logSubscription) throws IOException, InterruptedException {
        //Wait for Yarn to allocate Application Master
        LivyRESTObject.ObjectState current = waitForYarnStart(logSubscription);
        
        // If any error occurred at start, just stop
        if (isFinished(current.state)) {
            throw new IOException("Failed to start Livy, state is " + current.state);
        }
        
        //Wait for Livy ready 
        do {
            // The log is drained on each poll. A run of "starting" then "idle" ends the loop and
            // the method returns normally.
            eatLog(null);
            Thread.sleep(5000);
            final LivyRESTObject.ObjectState newState = client.get(urlRoot() + "/" + getId(), LivyRESTObject.ObjectState.class);
            current.state = newState.state;
        } while (!isFinished(current.state) && !isReady(current.state));
        
        // The loop can also exit on a terminal state such as "error", and that outcome is reported
        // as a failure.
        if (!isReady(current.state)) {
            throw new IOException("Failed to start Livy, state is " + current.state);
        }
    }
    
    public void cancel() {
        if (!finished) {
            try {
                eatLog(null);
                // A failed DELETE is only logged, so the application kill and the finished flag
                // still take effect.
                client.delete("/sessions/" + session.id);
            } catch (IOException e) {
                logger.warn("Failed to interrupt session "+session.id, e);
            }
            killSniffedAppIdIfNeeded();
            finished = true;
        }
    }

    @Override
    public void close() throws Exception {
        // The flag check repeats the one in cancel, so repeated closes do nothing.
        if (!finished) {
            cancel();
        }
    }
    
    private static Logger logger = Logger.getLogger("dip.livy.rest.session");
}
