/*
 * Spring service that forwards story create, duplicate, update, delete and thumbnail requests to a
 * Stories server on localhost. Every public operation gets a new PowerslideClient from
 * getPowerslideClient, makes one call and closes the client through try-with-resources.
 * getPowerslideClient reads the general settings, the DKU_STORIES_PORT environment variable and
 * the server ssl ini value, then asks PublicAPIKeysService for the in-memory key that the client
 * sends as its bearer token. testDatastoryIntegration runs the same checks in order but reports
 * each failure as a message instead of throwing it.
 */
package com.daltetra.dip.datastory;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.workspaces.Workspace;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatastoryIntegrationService {

    /**
     * Injected by Spring; getPowerslideClient uses it to get the key for each new client.
     */
    @Autowired
    private PublicAPIKeysService publicApiKeysService;

    // requester and label used to obtain the in-memory public API key for Stories calls
    public static final String DATASTORY_LABEL = "story";
    public static final String DATASTORY_REQUESTED_BY = "story";

    /**
     * Returns the story id assigned by the Stories server; fails with ApplicativeException when
     * the integration is disabled.
     */
    public String create(AuthCtx authCtx, Workspace workspace, Workspace.Story story) throws IOException, ApplicativeException {
        try(PowerslideClient powerSlideClient = getPowerslideClient(authCtx)) {
            return powerSlideClient.createStory(workspace, story);
        }
    }

    /**
     * newTitle may be null; it is passed on unchanged as the title of the copy.
     */
    public String duplicate(AuthCtx authCtx, Workspace workspace, String dataStoryId, @Nullable String newTitle) throws IOException, ApplicativeException {
        try(PowerslideClient powerSlideClient = getPowerslideClient(authCtx)) {
            return powerSlideClient.duplicateStory(workspace, dataStoryId, newTitle);
        }
    }

    /**
     * The client writes the title and description returned by the server back into the given story
     * object.
     */
    public void update(AuthCtx authCtx, Workspace workspace, Workspace.Story story) throws IOException, ApplicativeException {
        try(PowerslideClient powerSlideClient = getPowerslideClient(authCtx)) {
            powerSlideClient.updateStory(workspace, story);
        }
    }

    public void delete(AuthCtx authCtx, String dataStoryId) throws IOException, ApplicativeException {
        try(PowerslideClient powerSlideClient = getPowerslideClient(authCtx)) {
            powerSlideClient.deleteStory(dataStoryId);
        }
    }

    /**
     * Returns the whole thumbnail body as raw bytes, read fully into memory.
     */
    public byte[] getThumbnail(AuthCtx authCtx, String dataStoryId) throws IOException, ApplicativeException {
        try(PowerslideClient powerSlideClient = getPowerslideClient(authCtx)) {
            return powerSlideClient.getThumbnail(dataStoryId);
        }
    }

    /**
     * Checks the settings, then calls the status endpoint of the Stories server. Each failure is
     * reported as an error message, not thrown.
     */
    public InfoMessage.InfoMessages testDatastoryIntegration(AuthCtx authCtx) {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        if (!getDaltetraStoriesSettings().enabled) {
            return messages.withError(StoryIntegrationCodes.ERR_STORY_DISABLED, "Daltetra Stories has not been enabled");
        }
        // Checked here, before any client exists, so a missing port reports its own code;
        // otherwise getPowerslideClient would throw IllegalStateException and fall into the
        // generic catch below.
        if (System.getenv("DKU_STORIES_PORT") == null) {
            return messages.withError(StoryIntegrationCodes.ERR_STORY_NODEURL_UNSET, "DKU_STORIES_PORT environment variable is not set");
        }
        try (PowerslideClient powerSlideClient = getPowerslideClient(authCtx)) {
            powerSlideClient.getStoryStatus();
        } catch (IOException e) {
            return messages.withError(StoryIntegrationCodes.ERR_STORY_UNREACHABLE, ExceptionUtils.getMessageWithCauses(e));
        } catch (Exception e) {
            return messages.withError(StoryIntegrationCodes.INFO_STORY_TEST_KO, ExceptionUtils.getMessageWithCauses(e));
        }
        return messages.withSuccess(StoryIntegrationCodes.INFO_STORY_TEST_OK, "Daltetra Stories is reachable");
    }

    private PowerslideClient getPowerslideClient(AuthCtx authCtx) throws ApplicativeException {
        GeneralSettingsDAO.DaltetraStoriesSettings settings = getDaltetraStoriesSettings();
        if (!settings.enabled) {
            throw new ApplicativeException("Configuration error","Daltetra Stories has not been enabled");
        } else {
            String storyPort = System.getenv("DKU_STORIES_PORT");
            if (storyPort == null) {
                throw new IllegalStateException("DKU_STORIES_PORT environment variable is not set");
            }
            // Boolean.parseBoolean yields false for a missing value or anything other than "true"
            // in any case.
            boolean ssl = Boolean.parseBoolean(DKUApp.getIniValue("server", "ssl"));
            String baseURI = (ssl ? "https" : "http") + "://localhost:" + Integer.parseInt(storyPort) + "/stories";
            LegacyGlobalScopePublicAPIKey apiKey = publicApiKeysService.getInMemoryAPIKey(
                DATASTORY_REQUESTED_BY,
                DATASTORY_LABEL,
                ""
            );
            return new PowerslideClient(authCtx, baseURI, apiKey.getKey());
        }
    }

    private GeneralSettingsDAO.DaltetraStoriesSettings getDaltetraStoriesSettings(){
        // Settings are read again on every call, so a change to the enabled flag applies to the
        // next request.
        return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().daltetraStoriesSettings;
    }



}
