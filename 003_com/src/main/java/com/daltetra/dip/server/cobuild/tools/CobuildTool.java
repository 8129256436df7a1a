/*
 * Base class for assistant tools: a subclass turns a Request into a Result in execute and supplies
 * a usage event, and it may also describe live activity phases and changed objects. Each tool has
 * a companion CobuildToolMeta that declares its name, description, request class, categories,
 * required privileges, profile capabilities, availability and permission definition, and builds
 * handler instances. ToolExecutionContext carries the per-call auth, language, project and
 * identifiers. The protected helpers translate messages in the context language through the
 * injected TranslationService, resolve smart ids against the context project and build
 * LifecycleActivities values.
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
     * Holds the text shown when the tool starts and a function from the result to an optional
     * completion payload; an empty payload means no completion activity is shown.
     */
    public record LifecycleActivities<Result> (
        String activityStartedDescription,
        Function<Result, Optional<ActivityPayload>> buildActivityCompletedPayload
    ) {}

    public interface CobuildToolMeta<Request,Result> {
        String toolName();

        String description();

        Class<Request> requestClass();

        /**
         * The defaults declare no category, privilege or profile capability, make the tool always
         * available and return ALLOW as its permission definition.
         */
        default Set<CobuildPermissionCategory> getCategories() {
            return Set.of();
        }

        default List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of();
        }

        default List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of();
        }

        default boolean isAvailable(final DSSAuthCtx authCtx) throws Exception {
            return true;
        }

        default CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable final Request request) {
            return CobuildToolPermissionDefinition.ALLOW;
        }

        CobuildTool<Request, Result> buildHandler();
    }

    public record ToolExecutionContext(
        DSSAuthCtx authCtx,
        String language,
        String projectKey,
        String conversationId,
        String runId,
        String requestId,
        @Nullable String frontendId,
        CobuildConversationMode conversationMode
    ) {}

    /**
     * Field-injected; both translate helpers need it to be wired before they are called.
     */
    @Autowired
    private TranslationService translationService;

    public abstract Result execute(ToolExecutionContext context, Request request) throws Exception;

    /** Optional live activity phases for this tool. */
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(
        final ToolExecutionContext context, final Request request) throws Exception {
        return Optional.empty();
    }

    /**
     * By default a tool reports no changed objects.
     */
    public List<CobuildTaggableObjectChange> getUpdatedObjects(final ToolExecutionContext context, final Result result) {
        return List.of();
    }

    public abstract CobuildWt1Event getWt1Event(final ToolExecutionContext context, final Request request, final Result result);

    protected final String translate(final ToolExecutionContext context,
            final String resourceCode,
            final String defaultValue,
            final Map<String, Object> parameters) {
        return translationService.translateNoContext(context.language(), resourceCode, defaultValue, parameters);
    }

    /**
     * Variant taking alternating keys and values, as the tools pass ("query", value).
     */
    protected final String translate(final ToolExecutionContext context,
            final String resourceCode,
            final String defaultValue,
            final Object... keysAndValues) {
        return translationService.translateNoContext(context.language(), resourceCode, defaultValue, keysAndValues);
    }

    /**
     * The smart id is resolved relative to the project of the current call.
     */
    protected final AnyLoc resolveSmartItem(final ToolExecutionContext context, final String smartId) {
        return AnyLoc.resolveSmart(context.projectKey(), smartId);
    }

    /**
     * The completion description is always present; the optional variant below maps an empty
     * Optional to no payload.
     */
    protected final Optional<LifecycleActivities<Result>> createDescriptionLifecycle(
            final String activityStartedDescription,
            final Function<Result, String> buildActivityCompletedDescription) {
        return createLifecycle(activityStartedDescription,
                result -> Optional.of(new DescriptionPayload(buildActivityCompletedDescription.apply(result))));
    }

    protected final Optional<LifecycleActivities<Result>> createOptionalDescriptionLifecycle(
            final String activityStartedDescription,
            final Function<Result, Optional<String>> buildActivityCompletedDescription) {
        return createLifecycle(activityStartedDescription,
                result -> buildActivityCompletedDescription.apply(result)
                        .map(DescriptionPayload::new));
    }

    protected final Optional<LifecycleActivities<Result>> createLifecycle(
            final String activityStartedDescription,
            final Function<Result, Optional<ActivityPayload>> activityPayloadBuilder) {
        return Optional.of(new LifecycleActivities<>(activityStartedDescription, activityPayloadBuilder));
    }

    /**
     * The completion function ignores the result and returns empty, so only the started message is
     * shown.
     */
    protected final Optional<LifecycleActivities<Result>> createTransientLifecycle(
            final String activityStartedDescription) {
        return Optional.of(new LifecycleActivities<>(activityStartedDescription, ignored -> Optional.empty()));
    }
}
