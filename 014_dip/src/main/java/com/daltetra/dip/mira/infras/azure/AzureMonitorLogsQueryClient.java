/*
 * Wraps the Azure Monitor logs query client so that one log query against one resource returns its
 * rows as a single flat list. The first constructor builds the underlying client from proxy
 * settings, a token credential, the logs endpoint and optional custom headers. The second
 * constructor reads all of these from a Foundry agents connection for a given auth context.
 * queryResource turns a failed or partially failed result into an exception, and otherwise joins
 * the rows of every non-null table.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials;
import com.daltetra.dip.connections.MicrosoftFoundryAgentsConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.http.HttpHeaders;
import com.daltetra.dss.shadelibazure.com.azure.core.http.policy.AddHeadersPolicy;
import com.daltetra.dss.shadelibazure.com.azure.core.http.rest.Response;
import com.daltetra.dss.shadelibazure.com.azure.core.util.Context;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.logs.LogsQueryClient;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.logs.LogsQueryClientBuilder;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.logs.models.LogsQueryOptions;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.logs.models.LogsQueryResult;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.logs.models.LogsQueryResultStatus;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.logs.models.LogsQueryTimeInterval;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.logs.models.LogsTable;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.logs.models.LogsTableRow;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class AzureMonitorLogsQueryClient implements AutoCloseable {
    private final LogsQueryClient client;

    public AzureMonitorLogsQueryClient(ProxySettings proxySettings, TokenCredential credential, String monitorLogsEndpoint, Map<String, String> customHeaders, boolean trustAllSSLCertificates) throws ServerAuthenticationFailure {
        // A trailing slash is stripped from the endpoint, so "E/" and "E" build the same client.
        // The HTTP client comes from the shared Azure credentials helper and is given the proxy
        // settings.
        LogsQueryClientBuilder builder = new LogsQueryClientBuilder().credential(credential).endpoint(StringUtils.removeEnd(monitorLogsEndpoint, "/"))
                .httpClient(ConnectionWithAzureAuthCredentials.getAzureCredentialsHttpClient(proxySettings, trustAllSSLCertificates));
        // Headers are attached as a pipeline policy only when at least one is given. A null or
        // empty map leaves the pipeline unchanged.
        if (customHeaders != null && !customHeaders.isEmpty()) {
            builder.addPolicy(new AddHeadersPolicy(new HttpHeaders(customHeaders)));
        }
        this.client = builder.buildClient();
    }

    public AzureMonitorLogsQueryClient(MicrosoftFoundryAgentsConnection connection, AuthCtx authCtx) throws DKUSecurityException {
        this(connection.getProxySettings(), connection.getTokenCredential(authCtx), connection.getEffectiveMonitorLogsEndpoint(),
                connection.getResolvedCustomHeaders(authCtx), connection.params.trustAnySSLCertificate);
    }

    public List<LogsTableRow> queryResource(String resourceId, String query, @Nullable OffsetDateTime startTime, OffsetDateTime endTime) {
        LogsQueryOptions options = new LogsQueryOptions().setAllowPartialErrors(false);
        // A null startTime selects the unbounded ALL interval, and endTime is then ignored.
        // Otherwise both bounds are used.
        LogsQueryTimeInterval timeInterval = startTime == null ? LogsQueryTimeInterval.ALL : new LogsQueryTimeInterval(startTime, endTime);
        Response<LogsQueryResult> response = client.queryResourceWithResponse(resourceId, query, timeInterval, options, Context.NONE);
        LogsQueryResult result = response.getValue();
        // A response without a value gives an empty list rather than an error.
        if (result == null) {
            return List.of();
        }
        // A partial failure is treated like a full failure, in line with the options that disallow
        // partial errors, so callers never get an incomplete set of rows.
        if (result.getQueryResultStatus() == LogsQueryResultStatus.FAILURE || result.getQueryResultStatus() == LogsQueryResultStatus.PARTIAL_FAILURE) {
            String errorMessage = result.getError() == null ? "unknown error" : result.getError().getMessage();
            throw new IllegalStateException("Azure Monitor query failed: " + errorMessage);
        }
        List<LogsTableRow> rows = new ArrayList<>();
        // Rows of all tables are appended in table order. A null table list, or a null table
        // within it, adds nothing.
        List<LogsTable> tables = result.getAllTables() == null ? List.of() : result.getAllTables();
        for (LogsTable table : tables) {
            if (table == null) {
                continue;
            }
            rows.addAll(table.getRows());
        }
        return rows;
    }

    @Override
    public void close() {
    }
}
