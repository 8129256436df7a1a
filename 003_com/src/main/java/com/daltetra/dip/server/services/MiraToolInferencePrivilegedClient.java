/*
 * Sends tool-inference run requests to the local backend's privileged intercom endpoint and
 * returns the parsed result. Each instance owns one intercom client created with it, which close
 * releases, so instances suit try-with-resources.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.mira.toolinference.MiraToolInferenceProtocol;
import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

public class MiraToolInferencePrivilegedClient implements AutoCloseable {
    private final LocalBackendPrivilegedIntercomAPIClient apiClient = new LocalBackendPrivilegedIntercomAPIClient();

    /**
     * The request is sent as JSON in the form field "requestObj", and the JSON reply is parsed
     * into a RunResult.
     */
    public MiraToolInferenceProtocol.RunResult run(MiraToolInferenceProtocol.RunRequest request) throws IOException {
        return apiClient.postFormToJSON(
            "/dip/api/pintercom/mira/tool-inference/run",
            MiraToolInferenceProtocol.RunResult.class,
            "requestObj",
            JSON.json(request)
        );
    }

    @Override
    public void close() throws Exception {
        apiClient.close();
    }
}
