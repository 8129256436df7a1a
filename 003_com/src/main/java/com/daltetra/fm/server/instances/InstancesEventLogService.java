package com.daltetra.fm.server.instances;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.stereotype.Service;

/**
 * The event log of instances: each event (type and details, with the acting user if any) is
 * written to the fleet manager's log, on a thread of its own so that the caller never waits or fails.
 */
@Service
public class InstancesEventLogService {

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "fm-instances-events");
        t.setDaemon(true);
        return t;
    });

    public void addEventASync_NT(String tenantId, String instanceId, String user, String eventType, JF.ObjectBuilder details) {
        String detailsJSON = details.get().toString();
        executor.submit(() -> logger.infoV("Instance event tenant=%s instance=%s user=%s type=%s details=%s", tenantId, instanceId, user, eventType, detailsJSON));
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.events");
}
