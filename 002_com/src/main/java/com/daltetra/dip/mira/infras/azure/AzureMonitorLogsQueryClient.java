/*
 * Wraps the Azure Monitor logs query client so that one query can run against one resource and
 * return the rows of every result table as a single flat list. Each constructor builds the
 * underlying client once. It uses a credential, an endpoint with one trailing slash removed, an
 * HTTP client carrying proxy and certificate settings, and an optional header policy.
 * queryResource then reuses that client for every call. Only the constructor taking timeout
 * settings sets queryTimeoutSeconds, so clients from the other two constructors send queries
 * without a server timeout.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials;
import com.daltetra.dip.connections.MicrosoftFoundryAgentsConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.http.HttpHeaders;
import com.daltetra.dss.shadelibazure.com.azure.core.http.policy.AddHeadersPolicy;
import com.daltetra.dss.shadelibazure.com.azure.core.util.Context;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.LogsQueryClient;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.LogsQueryClientBuilder;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.models.LogsQueryOptions;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.models.LogsQueryResultStatus;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.models.QueryTimeInterval;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.models.LogsTable;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.models.LogsTableRow;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class AzureMonitorLogsQueryClient implements AutoCloseable {
    private final LogsQueryClient client;
    /**
     * Read on every query; zero or less means no server timeout is requested.
     */
    private int queryTimeoutSeconds;

    public AzureMonitorLogsQueryClient(
        ProxySettings proxySettings,
        TokenCredential credential,
        String monitorLogsEndpoint,
        Map<String, String> customHeaders,
        boolean trustAllSSLCertificates
    ) throws ServerAuthenticationFailure {
        LogsQueryClientBuilder builder = new LogsQueryClientBuilder()
            .credential(credential)
            .endpoint(StringUtils.removeEnd(monitorLogsEndpoint, "/"))
            .httpClient(ConnectionWithAzureAuthCredentials.getAzureCredentialsHttpClient(proxySettings, trustAllSSLCertificates));

        // A null header map and an empty one both skip the policy, so no extra headers are sent.
        if (customHeaders != null && !customHeaders.isEmpty()) {
            builder.addPolicy(new AddHeadersPolicy(new HttpHeaders(customHeaders)));
        }

        this.client = builder.buildClient();
    }

    /**
     * Resolves credential, endpoint, headers and proxy from the connection for the given auth
     * context, then delegates; the HTTP client built this way gets no explicit timeouts.
     */
    public AzureMonitorLogsQueryClient(MicrosoftFoundryAgentsConnection connection, AuthCtx authCtx) throws DKUSecurityException, ServerAuthenticationFailure {
        this(
            connection.getProxySettings(),
            connection.getTokenCredential(authCtx),
            connection.getEffectiveMonitorLogsEndpoint(),
            connection.getResolvedCustomHeaders(authCtx),
            connection.params.trustAnySSLCertificate
        );
    }
    
    /**
     * Repeats the builder steps instead of delegating because the HTTP client must be built with
     * the connect and log-fetch timeouts; the log-fetch value is also reused as the server-side
     * query timeout.
     */
    public AzureMonitorLogsQueryClient(MicrosoftFoundryAgentsConnection connection, AuthCtx authCtx, MiraInfraWithConnection.TimeoutSettings timeouts) throws DKUSecurityException, ServerAuthenticationFailure {
        this.queryTimeoutSeconds = timeouts.logFetchTimeoutSeconds;

        LogsQueryClientBuilder builder = new LogsQueryClientBuilder()
            .credential(connection.getTokenCredential(authCtx))
            .endpoint(StringUtils.removeEnd(connection.getEffectiveMonitorLogsEndpoint(), "/"))
            .httpClient(ConnectionWithAzureAuthCredentials.getAzureCredentialsHttpClient(
                    connection.getProxySettings(), connection.params.trustAnySSLCertificate, timeouts.connectTimeoutSeconds, timeouts.logFetchTimeoutSeconds));
        Map<String, String> customHeaders = connection.getResolvedCustomHeaders(authCtx);
        if (customHeaders != null && !customHeaders.isEmpty()) {
            builder.addPolicy(new AddHeadersPolicy(new HttpHeaders(customHeaders)));
        }
        
        this.client = builder.buildClient();
    }

    /**
     * Returns rows from all result tables in table order, or an empty list when the response has
     * no value. A null startTime queries all time and endTime is then ignored. Throws
     * IllegalStateException on a failed or partially failed result.
     */
    public List<LogsTableRow> queryResource(String resourceId, String query, @Nullable OffsetDateTime startTime, OffsetDateTime endTime) {
        LogsQueryOptions options = new LogsQueryOptions().setAllowPartialErrors(false);
        if (queryTimeoutSeconds > 0) {
            options.setServerTimeout(Duration.ofSeconds(queryTimeoutSeconds));
        }

        QueryTimeInterval timeInterval = startTime == null
            ? QueryTimeInterval.ALL
            : new QueryTimeInterval(startTime, endTime);

        var response = client.queryResourceWithResponse(resourceId, query, timeInterval, options, Context.NONE);
        var result = response.getValue();
        if (result == null) {
            return List.of();
        }

        var status = result.getQueryResultStatus();
        // PARTIAL_FAILURE is rejected as well, so incomplete data is never returned as if the
        // query had succeeded.
        if (status == LogsQueryResultStatus.FAILURE || status == LogsQueryResultStatus.PARTIAL_FAILURE) {
            // Falls back to "unknown error" when the result carries no error object.
            String errorMessage = result.getError() == null ? "unknown error" : result.getError().getMessage();
            throw new IllegalStateException("Azure Monitor query failed: " + errorMessage);
        }

        List<LogsTableRow> rows = new ArrayList<>();
        var tables = result.getAllTables();
        // A null table list is treated like an empty one and yields an empty row list.
        if (tables == null) tables = List.of();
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
