/*
 * Turns a natural-language instruction into a SQL query by calling an AI server from a background
 * future. checkUserCanUseAISQLGeneration checks licensing and settings. startGeneration hands a
 * concrete subclass of the abstract future thread to the future service. The thread's compute
 * builds a request holding the instruction, table schemas, a dialect id, license id, telemetry
 * flag and origin, and posts it to /text2sql/sql-generation. It then maps the reply into a
 * frontend response and runs the subclass's validateQuery. Exceptions become responses with
 * ok=false and messages instead of being thrown, and validation failures are also reported back to
 * the server unless a local AI server is configured.
 */
package com.daltetra.dip.aigenerations;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.CreationMessage;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.AiAssistant;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseStatusService.LicensingStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.NDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AISQLQueryGenerationService {

    /**
     * Carries the generated query, its name and reasoning, so the failure response can still show
     * them to the user. messageLevel decides whether the headline reads as a failure or a warning.
     */
    static public class QueryValidationError extends Exception {
        private static final long serialVersionUID = 1L;
        public final String query;
        public final String queryName;
        public final String reasoning;

        public final CreationMessage.Level messageLevel;

        public QueryValidationError(String message, String query, String queryName, String reasoning,
                                    CreationMessage.Level messageLevel) {
            super(message);
            this.query = query;
            this.queryName = queryName;
            this.reasoning = reasoning;
            this.messageLevel = messageLevel;
        }
    }

    /**
     * Sent to the server as requestOrigin, telling it which editor asked for the query.
     */
    public enum QueryOrigin {SQL_NOTEBOOK, SQL_RECIPE_QUERY, SQL_RECIPE_SCRIPT}

    /**
     * Body of the /text2sql/log-validation call; validationText is every message of the failed
     * response joined with ", ".
     */
    static public class AISqlQueryResultBackend {
        String requestId;
        String validationText;
        String licenseId;
        boolean telemetryEnabled;

        public AISqlQueryResultBackend(String requestId, String validationText, String licenseId, boolean telemetryEnabled) {
            this.requestId = requestId;
            this.validationText = validationText;
            this.licenseId = licenseId;
            this.telemetryEnabled = telemetryEnabled;
        }
    }

    /**
     * Body of the generation POST, filled only by createSqlQueryGenerationQuery.
     */
    static public class AISqlQueryGenerationBackendQueryBase {
        String licenseId;
        String query;
        List<String> sqlTableSchemas;
        String dialect;
        boolean telemetryEnabled;
        QueryOrigin requestOrigin;
    }

    /**
     * Reply of the generation call; has_context_overflow is the only field that triggers extra
     * handling, a warning message.
     */
    static public class AISqlQueryGenerationBackendResponse {
        String request_id;
        String query;
        String reasoning;
        String query_name;
        boolean has_context_overflow;
    }

    /**
     * What the caller's future resolves to; messages stays null on a successful reply without
     * context overflow.
     */
    static public class AISqlQueryGenerationFrontendResponse {
        public Boolean ok;
        public List<CreationMessage> messages;
        public String reasoning;
        public String sqlQuery;
        public String queryName;
        public String requestId;
    }

    /**
     * The TypeToken keeps the generic response type, which erasure would otherwise lose, so the
     * future's result can be read back as this response class.
     */
    public FutureResponse<AISqlQueryGenerationFrontendResponse> startGeneration(AbstractAISqlQueryGenerationFutureThread futureThread) throws Exception {
        return futureService.runFuture(futureThread, 0L, new TypeToken<FutureResponse<AISqlQueryGenerationFrontendResponse>>() {});
    }


    /**
     * Only used by startGeneration to run the thread.
     */
    @Autowired
    private FutureService futureService;

    /**
     * Subclasses supply validateQuery for their origin; everything else, from request building to
     * error mapping, is shared here.
     */
    public abstract static class AbstractAISqlQueryGenerationFutureThread extends SimpleFutureThread<AISqlQueryGenerationFrontendResponse> {
        protected final String projectKey;
        protected final List<String> sqlTableSchemas;
        protected final String query;
        protected final QueryOrigin requestOrigin;
        protected final GeneralSettingsDAO.AIDrivenAnalyticsSettings aiDrivenAnalyticsSettings;
        protected final AuthCtx authCtx;
        protected final AbstractSQLConnection connection;
        /**
         * Null is tolerated; the license id sent to the server is then null.
         */
        private final LicensingStatus licensingStatus;
        private final GeneralSettings generalSettings;

        public AbstractAISqlQueryGenerationFutureThread(AuthCtx owner, String projectKey, List<String> tableToSQLSchemas, String query,
                                                        AbstractSQLConnection connection,
                                                        LicensingStatus licensingStatus,
                                                        QueryOrigin requestOrigin) {
            super(owner);
            this.projectKey = projectKey;
            this.sqlTableSchemas = tableToSQLSchemas;
            // Settings are snapshotted when the thread is created, so changes made while it waits
            // to run are not seen by compute.
            this.aiDrivenAnalyticsSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().aiDrivenAnalyticsSettings;
            this.query = query;
            this.authCtx = owner;
            this.connection = connection;
            this.licensingStatus = licensingStatus;
            this.requestOrigin = requestOrigin;
            this.generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("ai_sql_query_generation", "AI SQL Query Generation");
        }

        @Override
        protected AISqlQueryGenerationFrontendResponse compute() {
            // Pushes the instruction onto the log4j nested diagnostic context so log lines from
            // this run carry it; the finally block pops it so the worker thread's context is left
            // as found.
            NDC.push("ai-sqlquerygeneration: " + query);
            try {
                AISqlQueryGenerationBackendQueryBase sqlGenerationQuery = createSqlQueryGenerationQuery();
                return requestAIServerBackendAndProcessResponseForSqlQuery(sqlGenerationQuery);
            } catch (Exception e) {
                // Catches anything not handled below, including failures while building the
                // request, such as a null settings object.
                return handleFailedRequestFromAIServer(e, "Unfortunately, AI was not able to suggest a query from your instructions. You may want to update them and try again");
            } finally {
                NDC.pop();
            }
        }

        private AISqlQueryGenerationFrontendResponse requestAIServerBackendAndProcessResponseForSqlQuery(AISqlQueryGenerationBackendQueryBase sqlGenerationQuery) {
            // Stays null if the POST fails, so validation error responses and logs can carry a
            // null request id.
            String requestId = null;
            try (InternalAPIClient apiClient = AIFeaturesUtil.getAiServerAPIClient(authCtx, generalSettings, AIFeaturesUtil.CONNECTION_TIMEOUT, AIFeaturesUtil.SOCKET_TIMEOUT)) {
                AISqlQueryGenerationBackendResponse resp = apiClient.postObject("/text2sql/sql-generation", AISqlQueryGenerationBackendResponse.class, sqlGenerationQuery);
                requestId = resp.request_id;
                AISqlQueryGenerationFrontendResponse finalResp = new AISqlQueryGenerationFrontendResponse();
                finalResp.ok = true;
                finalResp.sqlQuery = resp.query;
                finalResp.queryName = resp.query_name;
                finalResp.reasoning = resp.reasoning;
                finalResp.requestId = requestId;
                // Without overflow, messages is left null rather than an empty list.
                if (resp.has_context_overflow) {
                    finalResp.messages = List.of(new CreationMessage(CreationMessage.Level.WARNING,
                            "The query includes a large number of tables and columns, so we've applied restrictions to optimize the SQL generation process."));
                }
                // If validation throws, this response is discarded and rebuilt from the exception,
                // so the overflow warning is dropped.
                validateQuery(finalResp);
                return finalResp;
            } catch (IOException e) {
                return handleFailedRequestFromAIServer(e, "Error while generating the SQL query");
            } catch (DKUSecurityException e) {
                logger.error("Security exception while generating SQL query", e);
                AISqlQueryGenerationFrontendResponse finalResp = new AISqlQueryGenerationFrontendResponse();
                finalResp.ok = false;
                finalResp.messages = List.of(new CreationMessage(CreationMessage.Level.ERROR, ExceptionUtils.getMessageWithCauses(e)));
                return finalResp;
            } catch (IllegalArgumentException e) {
                logger.error("Configuration error while connecting to AI server", e);
                AISqlQueryGenerationFrontendResponse finalResp = new AISqlQueryGenerationFrontendResponse();
                finalResp.ok = false;
                finalResp.messages = List.of(new CreationMessage(CreationMessage.Level.ERROR, ExceptionUtils.getMessageWithCauses(e)));
                return finalResp;
            } catch (QueryValidationError e) {
                AISqlQueryGenerationFrontendResponse resp = handleFailedQueryValidation(e,
                        e.messageLevel.equals(CreationMessage.Level.ERROR) ? "Failed to validate SQL query" : "SQL query validation warning",
                        e.messageLevel,
                        requestId);
                logError(resp, requestId);
                return resp;
            }
        }

        /**
         * Reports a validation failure back to the AI server along with the request id. Any
         * exception is swallowed, so this reporting never changes the response returned to the
         * user.
         */
        private void logError(AISqlQueryGenerationFrontendResponse resp, String requestId) {
            if (generalSettings.localAIServerSettings.useLocalServer) {
                logger.debug("Validation error not sent because local AI server is used for feature generate SQL");
                return;
            }
            // Same null-safe lookup as in createSqlQueryGenerationQuery: no status or no license
            // content means a null id.
            String licenseId = licensingStatus != null && licensingStatus.licenseContent != null ? licensingStatus.licenseContent.licenseId : null;
            try  (InternalAPIClient apiClient = AIFeaturesUtil.getAiServerAPIClient(authCtx, generalSettings, AIFeaturesUtil.CONNECTION_TIMEOUT, AIFeaturesUtil.SOCKET_TIMEOUT)) {
        		apiClient.postObject("/text2sql/log-validation",
        				AISqlQueryGenerationBackendResponse.class,
        				new AISqlQueryResultBackend(requestId,
        							resp.messages.stream().map(m -> m.content).collect(Collectors.joining(", ")),
        							licenseId,
        							aiDrivenAnalyticsSettings.telemetryEnabled));
            } catch (Exception ignored) {

            }
        }

        /**
         * Must throw QueryValidationError to reject or flag the query. Returning normally keeps
         * the response with ok=true.
         */
        protected abstract void validateQuery(AISqlQueryGenerationFrontendResponse response) throws QueryValidationError;

        /**
         * Reads only fields fixed at construction plus the connection's dialect; no server call
         * happens here.
         */
        private AISqlQueryGenerationBackendQueryBase createSqlQueryGenerationQuery() {
            AISqlQueryGenerationBackendQueryBase backendQueryBase = new AISqlQueryGenerationBackendQueryBase();
            backendQueryBase.licenseId = licensingStatus != null && licensingStatus.licenseContent != null  ? licensingStatus.licenseContent.licenseId : null;
            backendQueryBase.telemetryEnabled = aiDrivenAnalyticsSettings.telemetryEnabled;
            backendQueryBase.requestOrigin = requestOrigin;
            backendQueryBase.query = query;
            backendQueryBase.sqlTableSchemas = sqlTableSchemas;
            backendQueryBase.dialect = getDialect();
            return backendQueryBase;
        }

        /**
         * Returns the connection's dialect id only if it is in SUPPORTED_DIALECTS. For example,
         * "Snowflake" is kept, while an unlisted id, or any exception such as one from a null
         * connection, yields the generic "SQL".
         */
        private String getDialect() {
            String dialect;
            try {
                dialect = connection.getDialect().getId();
                if (!SUPPORTED_DIALECTS.contains(dialect)) {
                    dialect = "SQL";
                }
            } catch (Exception e) {
                dialect = "SQL";
            }
            return dialect;
        }

        /**
         * Builds a single ERROR message from the given text; the exception is logged but not
         * exposed.
         */
        private AISqlQueryGenerationFrontendResponse handleFailedRequestFromAIServer(Exception e, String message) {
            logger.error("Exception while generating SQL query", e);
            AISqlQueryGenerationFrontendResponse finalResp = new AISqlQueryGenerationFrontendResponse();
            finalResp.ok = false;
            finalResp.messages = List.of(new CreationMessage(CreationMessage.Level.ERROR, message));
            return finalResp;
        }

        /**
         * Produces two messages at the same level: the headline first, then the validation error's
         * own message.
         */
        private AISqlQueryGenerationFrontendResponse handleFailedQueryValidation(QueryValidationError e,
                                                                                 String message,
                                                                                 CreationMessage.Level level, String requestId) {
            logger.error("Failed to validate SQL query", e);
            AISqlQueryGenerationFrontendResponse finalResp = new AISqlQueryGenerationFrontendResponse();
            finalResp.ok = false;
            finalResp.sqlQuery = e.query;
            finalResp.queryName = e.queryName;
            finalResp.reasoning = e.reasoning;
            finalResp.requestId = requestId;
            // List.of rejects null elements, so a QueryValidationError built with a null message
            // would throw here instead of producing a response.
            finalResp.messages = List.of(new CreationMessage(level, message),
                    new CreationMessage(level, e.getMessage()));
            return finalResp;
        }


    }

    /**
     * Used only by checkUserCanUseAISQLGeneration; the thread receives its licensing status from
     * its creator instead.
     */
    @Autowired
    private LicenseStatusService licenseStatusService;

    /**
     * Compared by exact, case-sensitive match against the connection dialect id; any other id is
     * sent as "SQL".
     */
    private static final Set<String> SUPPORTED_DIALECTS = Set.of("AsterData",
            "Athena",
            "BigQuery",
            "DB2",
            "Databricks",
            "Exasol",
            "GreenPlum",
            "GreenPlum5",
            "H2",
            "H2V2",
            "Hive",
            "Impala",
            "KDB+",
            "MySQL",
            "MySQL8",
            "Netezza",
            "FabricWarehouse",
            "Oracle",
            "PostgreSQL",
            "Presto",
            "Redshift",
            "SAPHANA",
            "SQLServer",
            "Snowflake",
            "SparkSQL",
            "Sqream",
            "SybaseIQ",
            "Synapse",
            "Teradata",
            "Trino",
            "Vertica",
            "Yellowbrick");

    /**
     * Meant to run before starting a generation. It throws IllegalArgumentException when no
     * licensing status is available or the license is a community one, and IllegalStateException
     * when the SQL assistant is disabled in the AI-driven analytics settings.
     */
    public void checkUserCanUseAISQLGeneration() {
        LicensingStatus licensingStatus = licenseStatusService.getLicensingStatus();
        if (licensingStatus == null || licensingStatus.community) {
            throw new IllegalArgumentException("AI services are not available with Daltetra Free Edition");
        }
        final GeneralSettingsDAO.AIDrivenAnalyticsSettings aiDrivenAnalyticsSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().aiDrivenAnalyticsSettings;
        if (!aiDrivenAnalyticsSettings.isAssistantEnabled(AiAssistant.SQL_ASSISTANT)) {
            throw new IllegalStateException("AI SQL generation is not enabled");
        }
    }

    /**
     * Static, so the nested future thread class logs through this same logger.
     */
    private static final DKULogger logger = DKULogger.getLogger(AISQLQueryGenerationService.class);

}
