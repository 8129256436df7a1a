/*
 * Turns each incoming Event into a JSON object and hands it to the inherited connection-path
 * writer with the event's topic and routing key. process is synchronized, so events reaching one
 * processor are written one at a time. It returns quietly when the inherited invalidConfiguration
 * flag is set. The write runs inside a try-with-resources that makes remote credential fetching
 * use the processor's authCtx, and the resource is closed when the block exits.
 */
package com.daltetra.dip.eventserver.targets;

import com.daltetra.dip.connections.CredentialsRemoteFetchConfigurationProvider;
import com.daltetra.dip.eventserver.Event;
import com.daltetra.dip.processors.ConnectionPathTargetProcessor;
import com.daltetra.dip.processors.ConnectionPathTargetProcessorSettings;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

public class ConnectionPathEventTargetProcessor extends ConnectionPathTargetProcessor<Event> {
    private static final DKULogger logger = DKULogger.getLogger("dku.event");

    public ConnectionPathEventTargetProcessor(ConnectionPathTargetProcessorSettings settings) {
        super(settings, true);
    }

    @Override
    public synchronized void process(Event req) throws Exception {
        // Events skipped here are dropped with no error and no log line.
        if (invalidConfiguration) {
            return;
        }
        getLogger().trace("Processing: " + JSON.log(req));

        // Remote credentials are fetched as the processor's auth context while writing
        try (CredentialsRemoteFetchConfigurationProvider.FetchAsAuthCtx authCtxForRemote = CredentialsRemoteFetchConfigurationProvider.fetchAs(authCtx)) {
            JsonObject jo = new JsonObject();
            jo.add("clientEvent", req.clientEvent);
            jo.addProperty("origAddress", req.origAddress);
            // referer is added only when present, while origAddress is always added, as JSON null
            // if it is null.
            if (req.referer != null) {
                jo.addProperty("referer", req.referer);
            }

            jo.addProperty("serverTimestamp", DKUDateUtils.isoFormatLocal(req.serverTS));
            process_internal(jo, req.topic, req.routingKey);
        }
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    public String getProcessorName() {
        return "event server target";
    }
}
