/*
 * Models a user request as a data object with public fields, with nested enums that classify both
 * the request and the object it targets. RequestObjectType picks a default RequestType and
 * converts to and from tagging types by constant name. RequestType reports the project privileges
 * that project-level and sharing requests need, and gives a display label. RequestDetails holds
 * the type-specific payload, and each concrete subclass is registered for PolyJSON under its TYPE
 * string. hasValidObjectId combines requestType with objectId to decide whether the target object
 * is identified.
 */
package com.daltetra.dip.requestcenter;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class Request {
    public String requestId;
    public String requesterLogin;
    public String requestMessage;
    public RequestType requestType;
    public RequestObjectType objectType;

    public @Nullable String objectProjectKey;
    public String objectWorkspaceKey;
    /**
     * hasValidObjectId accepts a null or blank value here only for instance access, profile
     * upgrade and AI services requests.
     */
    public @Nullable String objectId;

    public RequestDetails requestDetails;
    public long createdOn;
    public RequestStatus status;

    public String closingMessage;
    public long closedOn;
    public @Nullable String closingUser;

    public String objectDisplayName;
    public String savedModelMLCategory;

    /**
     * requestType must be non-null, because the first check calls a method on it and a null type
     * throws NullPointerException.
     */
    public boolean hasValidObjectId() {
        // Instance access, profile upgrade and AI services requests carry no object id
        if (this.requestType.isInstanceAccessRequest() || this.requestType.isProfileUpgradeRequest()
                || this.requestType.isAIServicesRequest()) return true;
        // Every other type, including project access and sharing, needs an id with at least one
        // non-whitespace character. isNotBlank returns false for null, "" and "  ".
        return StringUtils.isNotBlank(this.objectId);
    }

    public enum RequestStatus {
        PENDING, APPROVED, REJECTED;
    }

    /**
     * Project access requests are seeking for a permission
     * to the full project in the requested mode.
     *
     * Object share requests are seeking for a permission to
     * "expose" a element to another target project.
     */
    public static enum RequestType {
        // Basic project-level requests
        PROJECT_READ, PROJECT_WRITE, PROJECT_EXECUTE_APP,

        /**
         * OBJECT_SHARE is the only type outside the three project types that
         * getProjectLevelRequiredRights supports.
         */
        OBJECT_SHARE,

        // Plugin requests
        INSTALL_PLUGIN, UPDATE_PLUGIN,

        // Business apps requests
        INSTALL_BUSINESS_APP, UPDATE_BUSINESS_APP,

        // Code env requests
        INSTALL_CODE_ENV,

        // Instance access
        INSTANCE_ACCESS,

        // Profile system request
        PROFILE_UPGRADE,

        // AI Services
        ENABLE_AI_SERVICES, EXTRA_CREDITS_LIMIT_INCREASE;

        /**
         * Only the three project types and OBJECT_SHARE have cases, and every other constant
         * throws NotImplementedException, so test isAccessRequest or isSharingRequest first. Each
         * project mode needs EDIT_PERMISSIONS plus the privilege for that mode; for example,
         * PROJECT_WRITE yields [EDIT_PERMISSIONS, WRITE_CONF]. The returned lists cannot grow, and
         * the singleton list cannot be modified at all.
         */
        public List<Privileges.ProjectLevelPrivilegeType> getProjectLevelRequiredRights() {
            switch (this) {
                case PROJECT_READ:
                    return Arrays.asList(Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                case PROJECT_WRITE:
                    return Arrays.asList(Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                case PROJECT_EXECUTE_APP:
                    return Arrays.asList(Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS, Privileges.ProjectLevelPrivilegeType.EXECUTE_APP);
                case OBJECT_SHARE:
                    return Collections.singletonList(Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS);
                default:
                    throw new NotImplementedException("Unsupported type: " + this);
            }
        }

        /**
         * Returns ADMIN for every constant, including types that are not plugin requests.
         */
        public Privileges.PluginLevelPrivilegeType getPluginRequiredRight() {
            return Privileges.PluginLevelPrivilegeType.ADMIN;
        }

        /**
         * The is... predicates split the thirteen constants so that each constant satisfies
         * exactly one of them.
         */
        public boolean isAccessRequest() {
            return this == PROJECT_READ || this == PROJECT_WRITE || this == PROJECT_EXECUTE_APP;
        }

        public boolean isSharingRequest() {
            return this == OBJECT_SHARE;
        }

        public boolean isPluginRequest() {
            return this == INSTALL_PLUGIN || this == UPDATE_PLUGIN;
        }

        public boolean isBusinessAppRequest() {
            return this == INSTALL_BUSINESS_APP || this == UPDATE_BUSINESS_APP;
        }

        public boolean isCodeEnvRequest() {
            return this == INSTALL_CODE_ENV;
        }

        public boolean isInstanceAccessRequest() {
            return this == INSTANCE_ACCESS;
        }

        public boolean isProfileUpgradeRequest() {
            return this == PROFILE_UPGRADE;
        }

        public boolean isAIServicesRequest() {
            return this == ENABLE_AI_SERVICES || this == EXTRA_CREDITS_LIMIT_INCREASE;
        }

        /**
         * The install and update variants share one label, and so do the three project modes.
         * Every current constant has a case, so the default branch is reached only by a constant
         * that has no case here.
         */
        public String toHumanReadableString() {
            switch (this) {
                case PROJECT_READ:
                case PROJECT_WRITE:
                case PROJECT_EXECUTE_APP:
                    return "access";
                case OBJECT_SHARE:
                    return "sharing";
                case INSTALL_PLUGIN:
                case UPDATE_PLUGIN:
                    return "plugin";
                case INSTALL_BUSINESS_APP:
                case UPDATE_BUSINESS_APP:
                    return "business app";
                case INSTALL_CODE_ENV:
                    return "code env";
                case INSTANCE_ACCESS:
                    return "instance access";
                case PROFILE_UPGRADE:
                    return "profile upgrade";
                case ENABLE_AI_SERVICES:
                    return "AI Services";
                case EXTRA_CREDITS_LIMIT_INCREASE:
                    return "extra credits limit increase";
                default:
                    throw new NotImplementedException("Unsupported type: " + this);
            }
        }
    }

    public static enum RequestObjectType {
        PROJECT, APP,
        DATASET, MANAGED_FOLDER, SAVED_MODEL, RETRIEVABLE_KNOWLEDGE, AGENT_TOOL, MODEL_EVALUATION_STORE,
        PLUGIN, BUSINESS_APP, CODE_ENV, INSTANCE, PROFILE,
        AI_SERVICES;

        /**
         * Every current constant has a case. The six data-object types all default to
         * OBJECT_SHARE, the same six names that supportsShareRequest accepts.
         */
        public RequestType getDefaultRequestType() {
            switch (this) {
                case PROJECT:
                    return RequestType.PROJECT_READ;
                case APP:
                    return RequestType.PROJECT_EXECUTE_APP;
                case DATASET:
                case MANAGED_FOLDER:
                case SAVED_MODEL:
                case RETRIEVABLE_KNOWLEDGE:
                case AGENT_TOOL:
                case MODEL_EVALUATION_STORE:
                    return RequestType.OBJECT_SHARE;
                case PLUGIN:
                    return RequestType.INSTALL_PLUGIN;
                case BUSINESS_APP:
                    return RequestType.INSTALL_BUSINESS_APP;
                case CODE_ENV:
                    return RequestType.INSTALL_CODE_ENV;
                case INSTANCE:
                    return RequestType.INSTANCE_ACCESS;
                case PROFILE:
                    return RequestType.PROFILE_UPGRADE;
                case AI_SERVICES:
                    return RequestType.ENABLE_AI_SERVICES;
                default:
                    throw new NotImplementedException("Unsupported object type: " + this);
            }
        }
        /**
         * APP is reported as the PROJECT taggable. Any other constant returns the tagging constant
         * whose name equals its own, or an empty Optional if there is none; for example, DATASET
         * yields a TaggableType named DATASET if one exists.
         */
        public Optional<ITaggingService.TaggableType> toTaggableType() {
            if (this == APP) return Optional.of(ITaggingService.TaggableType.PROJECT);
            return Arrays.stream(ITaggingService.TaggableType.values())
                         .filter(t -> t.name().equals(this.toString()))
                         .findFirst();
        }

        /**
         * This is a plain name lookup with no APP case, so a value produced by toTaggableType for
         * APP does not come back as APP. valueOf throws IllegalArgumentException when no constant
         * matches the taggable's string, and a null argument throws NullPointerException.
         */
        public static RequestObjectType fromTaggableType(ITaggingService.TaggableType taggableType) {
            return RequestObjectType.valueOf(taggableType.toString());
        }

        /**
         * Only the seven listed types return true; DATASET, PROJECT, APP and the remaining types
         * return false.
         */
        public boolean needsNameEnrichment() {
            return this.equals(MANAGED_FOLDER) ||
                   this.equals(RETRIEVABLE_KNOWLEDGE) ||
                   this.equals(SAVED_MODEL) ||
                   this.equals(MODEL_EVALUATION_STORE) ||
                   this.equals(PLUGIN) ||
                   this.equals(CODE_ENV) ||
                   this.equals(AGENT_TOOL);
        }

        /**
         * Takes a tagging type, not a RequestObjectType. The switch has no default, so any
         * unlisted tagging type falls through to false, and a null type throws
         * NullPointerException when switched on.
         */
        public static boolean supportsShareRequest(ITaggingService.TaggableType type) {
            switch (type) {
                case DATASET:
                case MANAGED_FOLDER:
                case SAVED_MODEL:
                case RETRIEVABLE_KNOWLEDGE:
                case AGENT_TOOL:
                case MODEL_EVALUATION_STORE:
                    return true;
            }
            return false;
        }
    }

    /**
     * Each concrete subclass below is registered under its own TYPE constant, so changing a TYPE
     * string changes the name that subclass is registered under.
     */
    @PolyJSON({
        @Mapping(value = EmptyRequestDetails.class, type = EmptyRequestDetails.TYPE),
        @Mapping(value = ObjectSharingRequestDetails.class, type = ObjectSharingRequestDetails.TYPE),
        @Mapping(value = PluginRequestDetails.class, type = PluginRequestDetails.TYPE),
        @Mapping(value = CodeEnvRequestDetails.class, type = CodeEnvRequestDetails.TYPE),
    })
    public static abstract class RequestDetails {
    }

    public static class EmptyRequestDetails extends RequestDetails {
        public static final String TYPE = "EmptyDetails";
    }

    public static class ObjectSharingRequestDetails extends RequestDetails {
        public static final String TYPE = "ObjectShareDetails";
        /**
         * The project the object is to be exposed to, following the RequestType note on object
         * shares.
         */
        public String sharingTargetProject;
    }

    public static class PluginRequestDetails extends RequestDetails {
        public static final String TYPE = "PluginRequestDetails";
    }

    public static class CodeEnvRequestDetails extends RequestDetails {
        public static final String TYPE = "CodeEnvRequestDetails";

        public CodeEnvModel.AbstractEnvDesc desc;
        public CodeEnvModel.EnvLang envLang;
        public String specPackagesList;
        public String specCondaEnvironment;
        public CodeEnvRequestSource source;
        public String targetName;

        /**
         * Returns false for SOLUTION and also when source is null.
         */
        public boolean isManual() {
            return source == CodeEnvRequestSource.MANUAL;
        }

        public enum CodeEnvRequestSource {
            MANUAL, SOLUTION;
        }
    }
}
