/*
 * Defines the two-phase contract for steps that an AI flow assistant can add to a project.
 * getCreationSettings turns a generation state into a CapabilityCreationSettings object, and
 * create builds the real project object from those settings and returns its id in a
 * CapabilityCreationResponse. run can then start the created object. Failures in either phase can
 * be raised as AICapabilityServerException, which carries a short type label with the message.
 */
package com.daltetra.dip.aigenerations.capabilities;

import com.daltetra.dip.aigenerations.AIFlowGenerationService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

public abstract class AICapability {
    public static final String capabilityId = "";

    /**
     * Static fields are hidden, not overridden. Each subclass declares its own list, so reading
     * this field through AICapability gives this empty list and not a subclass's subtypes.
     */
    public static final List<String> capabilitySubtypes = new ArrayList<>();

    protected static final String GENERATE_ERROR_MSG = "Flow Assistant was not able to generate a valid scenario step";

    // Settings to create the capability (ex: a recipe or a scenario)
    @UIModel
    public static class CapabilityCreationSettings {
        public JsonObject creationObject;

        public JsonObject creationData;
        public String payload;
        public JsonObject outputDatasetCreationSettings;
        public List<String> outputDatasetNames;

        /**
         * Defaults to an empty immutable map, so capabilities that never set it, such as the
         * scenario one, still leave a non-null value.
         */
        public Map<String, String> renamedOutputDatasets = Map.of();
        public String projectKey;
        public String capabilityId;
        @Nullable
        public String capabilitySubtype;

        /**
         * Defaults to empty, and neither shown capability sets it.
         */
        public String requestId = "";
    }

    // Server Exception during the capability creation
    public static class AICapabilityServerException extends RuntimeException {
        String type;
        /**
         * Keeps the message beside the one given to super, together with the type label read
         * through getType.
         */
        String message;

        public AICapabilityServerException(String type, String message) {
            super(message);
            this.type = type;
            this.message = message;
        }

        public String getType() {
            return this.type;
        }
    }
    
    @UIModel
    public static class CapabilityCreationResponse {
        public String id;
        
        public String capabilityTypeId;

        @Nullable
        public String error; // Contains error message if adding the capability failed

        /**
         * Leaves error null, which marks the creation as successful.
         */
        public CapabilityCreationResponse(String id, String capabilityTypeId) {
            this(id, capabilityTypeId, null);
        }

        public CapabilityCreationResponse(String id, String capabilityTypeId, @Nullable String error) {
            this.id = id;
            this.capabilityTypeId = capabilityTypeId;
            this.error = error;
        }
    }


    public abstract CapabilityCreationSettings getCreationSettings(AuthCtx authCtx, AIFlowGenerationService.CapabilityState state, String projectKey,
            String lang, List<Dataset> datasets) throws Exception;

    public abstract CapabilityCreationResponse create(AuthCtx authCtx,
                                                              CapabilityCreationSettings creationSettings)
            throws Exception;

    /**
     * The default starts nothing and returns empty. The recipe capability overrides it to return
     * the started job's id.
     */
    public Optional<String> run(AuthCtx authCtx, String projectKey, String capabilityRunnableName) throws Exception {
        return Optional.empty();
    }
}
