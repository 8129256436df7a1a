/*
 * Runs tool inference through the local backend's privileged intercom: run posts the request to
 * one fixed path and returns the reply as a RunResult, and close releases the apiClient created
 * with each instance.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.mira.toolinference.MiraToolInferenceProtocol;
import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;

import java.io.IOException;

public class MiraToolInferencePrivilegedClient implements AutoCloseable {

    private final LocalBackendPrivilegedIntercomAPIClient apiClient = new LocalBackendPrivilegedIntercomAPIClient();

    public MiraToolInferenceProtocol.RunResult run(MiraToolInferenceProtocol.RunRequest request) throws IOException {
        return apiClient.postObject(
                "/dip/api/pintercom/mira/tool-inference/run",
                MiraToolInferenceProtocol.RunResult.class,
                request);
    }

    @Override
    public void close() throws Exception {
        apiClient.close();
    }
}
