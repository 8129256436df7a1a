/*
 * Runs a KSQL recipe as a long-lived activity against a KSQL server's REST API. run loads saved
 * state, prepares and analyses the script through the preprocessor, routes SELECT statements,
 * submits each preprocessed statement and records the query IDs they spawn, then polls every five
 * seconds until a spawned query disappears. Saved state maps statement text to its query ID so a
 * rerun of the same recipe version skips statements whose query is still running. The query ID
 * list is shared with notifyBeforeAborting through synchronized accessors, and the connection
 * parameters it needs are only set once run has resolved them.
 */
package com.daltetra.dip.recipes.streaming.ksql;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.Initializable;
import com.daltetra.dip.dataflow.streaming.ContinuousActivity;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Joiner;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.dss.shadelib.com.google.common.collect.Maps;
import com.daltetra.dss.shadelib.com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class KsqlContinuousRecipeRunner implements FlowRunnable, Initializable, AbortableRecipeRunner {
    /**
     * Supplies the auth context given to the preprocessor.
     */
    @Autowired private JobAuthCtxService authCtxService;

    private final ContinuousActivity activity;
    private KsqlRecipePreprocessor preprocessor;

    /**
     * Persisted as JSON between runs: the recipe version it was written for and, per statement
     * text, the ID of the query it spawned.
     */
    public static class KsqlContinuousRecipeState {
        public VersionTag recipeVersionTag;
        public Map<String, String> queries = Maps.newHashMap();
    }

    /**
     * Appended during run and guarded by the synchronized accessors below.
     */
    private List<String> queryIds = Lists.newArrayList();
    /**
     * Null until run resolves it; notifyBeforeAborting checks for that.
     */
    private KafkaConnection.KsqlConnectionParams ksqlConnectionParams;
    private SerializedRecipe sr;

    public KsqlContinuousRecipeRunner(ContinuousActivity activity, SerializedRecipe sr) {
        this.activity = activity;
        this.sr = sr;
    }

    public synchronized void addQueryId(String queryId) {
        this.queryIds.add(queryId);
    }

    /**
     * Returns a copy so callers can iterate without holding the lock while run keeps appending.
     */
    public synchronized List<String> getQueryIds() {
        return Lists.newArrayList(queryIds);
    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public void run() throws Exception {
        // Load the state
        KsqlContinuousRecipeState recipeState = new KsqlContinuousRecipeState();
        File recipeStateFile = ApplicationConfigurator.getFile("streaming-logs", activity.projectKey, activity.recipeId,
                "state.json");
        // A missing file or a non-regular file keeps the empty state; a parse failure is logged
        // and the empty state is kept too.
        if (recipeStateFile.exists() && recipeStateFile.isFile()) {
            try {
                recipeState = JSON.parseFile(recipeStateFile, KsqlContinuousRecipeState.class);
            } catch (Exception e) {
                logger.warn("Incorrect previous state, assuming none", e);
            }
        }

        preprocessor = new KsqlRecipePreprocessor(authCtxService.getAuthCtx(), activity, sr);
        // prepare_T is called before the connection params, analysis and outputs are read from the
        // preprocessor.
        preprocessor.prepare_T();

        this.ksqlConnectionParams = preprocessor.getEffectiveKsqlConnectionParams();

        KsqlRecipePreprocessor.KsqlScriptAnalysis script = preprocessor.analyse();
        logger.info("script=" + JSON.prettyLog(script));

        List<StreamingEndpoint> outputs = preprocessor.getOutputs();

        // Fixup some things
        if (outputs.size() == 0) {
            // At least one streaming endpoint output is required.
            throw new CodedException(RecipeCodes.ERR_RECIPE_INCONSISTENT_I_O,
                    "KSQL recipe without streaming endpoint output");
        }

        if (outputs.size() > 1) {
            // With multiple outputs, there's ambiguity as to where to route the output of SELECT
            // statements
            // Avoid it by having the user explicitly write INSERT ... statements
            if (script.countByType.getOrDefault(KsqlRecipePreprocessor.KsqlScriptStatementType.SELECT, 0) > 0) {
                throw new CodedException(RecipeCodes.ERR_RECIPE_KSQL_AMBIGUOUS_STATEMENT,
                        "The script contains a SELECT statement but there are multiple outputs. Use INSERT INTO instead.");
            }

        } else if (outputs.size() == 1) {
            // one output with raw select : route the select into the output table
            for (KsqlRecipePreprocessor.KsqlScriptStatement statement : script.statements) {
                if (statement.type == KsqlRecipePreprocessor.KsqlScriptStatementType.SELECT) {
                    // Every SELECT is pointed at the sole output; with one output of ID "out", all
                    // SELECTs get streamName "out".
                    statement.streamName = outputs.get(0).id;
                }
            }
        }

        // Check version tags and queries to avoid running statements twice
        // TODO: also take into account the input streams existing IDs in the check
        if (preprocessor.getRecipe().versionTag == null || recipeState.recipeVersionTag == null) {
            logger.info("Empty version tags, not using state");
            recipeState.queries.clear();
        } else if (preprocessor.getRecipe().versionTag.versionNumber != recipeState.recipeVersionTag.versionNumber) {
            logger.info("Different version tags, not using state");
            recipeState.queries.clear();
        }

        // The new tag is stored now but written to disk only after all statements succeed.
        recipeState.recipeVersionTag = preprocessor.getRecipe().versionTag;

        // check that there is no already running query if the recipe is edited
        try (KsqlRESTClient client = new KsqlRESTClient(ksqlConnectionParams)) {

            // list running queries for later checks
            Set<String> previousQueries = Sets.newHashSet();
            // Currently listed query IDs are gathered for the skip check; if listing fails, the
            // set stays empty and no statement is skipped.
            try {
                KsqlRESTClient.StatementRequest listRequest = new KsqlRESTClient.StatementRequest();
                listRequest.ksql = "list queries;";
                KsqlRESTClient.StatementResponses listResponses = client.post("/ksql",
                        JSON.toJsonObject(listRequest), KsqlRESTClient.StatementResponses.class);
                // Exactly one response is expected for the single list statement.
                if (listResponses.size() != 1) {
                    throw new IOException(
                            "Listing queries didn't return a single response but " + listResponses.size());
                }
                KsqlRESTClient.StatementResponse listResponse = listResponses.get(0);

                for (KsqlRESTClient.StatementResponseQuery query : listResponse.queries) {
                    previousQueries.add(query.id);
                }

            } catch (IOException e) {
                logger.warn("Error during query waiting", e);
                // Do not stop recipe for this
            }

            preprocessor.synchronizeInputOutputs(client, script);

            try {
                for (String statement : preprocessor.getPreprocessedStatements(client, script)) {
                    logger.info("Running statement:\n" + statement);

                    // if the statement has already been run (and the state reset), avoid re running it
                    if (recipeState.queries.containsKey(statement) &&
                            previousQueries.contains(recipeState.queries.get(statement))) {
                        logger.info("Statement already launched, and query is still running, skip");
                        this.addQueryId(recipeState.queries.get(statement));
                        continue;
                    }

                    KsqlRESTClient.StatementRequest request = new KsqlRESTClient.StatementRequest();
                    // Each statement is sent with its own newline and semicolon terminator.
                    request.ksql = statement + "\n;";
                    KsqlRESTClient.StatementResponses responses = client.post("/ksql",
                            JSON.toJsonObject(request), KsqlRESTClient.StatementResponses.class);

                    // An empty response list counts as failure and triggers cleanup below.
                    if (responses.size() == 0) {
                        throw new IOException("KSQL code did not run");
                    }

                    for (KsqlRESTClient.StatementResponse response : responses) {
                        KsqlRESTClient.KsqlCommandStatus status = response.commandStatus;
                        // A missing or unfinished status is resolved by waiting on the command ID;
                        // without an ID the statement fails.
                        if (status == null || !status.status.finished()) {
                            if (StringUtils.isBlank(response.commandId)) {
                                throw new IOException("Unfinished drop command, but no command id");

                            }
                            status = client.waitForFinalStatus(response.commandId);
                        }

                        // This is a plain Exception, not an IOException; the cleanup catch
                        // below handles it as well.
                        if (status == null || status.status != KsqlRESTClient.KsqlCommandState.SUCCESS) {
                            // This statement failed : stop
                            throw new Exception("Failed to run statement, status=" + (status == null ? null : status.status) + " message=" + (status == null ? null : status.message) + " in : " + response.statementText);
                        } else {
                            // Extract the spawned query ID
                            String queryCreationPrefix = "Created query with ID ";
                            // A message such as "Created query with ID X" yields query ID X, which
                            // is saved for this statement text.
                            if (status.message != null && status.message.startsWith(queryCreationPrefix)) {
                                String queryId = status.message.substring(queryCreationPrefix.length());
                                // Store query in state
                                recipeState.queries.put(statement, queryId);
                                // store in future info
                                this.addQueryId(queryId);
                            } else {
                                // This statement didn't spawn a query
                                recipeState.queries.remove(statement);
                            }
                        }
                    }

                }
            } catch (Exception e) {
                // Any failure terminates every query recorded so far, including ones reused from
                // an earlier run, and then rethrows.
                this.cleanupQueriesStarted(client, this.queryIds);
                throw e;
            }

            // Serialize new state
            JSON.prettyToFile(recipeState, recipeStateFile);

            // Stay alive as long as one of the queries is alive
            List<String> queryIds = getQueryIds();
            if (queryIds.isEmpty()) {
                logger.warn("No query launched");
            } else {
                logger.info("Spawned queries : " + Joiner.on(", ").join(queryIds));
                try {
                    List<String> runningQueryIds = Lists.newArrayList(queryIds);
                    // The loop continues while as many spawned IDs are listed as were spawned; it
                    // ends once one disappears or the sleep is interrupted.
                    while (runningQueryIds.size() == queryIds.size()) {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            logger.warn("Query waiting interrupted", e);
                            break;
                        }

                        try {
                            KsqlRESTClient.StatementRequest listRequest = new KsqlRESTClient.StatementRequest();
                            listRequest.ksql = "list queries;";
                            KsqlRESTClient.StatementResponses listResponses = client.post("/ksql",
                                    JSON.toJsonObject(listRequest), KsqlRESTClient.StatementResponses.class);
                            if (listResponses.size() != 1) {
                                throw new IOException("Listing queries didn't return a single response but "
                                        + listResponses.size());
                            }
                            KsqlRESTClient.StatementResponse listResponse = listResponses.get(0);
                            // Only IDs spawned or reused by this run are kept; other queries on
                            // the server are ignored.
                            runningQueryIds.clear();
                            for (KsqlRESTClient.StatementResponseQuery query : listResponse.queries) {
                                if (queryIds.contains(query.id)) {
                                    runningQueryIds.add(query.id);
                                }
                            }
                        } catch (IOException e) {
                            // A failed listing keeps the previous running set, so the loop simply
                            // polls again.
                            logger.warn("Error during query waiting", e);
                            // Do not stop recipe for this
                        }
                    }

                    // TODO: one option for exiting is that the user might have aborted the recipe
                    Set<String> stopped = Sets.difference(Sets.newHashSet(queryIds),
                            Sets.newHashSet(runningQueryIds));
                    // After an interruption with every spawned ID still listed, this set is empty
                    // and run returns without terminating the queries.
                    if (!stopped.isEmpty()) {
                        throw new Exception("Exited the query waiting loop because queries where stopped : "
                                + Joiner.on(", ").join(stopped));
                    }
                } catch (Exception e) {
                    // All recorded queries are terminated, including those still running, before
                    // rethrowing.
                    this.cleanupQueriesStarted(client, queryIds);
                    throw e;
                }
            }

        }
    }

    /**
     * Terminates each given query through a KsqlSynchronizer on the caller's open client.
     */
    private void cleanupQueriesStarted(KsqlRESTClient client, List<String> queryIds) throws IOException {
        logger.info("Stopping queries");
        KsqlSynchronizer synchronizer = new KsqlSynchronizer(client);
        for (String queryId : queryIds) {
            synchronizer.terminateQuery(queryId, true);
        }
    }

    @Override
    public void notifyBeforeAborting() {
        // Takes a copy of the IDs and a local reference to the params, since run may still be
        // changing them.
        List<String> queryIds = getQueryIds();
        KafkaConnection.KsqlConnectionParams ksqlConnectionParams = this.ksqlConnectionParams;
        logger.info("Aborting continuous ksql queryIds=" + Joiner.on(", ").join(queryIds));
        // Connection params are only known once run() has resolved them
        if (ksqlConnectionParams != null && StringUtils.isNotBlank(ksqlConnectionParams.serverUrl)) {
            // Any failure while terminating is logged and not propagated to the aborting caller.
            try (KsqlRESTClient client = new KsqlRESTClient(ksqlConnectionParams)) {
                KsqlSynchronizer synchronizer = new KsqlSynchronizer(client);
                for (String queryId : queryIds) {
                    synchronizer.terminateQuery(queryId, true);
                }
            } catch (Exception e) {
                logger.warn("Failed to cleanup queries", e);
            }
        }
    }

    private static Logger logger = Logger.getLogger("dip.flow.ksql");
}
