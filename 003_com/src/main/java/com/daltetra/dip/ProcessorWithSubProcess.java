/*
 * Lets a processor spawn a subprocess for a project, optionally waiting for its exit, with extra
 * environment variables.
 */
package com.daltetra.dip;

import com.daltetra.dip.security.AuthCtx;

import java.util.Map;

public interface ProcessorWithSubProcess {
    public void spawn(AuthCtx context, String projectKey, boolean waitExit, Map<String, String> extraEnv)
        throws Exception;
}
