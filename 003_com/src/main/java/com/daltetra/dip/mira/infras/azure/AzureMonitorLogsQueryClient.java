/*
 * Runs a log query against one Azure resource through the Azure Monitor Logs client and returns
 * the rows of every result table as one flat list. The client is built once in the constructor
 * from the caller's credential, endpoint, proxy-aware HTTP client and optional extra headers. Each
 * queryResource call then makes a blocking request that either returns rows or throws when the
 * query failed or partly failed.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AzureAIFoundryDAMConnection;
import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials;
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

public class AzureMonitorLogsQueryClient implements AutoCloseable{

    /**
     * Built once in the constructor and reused by every query.
     */
    private final LogsQueryClient client;

    public AzureMonitorLogsQueryClient(
            ProxySettings proxySettings,
            TokenCredential credential,
            String monitorLogsEndpoint,
            Map<String, String> customHeaders,
            boolean trustAllSSLCertificates
    ) throws ServerAuthenticationFailure {
        // A single trailing slash is stripped from the endpoint, so "host/" and "host" configure
        // the same endpoint.
        LogsQueryClientBuilder builder = new LogsQueryClientBuilder()
                .credential(credential)
                .endpoint(StringUtils.removeEnd(monitorLogsEndpoint, "/"))
                .httpClient(ConnectionWithAzureAuthCredentials.getAzureCredentialsHttpClient(proxySettings, trustAllSSLCertificates));

        // Extra headers are added to every request as a pipeline policy, but only when some are
        // given; a null or empty map adds nothing.
        if (customHeaders != null && !customHeaders.isEmpty()) {
            builder.addPolicy(new AddHeadersPolicy(new HttpHeaders(customHeaders)));
        }

        this.client = builder.buildClient();
    }

    /**
     * Takes the proxy, credential, endpoint, headers and the trust-any-certificate flag from the
     * connection. The credential and headers are resolved for the given auth context.
     */
    public AzureMonitorLogsQueryClient(AzureAIFoundryDAMConnection connection, AuthCtx authCtx) throws DKUSecurityException {
        this(
                connection.getProxySettings(),
                connection.getTokenCredential(authCtx),
                connection.getEffectiveMonitorLogsEndpoint(),
                connection.getResolvedCustomHeaders(authCtx),
                connection.params.trustAnySSLCertificate
        );
    }

    // When startTime is null, we query the table for all the time
    public List<LogsTableRow> queryResource(
            String resourceId,
            String query,
            @Nullable OffsetDateTime startTime,
            OffsetDateTime endTime
    ) {
        // Partial errors are disallowed, and a PARTIAL_FAILURE status is also rejected below, so
        // an incomplete row set is never returned as if it were complete.
        LogsQueryOptions options = new LogsQueryOptions().setAllowPartialErrors(false);
        LogsQueryTimeInterval timeInterval = startTime == null
                ? LogsQueryTimeInterval.ALL
				: new LogsQueryTimeInterval(startTime, endTime);
        Response<LogsQueryResult> response = client.queryResourceWithResponse(
                resourceId,
                query,
                timeInterval,
                options,
                Context.NONE
        );

        LogsQueryResult result = response.getValue();
        // A response with no body counts as no rows rather than as an error.
        if (result == null) {
            return List.of();
        }
        if (result.getQueryResultStatus() == LogsQueryResultStatus.FAILURE
                || result.getQueryResultStatus() == LogsQueryResultStatus.PARTIAL_FAILURE) {
            // The message carries the service's error text when there is one; otherwise it reads
            // "Azure Monitor query failed: unknown error".
            String errorMessage = result.getError() == null ? "unknown error" : result.getError().getMessage();
            throw new IllegalStateException("Azure Monitor query failed: " + errorMessage);
        }

        // Rows from all tables are concatenated in table order, and a null table list or a null
        // table is skipped.
        List<LogsTableRow> rows = new ArrayList<>();
        List<LogsTable> tables = result.getAllTables();
        if (tables == null) {
            tables = List.of();
        }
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
