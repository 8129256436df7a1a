/*
 * Caches one RemoteRunEnvDef in a static field, loading it on first use through getEnvDef and
 * clearing it in killEnv so that the next call loads it again.
 */
package com.daltetra.dip.remoterun;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.base.Supplier;

import org.apache.log4j.Logger;

public class RemoteRunEnvHelper {

    private static RemoteRunEnvDef currentEnv = null;

    public static final String ENV_DEF_FILE_NAME = "remote-run-env-def.json";

    private static RemoteRunEnvDef fetchEnvDef() {
        // Registers the connection adapter before the definition, which can hold a DSSConnection,
        // is read.
        DSSConnection.registerAdapter();
        return RemoteRunLocalFilesHelper.readResourceOrFileAsObject(ENV_DEF_FILE_NAME, RemoteRunEnvDef.class, new Supplier<RemoteRunEnvDef>() {
            @Override
            public RemoteRunEnvDef get() {
                logger.info(" > No env def file found, creating default env def");
                // Default used when no file is found: copying the process environment into env
                // lets getEnv still answer from real environment variables.
                RemoteRunEnvDef envResource = new RemoteRunEnvDef();
                envResource.runsRemotely = false;
                // needed to fallback on env variables when the "full" env definition are
                // not found
                envResource.env.putAll(DKUtils.getEnvironment());
                return envResource;
            }
        });
    }

    public static void killEnv() {
        logger.info("Kill ENV");
        currentEnv = null;
    }

    /**
     * Returns null before the first load or after killEnv, without triggering a load.
     */
    static RemoteRunEnvDef getEnvDefNoFetch() {
        return currentEnv;
    }

    public static RemoteRunEnvDef getEnvDef() {
        if (currentEnv == null) {
            logger.debug("Fetching remote run env def");
            currentEnv = fetchEnvDef();
        }
        return currentEnv;
    }

    public static String getEnv(String key) {
        return getEnvDef().env.get(key);
    }

    private static Logger logger = Logger.getLogger("dku.remoterun.envhelper");
}
