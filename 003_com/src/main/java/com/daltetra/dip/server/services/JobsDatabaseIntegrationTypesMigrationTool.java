/*
 * Rewrites stored JSON in the jobs database so that old messaging types and notebook-insight step
 * types become their newer equivalents. runMigration makes four passes in a fixed order: scenario
 * runs, step runs, flow object actions, then action history. Each pass first reads every row
 * through a consumer callback and queues the rows that need changing. It then drains that queue
 * into one parameterized UPDATE through a producer callback that binds one row per call. The
 * mapping filled in the constructor is the only state the rewrite helpers share.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.sql.queries.UpdateQueryBuilder;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.log4j.Logger;

public class JobsDatabaseIntegrationTypesMigrationTool {
    private final ReadOnlyJobsInternalDB jobsDb;
    /**
     * Maps an old messaging type to its new integration type; it is filled once in the constructor
     * and read by the scenario and step rewrites, and any type missing from it is left unchanged.
     */
    private final Map<String, String> mapping = Maps.newHashMap();

    public JobsDatabaseIntegrationTypesMigrationTool(ReadOnlyJobsInternalDB jobsDb) {
        this.jobsDb = jobsDb;
        // Old messaging types mapped to their scenario integration types
        this.mapping.put("smtp", "mail-scenario");
        this.mapping.put("aws", "mail-scenario");
        this.mapping.put("slack", "slack-scenario");
        this.mapping.put("webhook", "webhook-scenario");
        this.mapping.put("twilio", "twilio-scenario");
        this.mapping.put("shell", "shell-scenario");
        this.mapping.put("dataset", "dataset-scenario");
    }

    /**
     * Holds one scenario run row: the three key columns used in the WHERE clause plus the
     * rewritten JSON to write back.
     */
    private static class ScenarioRunToUpdate {
        private final String projectKey;
        private final String scenarioId;
        private final String scenarioRunId;
        private final String scenarioJsonStr;

        ScenarioRunToUpdate(String projectKey, String scenarioId, String scenarioRunId, String scenarioJsonStr) {
            this.projectKey = projectKey;
            this.scenarioId = scenarioId;
            this.scenarioRunId = scenarioRunId;
            this.scenarioJsonStr = scenarioJsonStr;
        }
    }

    /**
     * Holds one step run row, keyed by four columns, plus the rewritten step JSON.
     */
    private static class StepRunToUpdate {
        private final String projectKey;
        private final String scenarioId;
        private final String scenarioRunId;
        private final String stepJsonStr;
        private final String stepRunId;

        StepRunToUpdate(String projectKey, String scenarioId, String scenarioRunId, String stepRunId, String stepJsonStr) {
            this.projectKey = projectKey;
            this.scenarioId = scenarioId;
            this.scenarioRunId = scenarioRunId;
            this.stepRunId = stepRunId;
            this.stepJsonStr = stepJsonStr;
        }
    }

    /**
     * type keeps the row's current TYPE, which is needed to find the row in the WHERE clause,
     * while newType is the value written in its place; resultJsonStr is the rewritten RESULT, or
     * the original when no rewrite applied.
     */
    private static class FlowObjectActionToUpdate {
        private final String projectKey;
        private final String objectId;
        private final String partition;
        private final String resultJsonStr;
        private final String type;
        private final long timeStart;
        private final String newType;

        FlowObjectActionToUpdate(String projectKey, String objectId, String partition, String type, long timeStart, String resultJsonStr, String newType) {
            this.projectKey = projectKey;
            this.objectId = objectId;
            this.partition = partition;
            this.type = type;
            this.timeStart = timeStart;
            this.resultJsonStr = resultJsonStr;
            this.newType = newType;
        }
    }

    /**
     * Each pass fully collects its changes before any UPDATE for that table is issued. Any
     * exception is logged and then rethrown to the caller.
     */
    public void runMigration() throws Exception {
        try {
            logger.info("Updating scenario runs");
            final List<ScenarioRunToUpdate> scenarioUpdates = Lists.newArrayList();
            jobsDb.readAllScenarioRunsRaw(new ReadOnlyJobsInternalDB.RawScenarioRunConsumer() {
                @Override
                public void handle(String projectKey, String scenarioId, String scenarioRunId, String scenarioJsonStr) throws Exception {
                    // A null return means the definition needs no change, and the blank check
                    // drops such rows from the queue.
                    String updatedScenarioJsonStr = updateScenarioDefinition(scenarioJsonStr);
                    if (StringUtils.isNotBlank(updatedScenarioJsonStr)) {
                        scenarioUpdates.add(new ScenarioRunToUpdate(projectKey, scenarioId, scenarioRunId, updatedScenarioJsonStr));
                    }
                }
            });

            logger.info("Found " + scenarioUpdates.size() + " scenario runs to update");

            // A mutable counter is used because the anonymous producer can only capture
            // effectively final variables; it moves forward once per bound row.
            final MutableInt scenarioPos = new MutableInt(0);
            // Bind indices follow the SET column first and then the three WHERE keys, matching the
            // setString calls in handle.
            jobsDb.updateJobsDatabaseObjectsRaw(UpdateQueryBuilder.update(jobsDb.resolveTable("SCENARIO_RUNS"))
                    .columns("SCENARIO")
                    .withParameterizedEqualWheres("SCENARIO_PROJECT_KEY", "SCENARIO_ID", "SCENARIO_RUN_ID")
                    .toSql(jobsDb.getDialect()), new ReadOnlyJobsInternalDB.RawJobDatabaseObjectProducer() {
                @Override
                public boolean handle(PreparedStatement stmt) throws Exception {
                    // Binds the next queued update on each call and returns false once the queue
                    // is exhausted. For example, with 2 queued updates the first two calls bind
                    // entries 0 and 1 and the third returns false.
                    if (scenarioPos.intValue() < scenarioUpdates.size()) {
                        ScenarioRunToUpdate update = scenarioUpdates.get(scenarioPos.intValue());
                        stmt.setString(1, update.scenarioJsonStr);
                        stmt.setString(2, update.projectKey);
                        stmt.setString(3, update.scenarioId);
                        stmt.setString(4, update.scenarioRunId);
                        scenarioPos.increment();
                        return true;
                    }
                    return false;
                }
            });

            logger.info("Updating step runs");
            final List<StepRunToUpdate> updates = Lists.newArrayList();
            jobsDb.readAllStepRunsRaw(new ReadOnlyJobsInternalDB.RawStepRunConsumer() {
                @Override
                public void handle(String projectKey, String scenarioId, String scenarioRunId, String stepRunId, String stepJsonStr) throws Exception {
                    String updatedStepJsonStr = updateStepDefinition(stepJsonStr);
                    if (StringUtils.isNotBlank(updatedStepJsonStr)) {
                        updates.add(new StepRunToUpdate(projectKey, scenarioId, scenarioRunId, stepRunId, updatedStepJsonStr));
                    }
                }
            });

            logger.info("Found " + updates.size() + " step runs to update");

            final MutableInt stepPos = new MutableInt(0);
            // Step runs are keyed by four columns, so parameter 1 is the STEP value and parameters
            // 2 to 5 are the WHERE keys.
            jobsDb.updateJobsDatabaseObjectsRaw(UpdateQueryBuilder.update(jobsDb.resolveTable("STEP_RUNS"))
                    .columns("STEP")
                    .withParameterizedEqualWheres("SCENARIO_PROJECT_KEY", "SCENARIO_ID", "SCENARIO_RUN_ID", "STEP_RUN_ID")
                    .toSql(jobsDb.getDialect()), new ReadOnlyJobsInternalDB.RawJobDatabaseObjectProducer() {
                @Override
                public boolean handle(PreparedStatement stmt) throws Exception {
                    if (stepPos.intValue() < updates.size()) {
                        StepRunToUpdate update = updates.get(stepPos.intValue());
                        stmt.setString(1, update.stepJsonStr);
                        stmt.setString(2, update.projectKey);
                        stmt.setString(3, update.scenarioId);
                        stmt.setString(4, update.scenarioRunId);
                        stmt.setString(5, update.stepRunId);
                        stepPos.increment();
                        return true;
                    }
                    return false;
                }
            });

            logger.info("Updating flow object actions");
            final List<FlowObjectActionToUpdate> actionUpdates = Lists.newArrayList();
            // Every INSIGHT_REFRESHED action is queued, even when its RESULT JSON needs no change,
            // because the TYPE column itself is renamed; when no rewrite happens, the original
            // RESULT is written back unchanged.
            jobsDb.readObjectActionsForType("INSIGHT_REFRESHED", new ReadOnlyJobsInternalDB.FlowObjectActionConsumer() {
                @Override
                public void handle(String projectKey, String objectId, String partition, String type, long timeStart, String resultJsonStr) throws Exception {
                    String updatedResultJsonStr = updateFlowObjectAction(resultJsonStr);
                    actionUpdates.add(new FlowObjectActionToUpdate(projectKey, objectId, partition, type, timeStart, updatedResultJsonStr != null ? updatedResultJsonStr : resultJsonStr, "CREATED_JUPYTER_EXPORT"));
                }
            });

            logger.info("Found " + actionUpdates.size() + " object actions to update");

            final MutableInt actionPos = new MutableInt(0);
            // The WHERE clause matches on the old TYPE in parameter 6 while parameter 1 sets the
            // new one, so the row is found by its value before the change.
            jobsDb.updateJobsDatabaseObjectsRaw(UpdateQueryBuilder.update(jobsDb.resolveTable("FLOW_OBJECT_ACTION"))
                    .columns("TYPE", "RESULT")
                    .withParameterizedEqualWheres("PROJECT_KEY", "OBJECT_ID", "PARTITION", "TYPE", "TIME_START")
                    .toSql(jobsDb.getDialect()), new ReadOnlyJobsInternalDB.RawJobDatabaseObjectProducer() {
                @Override
                public boolean handle(PreparedStatement stmt) throws Exception {
                    if (actionPos.intValue() < actionUpdates.size()) {
                        FlowObjectActionToUpdate update = actionUpdates.get(actionPos.intValue());
                        stmt.setString(1, update.newType);
                        stmt.setString(2, update.resultJsonStr);
                        stmt.setString(3, update.projectKey);
                        stmt.setString(4, update.objectId);
                        stmt.setString(5, update.partition);
                        stmt.setString(6, update.type);
                        stmt.setLong(7, update.timeStart);
                        actionPos.increment();
                        return true;
                    }
                    return false;
                }
            });

            logger.info("Updating flow object action history");
            final List<FlowObjectActionToUpdate> actionHistoryUpdates = Lists.newArrayList();
            // Applies the same rewrite as the live actions pass, this time to the history table.
            jobsDb.readObjectActionHistoryForType("INSIGHT_REFRESHED", new ReadOnlyJobsInternalDB.FlowObjectActionConsumer() {
                @Override
                public void handle(String projectKey, String objectId, String partition, String type, long timeStart, String resultJsonStr) throws Exception {
                    String updatedResultJsonStr = updateFlowObjectAction(resultJsonStr);
                    actionHistoryUpdates.add(new FlowObjectActionToUpdate(projectKey, objectId, partition, type, timeStart, updatedResultJsonStr != null ? updatedResultJsonStr : resultJsonStr, "CREATED_JUPYTER_EXPORT"));
                }
            });

            logger.info("Found " + actionHistoryUpdates.size() + " object action history entries to update");

            final MutableInt historyPos = new MutableInt(0);
            jobsDb.updateJobsDatabaseObjectsRaw(UpdateQueryBuilder.update(jobsDb.resolveTable("FLOW_OBJECT_ACTION_HISTORY"))
                    .columns("TYPE", "RESULT")
                    .withParameterizedEqualWheres("PROJECT_KEY", "OBJECT_ID", "PARTITION", "TYPE", "TIME_START")
                    .toSql(jobsDb.getDialect()), new ReadOnlyJobsInternalDB.RawJobDatabaseObjectProducer() {
                @Override
                public boolean handle(PreparedStatement stmt) throws Exception {
                    if (historyPos.intValue() < actionHistoryUpdates.size()) {
                        FlowObjectActionToUpdate update = actionHistoryUpdates.get(historyPos.intValue());
                        stmt.setString(1, update.newType);
                        stmt.setString(2, update.resultJsonStr);
                        stmt.setString(3, update.projectKey);
                        stmt.setString(4, update.objectId);
                        stmt.setString(5, update.partition);
                        stmt.setString(6, update.type);
                        stmt.setLong(7, update.timeStart);
                        historyPos.increment();
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            logger.error("failed to update scenario and step runs", e);
            throw e;
        }
    }

    /**
     * Rewrites messaging types in top-level reporters and in send_report steps under params.steps,
     * and renames refresh_notebook_insight steps. For example, a reporter whose messaging type is
     * smtp becomes mail-scenario and counts one change. Returns the reserialized JSON, or null
     * when nothing changed so the caller skips the row.
     */
    private String updateScenarioDefinition(String scenarioJsonStr) {
        int changesCount = 0;
        JsonObject scenarioJson = JSON.parse(scenarioJsonStr, JsonObject.class);

        // Missing members fall back to fresh empty containers, so absent reporters or steps loop
        // zero times; the defaults are not attached to scenarioJson, so nothing written into them
        // is serialized.
        JsonArray reporters = getAsJsonArray(scenarioJson, "reporters", new JsonArray());
        JsonArray steps = getAsJsonArray(getAsJsonObject(scenarioJson, "params", new JsonObject()), "steps", new JsonArray());

        for (int i = 0; i < reporters.size(); i++) {
            JsonObject reporter = reporters.get(i).getAsJsonObject();
            JsonObject messaging = getAsJsonObject(reporter, "messaging", new JsonObject());
            String messagingType = getAsString(messaging, "type", "");
            // Types missing from the mapping, including the empty default for an absent type, are
            // left as they are and add no change.
            if (mapping.containsKey(messagingType)) {
                changesCount += 1;
                messaging.remove("type");
                messaging.addProperty("type", mapping.get(messagingType));
            }
        }

        for (int i = 0; i < steps.size(); i++) {
            JsonObject step = steps.get(i).getAsJsonObject();
            String stepType = getAsString(step, "type", "");
            if (stepType.equals("send_report")) {
                JsonObject messaging = getAsJsonObject(getAsJsonObject(step, "params", new JsonObject()), "messaging", new JsonObject());
                String messagingType = getAsString(messaging, "type", "");
                if (mapping.containsKey(messagingType)) {
                    changesCount += 1;
                    messaging.remove("type");
                    messaging.addProperty("type", mapping.get(messagingType));
                }
            } else if (stepType.equals("refresh_notebook_insight")) {
                // addProperty replaces the existing type value on the step object, which is still
                // part of scenarioJson, so the rename is serialized.
                step.addProperty("type", "create_jupyter_export");
                changesCount += 1;
            }
        }

        return changesCount > 0 ? JSON.json(scenarioJson) : null;
    }

    /**
     * Works on one step the same way as the step loop above, with the same mapping and rename, and
     * returns null when nothing changed.
     */
    private String updateStepDefinition(String stepJsonStr) {
        int changesCount = 0;
        JsonObject stepJson = JSON.parse(stepJsonStr, JsonObject.class);
        String stepType = getAsString(stepJson, "type", "");
        if (stepType.equals("send_report")) {
            JsonObject messaging = getAsJsonObject(getAsJsonObject(stepJson, "params", new JsonObject()), "messaging", new JsonObject());
            String messagingType = getAsString(messaging, "type", "");
            if (mapping.containsKey(messagingType)) {
                changesCount += 1;
                messaging.remove("type");
                messaging.addProperty("type", mapping.get(messagingType));
            }
        } else if (stepType.equals("refresh_notebook_insight")) {
            stepJson.addProperty("type", "create_jupyter_export");
            changesCount += 1;
        }
        return changesCount > 0 ? JSON.json(stepJson) : null;
    }

    /**
     * A blank RESULT yields null, which the caller treats as keeping the original. Otherwise only
     * the top-level type is renamed from INSIGHT_REFRESHED to CREATED_JUPYTER_EXPORT, and any
     * other type also yields null.
     */
    private String updateFlowObjectAction(String stepJsonStr) {
        if (StringUtils.isBlank(stepJsonStr)) {
            return null;
        }
        int changesCount = 0;
        JsonObject stepJson = JSON.parse(stepJsonStr, JsonObject.class);
        String stepType = getAsString(stepJson, "type", "");
        if (stepType.equals("INSIGHT_REFRESHED")) {
            stepJson.addProperty("type", "CREATED_JUPYTER_EXPORT");
            changesCount += 1;
        }
        return changesCount > 0 ? JSON.json(stepJson) : null;
    }

    /**
     * Returns the member only when it is present, otherwise the given default; Gson throws a
     * ClassCastException if the member exists but is not an array.
     */
    private JsonArray getAsJsonArray(JsonObject object, String memberName, JsonArray defaultValue) {
        if (object.has(memberName)) {
            return object.getAsJsonArray(memberName);
        }
        return defaultValue;
    }

    /**
     * Gson throws a ClassCastException if the member is present but not an object, so such a row
     * fails the pass.
     */
    private JsonObject getAsJsonObject(JsonObject object, String memberName, JsonObject defaultValue) {
        if (object.has(memberName)) {
            return object.getAsJsonObject(memberName);
        }
        return defaultValue;
    }

    /**
     * A member that is present but not a primitive, such as a nested object, makes
     * getAsJsonPrimitive throw a ClassCastException instead of returning the default.
     */
    private String getAsString(JsonObject object, String memberName, String defaultValue) {
        if (object.has(memberName)) {
            return object.getAsJsonPrimitive(memberName).getAsString();
        }
        return defaultValue;
    }

    private static Logger logger = Logger.getLogger("dip.jobsdb.migration");
}
