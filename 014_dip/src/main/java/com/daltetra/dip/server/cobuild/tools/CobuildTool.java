/*
 * Base for the tools: each subclass must supply execute and getWt1Event, and may override the
 * start and completion activities and the list of updated objects. A CobuildToolMeta describes
 * each tool and makes handler instances through buildHandler. ToolExecutionContext carries the
 * caller's auth context, language and conversation identifiers into every call. The lifecycle
 * helpers pair a start description with a function that maps the tool's result to an optional
 * completion payload. translate depends on the autowired TranslationService, so it fails if called
 * before injection has set that field.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildConversationMode;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.activity.ActivityPayload;
import com.daltetra.dip.server.cobuild.models.activity.DescriptionPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.AnyLoc;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class CobuildTool<Request, Result> {

    /**
     * buildActivityCompletedPayload is applied to the tool's result. An empty Optional means the
     * completion carries no payload.
     */
    public record LifecycleActivities<Result>(
        String activityStartedDescription,
        Function<Result, Optional<ActivityPayload>> buildActivityCompletedPayload
    ) {}

    // Double generics so Java can map tool to (request, result)
    public interface CobuildToolMeta<Request, Result> {
        String toolName();
        String description();
        Class<Request> requestClass();

        /**
         * No categories unless a tool overrides this.
         */
        default Set<CobuildPermissionCategory> getCategories() { return Set.of(); }

        /**
         * No project privileges are required by default. The tools in this package override this
         * with READ_CONF.
         */
        default List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() { return List.of(); }

        /**
         * Each predicate tests the caller's licensed profile. The default list is empty, so it
         * imposes no condition.
         */
        default List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() { return List.of(); }

        default boolean isAvailable(DSSAuthCtx authCtx) throws Exception { return true; }

        /**
         * Delegates to the request-independent version, so a tool whose permission depends on the
         * request overrides this one. The request may be null.
         */
        default CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) { return getToolPermissionDefinition(); }

        /** The permission of a tool whose permission does not depend on the request. */
        default CobuildToolPermissionDefinition getToolPermissionDefinition() { return CobuildToolPermissionDefinition.ALLOW; }

        /**
         * Tools are project-scoped unless they override this.
         */
        default boolean isProjectScopedTool() { return true; }

        default boolean isConsumerOnly() { return false; }

        default boolean isMiraOnly() { return false; }

        CobuildTool<Request, Result> buildHandler();
    }

    public record ToolExecutionContext(
        DSSAuthCtx authCtx,

        String language,

        String projectKey,
        String conversationScopeKey,
        String conversationId,
        String runId,
        String requestId,

        @Nullable String frontendId,

        CobuildConversationMode conversationMode
    ) {
        /**
         * Shorthand for when the conversation scope is the project itself: projectKey is passed as
         * conversationScopeKey too.
         */
        public ToolExecutionContext(
            DSSAuthCtx authCtx,
            String language,
            String projectKey,
            String conversationId,
            String runId,
            String requestId,
            @Nullable String frontendId,
            CobuildConversationMode conversationMode
        ) {
            this(authCtx, language, projectKey, projectKey, conversationId, runId, requestId, frontendId, conversationMode);
        }
    }

    // ----- Execution phase (tool-specific)

    /** Execute the tool logic and return a domain result. */
    public abstract Result execute(ToolExecutionContext context, Request request) throws Exception;

    // ----- Producing tool-specific Activities

    /** Optional activity descriptions for the start and completion of the tool. */
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // The default lifecycle comes from activityDescription. A null description means no
        // activity at all, and otherwise there is a start with no completion payload.
        String startedDescription = activityDescription(context, request);
        if (startedDescription == null) {
            return Optional.empty();
        }
        return Optional.of(new LifecycleActivities<>(startedDescription, result -> Optional.empty()));
    }

    /**
     * Commit message marked as made by Cobuild: "Cobuild:" followed by the trimmed message. A message
     * that already has the mark is kept as is.
     */
    protected static String withCobuildCommitPrefix(String message) {
        // Examples: "  fix x " gives "Cobuild: fix x", null or "   " gives "Cobuild:", and
        // "Cobuild:abc" is returned untouched and untrimmed.
        if (message != null && message.startsWith("Cobuild:")) {
            return message;
        }
        String trimmed = message == null ? "" : message.trim();
        return trimmed.isEmpty() ? "Cobuild:" : "Cobuild: " + trimmed;
    }

    /** Description of the started activity, for tools that only describe their start; none by default. */
    public String activityDescription(ToolExecutionContext context, Request request) throws Exception {
        // Null by default, which makes the default getLifecycleActivities return empty.
        return null;
    }

    // ----- Optional list of updated objects (tool-specific)

    /** Optional list of project objects changed by the tool. */
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // No changed objects are reported by default.
        return List.of();
    }

    /**
     * Tools with nothing to record return CobuildWt1Event.NO_EVENT, as both tools in this package
     * do.
     */
    public abstract CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result);

    // ----- Helpers available to tools

    @Autowired
    private TranslationService translationService;

    protected final String translate(ToolExecutionContext context, String key, String defaultValue, Map<String, Object> args) {
        // Translation uses the language from the context. The default value serves when the key
        // has no translation, and named arguments are passed as a map.
        return translationService.translateNoContext(context.language(), key, defaultValue, args);
    }

    protected final String translate(ToolExecutionContext context, String key, String defaultValue, Object... args) {
        // The varargs are passed through unchanged. The formula test tool passes a name followed
        // by its value this way.
        return translationService.translateNoContext(context.language(), key, defaultValue, args);
    }

    protected final AnyLoc resolveSmartItem(ToolExecutionContext context, String smartItemId) {
        // Smart item ids are resolved against the context's project key.
        return AnyLoc.resolveSmart(context.projectKey(), smartItemId);
    }

    protected final Optional<LifecycleActivities<Result>> createDescriptionLifecycle(
        String startDescription,
        Function<Result, String> buildEndDescription
    ) {
        // Completion always yields a DescriptionPayload built from the result.
        return this.createLifecycle(
            startDescription,
            result -> Optional.of(
                new DescriptionPayload(buildEndDescription.apply(result))
            )
        );
    }

    protected final Optional<LifecycleActivities<Result>> createDetailsDescriptionLifecycle(
        String startDescription,
        String details,
        Function<Result, String> buildEndDescription
    ) {
        // As createDescriptionLifecycle, but every completion payload also carries the same
        // details text fixed when the lifecycle is created.
        return this.createLifecycle(
            startDescription,
            result -> Optional.of(
                new DescriptionPayload(
                    buildEndDescription.apply(result),
                    details
                )
            )
        );
    }

    protected final Optional<LifecycleActivities<Result>> createOptionalDescriptionLifecycle(
        String startDescription,
        Function<Result, Optional<String>> buildEndDescription
    ) {
        // A completion payload exists only when the function returns a description. An empty
        // Optional gives none.
        return this.createLifecycle(
            startDescription,
            result -> buildEndDescription.apply(result).map(
                description -> new DescriptionPayload(description)
            )
        );
    }

    protected final Optional<LifecycleActivities<Result>> createLifecycle(
        String startDescription,
        Function<Result, Optional<ActivityPayload>> buildPayload
    ) {
        // The general form that the three description helpers build on. It always returns a
        // non-empty Optional.
        return Optional.of(
            new LifecycleActivities<>(
                startDescription,
                buildPayload
            )
        );
    }

    /**
     * Start-only lifecycle: the completion function always returns an empty Optional, whatever the
     * result.
     */
    protected final Optional<LifecycleActivities<Result>> createTransientLifecycle(String startDescription) {
        return Optional.of(
            new LifecycleActivities<>(
                startDescription,
                result -> Optional.empty()
            )
        );
    }

}
