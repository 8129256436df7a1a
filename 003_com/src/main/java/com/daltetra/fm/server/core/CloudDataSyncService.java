package com.daltetra.fm.server.core;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the sync of the cloud data (instance images) from the cloud provider, which is not
 * reached from here: a refresh fetches nothing, and the images of the kit or the user's file stay in use.
 */
@Service
public class CloudDataSyncService {

    public void forceImmediateRefresh() {
        logger.info("No cloud provider to sync cloud data from, keeping the current instance images");
    }

    private static Logger logger = Logger.getLogger("dku.fm.clouddata");
}
