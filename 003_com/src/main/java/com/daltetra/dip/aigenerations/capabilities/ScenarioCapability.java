/*
 * Creates scheduled scenarios, and only for the "schedule" subtype. getCreationSettings just
 * passes the generation config through as creationData. create reshapes that JSON in place: it
 * turns selectedObjects into dataset references, adds mail settings, and adds a build stepJob. It
 * then parses the JSON into schedule options, builds a scenario from them, and saves it inside a
 * write transaction.
 */
package com.daltetra.dip.aigenerations.capabilities;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.aigenerations.AIFlowGenerationService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ScenarioScheduleService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ScenarioCapability extends AICapability {
    public static final String capabilityId = "SCENARIO";

    public static final List<String> capabilitySubtypes = List.of("schedule");

    @Override
    public CapabilityCreationSettings getCreationSettings(AuthCtx authCtx, AIFlowGenerationService.CapabilityState state, String projectKey,
            String lang, List<Dataset> datasets) throws Exception {
        String type = state.capabilitySubtype;
    
        // equalsIgnoreCase returns false for null, so a missing subtype is rejected along with any
        // other value.
        if (!"schedule".equalsIgnoreCase(type)) {
            throw new AICapabilityServerException("Invalid Scenario step", GENERATE_ERROR_MSG);
        }

        CapabilityCreationSettings creationSettings = new CapabilityCreationSettings();
        creationSettings.projectKey = projectKey;
        // This assigns the same JsonObject, not a copy, so create's later edits to creationData
        // also change the generation config.
        creationSettings.creationData = state.generationResult.config;
        creationSettings.capabilityId = capabilityId;
        creationSettings.capabilitySubtype = type;

        return creationSettings;
    }

    @Override
    public CapabilityCreationResponse create(AuthCtx authCtx, CapabilityCreationSettings creationSettings)
            throws Exception {
        String type = creationSettings.capabilitySubtype;
        // Same subtype check as in getCreationSettings, applied to the settings passed in.
        if (!"schedule".equalsIgnoreCase(type)) {
            throw new AICapabilityServerException("Invalid Scenario step", GENERATE_ERROR_MSG);
        }

        ScenarioScheduleService scenarioScheduleService = SpringUtils.getBean(ScenarioScheduleService.class);

        
        // Turn the selected dataset ids into dataset references in the current project
        JsonArray selectedObjects = new JsonArray();

        // creationData must hold a "selectedObjects" array of string ids. Each id, for example
        // "orders", becomes {"id":"orders","type":"DATASET","projectKey":<project>}.
        for (JsonElement item : creationSettings.creationData.getAsJsonArray("selectedObjects")) {
            String id = item.getAsString();
            JsonObject jsonObj = new JsonObject();

            jsonObj.addProperty("id", id);
            jsonObj.addProperty("type", ITaggingService.TaggableType.DATASET.name());
            jsonObj.addProperty("projectKey", creationSettings.projectKey);
            selectedObjects.add(jsonObj);
        }
        creationSettings.creationData.add("selectedObjects", selectedObjects);

        

        // Save mail recipient
        String recipient = creationSettings.creationData.get("mailRecipient").getAsString();
        // The value "CURRENT_USER", in any case, is replaced with the calling user's email. The
        // "mailRecipient" field must be present, because its value is read with getAsString.
        if ("CURRENT_USER".equalsIgnoreCase(recipient)) {
            recipient = authCtx.getUserEmail();
        }
        // A blank recipient leaves out the mail block entirely.
        if (!recipient.isBlank()) {
            JsonObject mailSettings = new JsonObject();
            // Reads the global notification settings. A null or blank email channel id is written
            // as an empty string.
            GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            // TODO check this is idempotent
            if (StringUtils.isBlank(gs.notifications.emailChannelId)) {
                mailSettings.addProperty("channelId", "");
            } else {
                mailSettings.addProperty("channelId", gs.notifications.emailChannelId);
            }
            mailSettings.addProperty("recipient", recipient);
            mailSettings.addProperty("send", true);

            creationSettings.creationData.add("mail", mailSettings);
        }

        // TODO Add selected objects to build steps, this might need to be a step in
        // aigeneration
        JsonObject stepJob = new JsonObject();

        // The "buildMode" value becomes the step job type. outputs is left as an empty array.
        stepJob.addProperty("type", creationSettings.creationData.get("buildMode").getAsString());
        stepJob.addProperty("projectKey", creationSettings.projectKey);
        stepJob.addProperty("refreshHiveMetastore", true);
        stepJob.add("outputs", new JsonArray());

        creationSettings.creationData.add("stepJob", stepJob);


        // Store newly created scenario
        ScenarioScheduleService.ScheduleScenarioOptions scheduleOptions = JSON.parse(creationSettings.creationData,
                ScenarioScheduleService.ScheduleScenarioOptions.class);
        // The scenario returned here is saved only by the ScenariosService.create call inside the
        // transaction below.
        Scenario scenario = scenarioScheduleService.createScheduledScenario(creationSettings.projectKey,
                scheduleOptions);

        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        ScenariosService scenariosService = SpringUtils.getBean(ScenariosService.class);

        Scenario createdScenario;
        // try-with-resources always closes the transaction. Commit is reached only if create
        // succeeds, and its message uses the id of the newly created scenario.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            createdScenario = scenariosService.create(authCtx, creationSettings.projectKey, scenario);
            t.commit("Scheduled scenario " + creationSettings.projectKey + "." + createdScenario.id);
        }

        // The two-argument constructor leaves error null, so a successful creation returns the
        // saved scenario's id.
        return new CapabilityCreationResponse(createdScenario.id, capabilityId);
    }
}
