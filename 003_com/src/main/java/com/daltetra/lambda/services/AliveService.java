/*
 * Reports whether this API node should be considered alive, combining a manual override with the
 * registered health checks. setNotAlive creates a marker file in the lambda context and setAlive
 * deletes it. isAlive looks for that same file first and, when it exists, answers not alive
 * without running any check. Otherwise it runs the context's health checks, turns each
 * Jackson-serialized result into a Gson object keyed by check name, and reports not alive if any
 * result is unhealthy. All three methods share the instance lock, so a marker change cannot
 * interleave with a report.
 */
package com.daltetra.lambda.services;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.json.HealthCheckModule;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.lambda.LambdaContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The alive service tracks the alive state of the current node
 *
 */
public class AliveService {
    @Autowired
    private LambdaContext context;

    public synchronized void setNotAlive() throws IOException {
        logger.info("Setting node as not-alive");
        FileUtils.touch(context.getFile("apinode-not-alive.txt"));
    }

    public synchronized void setAlive() throws IOException {
        logger.info("Setting node as alive");
        File notAliveFile = context.getFile("apinode-not-alive.txt");
        // The file is deleted only when it exists, so setAlive does nothing on a node that was
        // never forced down.
        if (notAliveFile.isFile()) {
            DKUFileUtils.forceDelete(notAliveFile);
        }
    }

    public synchronized JsonObject isAlive() {
        JsonObject ret = new JsonObject();
        boolean forcedNotAlive = context.getFile("apinode-not-alive.txt").isFile();

        if (forcedNotAlive) {
            ret.addProperty("forcedNotAlive", true);
            ret.addProperty("alive", false);
        } else {
            JsonObject healthChecks = new JsonObject();
            
            ret.addProperty("alive", true);
            ObjectMapper mapper = new ObjectMapper().registerModule(new HealthCheckModule());
                
            // Every check runs even after one has failed, so the report lists all results, and one
            // unhealthy result is enough to set alive to false.
            for (Map.Entry<String, HealthCheck.Result> entry : context.getHealthChecks().runHealthChecks().entrySet()) {
                StringWriter writer = new StringWriter();
                try {
                    mapper.writerWithDefaultPrettyPrinter().writeValue(writer, entry.getValue());
                } catch (Exception e) {
                } //ignore serialization errors
                healthChecks.add(entry.getKey(), (JsonElement) JSON.parse(writer.toString(), JsonObject.class));
                if (!entry.getValue().isHealthy()) {
                    ret.addProperty("alive", false);
                }
            }

            ret.add("healthChecks", healthChecks);
        }

        return ret;
    }


    private static DKULogger logger = DKULogger.getLogger("dku.apinode.alive");

}
