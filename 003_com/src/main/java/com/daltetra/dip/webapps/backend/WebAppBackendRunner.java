/*
 * Contract for driving one web app backend's runs: starting, stopping a dangling run and gathering
 * diagnostics take a run id, while the other calls take none.
 */
package com.daltetra.dip.webapps.backend;

import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.webapps.WebApp;

import java.io.File;
import java.io.IOException;

public interface WebAppBackendRunner {
    public void run(String runId) throws Exception;

    public Integer getPid();

    public SmartLogTail getLogTail() throws IOException;

    public void stop();

    public void stopDanglingRun(String runId) throws Exception;

    public WebApp getWebApp();

    public String getLivelinessPath();

    public void gatherFilesForDiagnostic(File tempFolder, String runId);
}
