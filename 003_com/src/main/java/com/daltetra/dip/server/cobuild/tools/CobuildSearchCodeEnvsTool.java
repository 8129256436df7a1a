/*
 * Answers a tool request by listing the Python code environments of the current project,
 * optionally narrowed to those compatible with a target, and keeping only those whose metadata
 * reports every required package. execute first insists on the design node, then normalizes the
 * requested package names. It fetches the environment list and the project's resolved inherited
 * default from the injected service, and filters first by compatibility and then by package
 * presence. META describes the tool, requires project read-configuration privilege and builds a
 * new handler per call. While the tool runs, a translated transient activity message is shown,
 * with no completion payload.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.common.CodeEnvMetadata;
import com.daltetra.dip.server.cobuild.tools.common.CodeEnvsToolService;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.code.CodeEnvsUserController;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildSearchCodeEnvsTool extends CobuildTool<CobuildSearchCodeEnvsTool.Request, CobuildSearchCodeEnvsTool.Result> {

    /**
     * Each constant is mapped to one service lookup in compatibleEnvNames; the switch there is an
     * expression, so a new constant will not compile until it gets its own arm.
     */
    public enum CompatibilityTarget {
        @JsonSchemaDoc("Return environments compatible with Agent Evaluation recipes.")
        AGENT_EVALUATION
    }

    /**
     * A single fixed language drives both the service listing call, by enum name, and the language
     * shown in the activity message.
     */
    private static final CodeEnvModel.EnvLang ENV_LANG = CodeEnvModel.EnvLang.PYTHON;

    /**
     * Field-injected, so it is null unless the container wires the instance; execute and its
     * helpers depend on it.
     */
    @Autowired private CodeEnvsToolService codeEnvsToolService;

    /**
     * codeEnvs holds the filtered metadata in the order the service listed the environments;
     * resolvedInheritDefault is passed through from the listing unchanged.
     */
    public record Result(
            List<CodeEnvMetadata> codeEnvs,
            String resolvedInheritDefault
    )
    {}

    public record Request(
            @JsonSchemaDoc("Package names that must be installed in returned Python code environments. If empty, all available code environments are returned.")
            @NotNull Set<String> requiredPackages,
            @JsonSchemaDoc("Optional compatibility target. Returned code environments must be compatible with this target in addition to containing every required package.")
            @Nullable CompatibilityTarget compatibilityTarget
    ) { }

    /**
     * buildHandler returns a fresh instance on every call.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            // TOOL_NAME is a compile-time constant, so reading it here works even though it is
            // declared below META.
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Search Python code environments available on the current project containing the provided set of required packages and, optionally, compatible with a target. Prefer narrow searches over broad ones when possible.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildSearchCodeEnvsTool();
        }
    };

    public static final String TOOL_NAME = "search_code_envs";

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.tools.searchCodeEnvs");

    @Override
    public Optional<CobuildTool.LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // The language info is used twice: inside the untranslated default text and as the
        // "language" parameter for the translated resource.
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.SEARCH_CODE_ENVS.STARTED", "**Searching** available %s code environments".formatted(ENV_LANG.getLanguageInfo()), "language", ENV_LANG.getLanguageInfo()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        ApplicationConfigurator.DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
        // Fails with IllegalArgumentException and the actual node type before any environment
        // lookup is made.
        Preconditions.checkArgument(nodeType == ApplicationConfigurator.DSSNodeType.DESIGN,
                "Cobuild is only supported on the design node, but  node type was: %s", nodeType);

        // Normalizing first means " pandas " matches "pandas"; an empty set makes the containsAll
        // check below true for every environment, so all candidates are returned.
        Set<String> requiredPackages = normalizeRequiredPackages(request.requiredPackages());
        CodeEnvsUserController.EnvNamesWithProjectDefault environments = codeEnvsToolService.listEnvsWithDefault(context.authCtx(), ENV_LANG.name(), context.projectKey());

        // The stream is lazy, so the compatibility filter added below runs together with the
        // metadata mapping when toList is reached.
        Stream<CodeEnvsUserController.EnvNameWithDesc> candidateEnvironments = environments.envs.stream();
        if (request.compatibilityTarget() != null) {
            // The compatible names are fetched once, before filtering, rather than once per
            // environment.
            Set<String> compatibleEnvNames = compatibleEnvNames(context, request.compatibilityTarget());
            candidateEnvironments = candidateEnvironments.filter(environment -> compatibleEnvNames.contains(environment.envName));
        }

        // Metadata is built with the required packages, and an environment is kept only if the
        // reported versions' keys cover them all; for example, required {numpy, pandas} with
        // reported keys {numpy} drops that environment.
        List<CodeEnvMetadata> envMetadata = candidateEnvironments
                .map(environment -> codeEnvsToolService.toCodeEnvMetadata(environment, requiredPackages))
                .filter(metadata -> metadata.requiredPackageVersions().keySet().containsAll(requiredPackages))
                .toList();
        return new Result(envMetadata, environments.resolvedInheritDefault);
    }

    private Set<String> compatibleEnvNames(ToolExecutionContext context, CompatibilityTarget compatibilityTarget) throws Exception {
        return switch (compatibilityTarget) {
            case AGENT_EVALUATION -> codeEnvsToolService.listAgentEvaluationCompatibleEnvNames(context.authCtx());
        };
    }

    /**
     * requestedPackages must be non-null, as annotated on Request; null and blank names are
     * dropped, the rest are trimmed and duplicates merge, so {" numpy", "numpy", ""} becomes the
     * unmodifiable set {numpy}.
     */
    private static Set<String> normalizeRequiredPackages(Set<String> requestedPackages) {
        return requestedPackages.stream()
                .filter(packageName -> packageName != null && !packageName.isBlank())
                .map(String::trim)
                .collect(Collectors.toUnmodifiableSet());
    }
}
