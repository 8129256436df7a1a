/*
 * Tracks whether this API node should report itself alive, using the file apinode-not-alive.txt,
 * resolved through LambdaContext, as a manual override. setNotAlive creates the file and setAlive
 * deletes it. isAlive reports not alive while the file exists; otherwise it runs the context's
 * health checks, embeds each result as JSON, and stays alive only if every check is healthy. All
 * three methods synchronize on the instance, so a toggle and a check never interleave.
 */
package com.daltetra.lambda.services;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.json.HealthCheckModule;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AliveService {

    @Autowired
    private LambdaContext context;

    public synchronized void setNotAlive() throws IOException {
        logger.info("Setting node as not-alive");
        FileUtils.touch(context.getFile("apinode-not-alive.txt"));
    }

    public synchronized void setAlive() throws IOException {
        logger.info("Setting node as alive");
        File f = context.getFile("apinode-not-alive.txt");
        // Guarded because FileUtils.forceDelete throws when the file is missing, so calling
        // setAlive on an already-alive node does nothing.
        if (f.isFile()) {
            FileUtils.forceDelete(f);
        }
    }


    public synchronized JsonObject isAlive() {
        JsonObject ret = new JsonObject();

        boolean forcedNotAlive = context.getFile("apinode-not-alive.txt").isFile();
        if (forcedNotAlive) {
            ret.addProperty("forcedNotAlive", true);
            ret.addProperty("alive", false);
        } else {

            JsonObject hc = new JsonObject();
            ret.addProperty("alive", true);

            // Jackson with HealthCheckModule serializes each Result, and the text is then reparsed
            // into a Gson JsonObject so it can join the Gson tree.
            ObjectMapper om = new ObjectMapper().registerModule(new HealthCheckModule());
            for (Map.Entry<String, HealthCheck.Result> e : context.getHealthChecks().runHealthChecks().entrySet()) {
                StringWriter sw = new StringWriter();
                try {
                    // Serialization errors are swallowed, and the entry is still added from
                    // whatever was written.
                    om.writerWithDefaultPrettyPrinter().writeValue(sw, e.getValue());
                } catch (Exception e1) {
                    /* ignore */
                }

                hc.add(e.getKey(), (JsonElement) JSON.parse(sw.toString(), JsonObject.class));
                // One unhealthy check sets alive to false, but the loop goes on. With three checks
                // and one failing, alive is false and all three still appear under healthChecks.
                if (!e.getValue().isHealthy()) {
                    ret.addProperty("alive", false);
                }
            }
            ret.add("healthChecks", hc);
        }
        return ret;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.apinode.alive");
}
