/*
 * Writes audit objects to a file-like connection path by passing each one's JSON, topic and
 * routing key to the inherited connection-path processing, while the processor's auth context is
 * applied for credential fetching.
 */
package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.connections.CredentialsRemoteFetchConfigurationProvider;
import com.daltetra.dip.processors.ConnectionPathTargetProcessor;
import com.daltetra.dip.processors.ConnectionPathTargetProcessorSettings;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

public class ConnectionPathAuditTargetProcessor extends ConnectionPathTargetProcessor<AuditObj> {

    private static final DKULogger logger = DKULogger.getLogger("dku.auditmechanism.fsLikeTarget");

    public ConnectionPathAuditTargetProcessor(ConnectionPathTargetProcessorSettings settings) {
        super(settings, false);
    }

    @Override
    public synchronized void process(AuditObj req) throws Exception {
        // When the configuration was marked invalid, each object is dropped silently and nothing
        // is written.
        if (invalidConfiguration) return;
        getLogger().trace("Processing: " + JSON.log(req));
        // The try-with-resources keeps the credential-fetch context active only while this one
        // object is written and closes it even if writing throws.
        try (CredentialsRemoteFetchConfigurationProvider.FetchAsAuthCtx authCtxForRemote = CredentialsRemoteFetchConfigurationProvider.fetchAs(authCtx)) {
            JsonObject jo = req.get();
            process_internal(jo, req.topic, req.routingKey);
        }
    }

    @Override
    public DKULogger getLogger() {
        return logger;
    }

    @Override
    public String getProcessorName() {
        return "fs audit target";
    }

}
