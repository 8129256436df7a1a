/*
 * Returns the Python documentation of one package to the tool caller, for either a project scope
 * or a global scope. execute runs its checks in a fixed order: the caller's safe-code permission,
 * then scope normalization, then whether the project key is allowed for that scope, then the
 * service lookup, and last a size check on the JSON form of the result. Every refusal is raised as
 * CobuildToolValidationException, so no partial result is returned. META describes the tool to the
 * registry and creates a new handler instance each time buildHandler is called. The documentation
 * service is either injected into the field or passed to the package-private constructor.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.docportal.PythonDocPortalService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.JSON;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetPythonDocPackageTool
        extends CobuildTool<CobuildGetPythonDocPackageTool.Request, CobuildGetPythonDocPackageTool.Result> {

    public static final String TOOL_NAME = "get_python_doc_package";

    /**
     * Counted in characters of the JSON text of Result, not in bytes. A result of exactly 25,000
     * characters passes and one of 25,001 is refused.
     */
    private static final int MAX_SERIALIZED_RESULT_CHARS = 25_000;
    /**
     * The placeholders are filled in order by assertSerializedResultFitsContextWindow: the package
     * name (or "<root>"), the measured length, then this limit.
     */
    private static final String OVERSIZED_RESULT_MESSAGE = "Python documentation result for package '%s' is too large to fit safely in model context (%d characters; limit: %d). Use `search_python_doc_portal` first to refine the query to a narrower package or symbol before calling `get_python_doc_package` again.";

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Return the structured DSS Python doc portal documentation for one package. Use this after searching the doc portal when you need precise classes, functions, docstrings, or imports for a package.";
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
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The user's licensed profile must allow reading project content.
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.CODE);
        }

        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) {
            // execute checks the same condition again and throws, so the tool still refuses when
            // this availability check was skipped.
            return authCtx.isSafeCodeAllowed();
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetPythonDocPackageTool();
        }
    };

    /**
     * Only these keys are accepted for the global scope. The match is exact and case-sensitive, so
     * "Daltetra" is refused.
     */
    private static final Set<String> ALLOWED_GLOBAL_DOC_PROJECT_KEYS = Set.of("GLOBAL", "daltetra", "dataikuapi");

    /**
     * Set by injection when the no-argument constructor is used, as buildHandler does. The
     * package-private constructor sets it directly.
     */
    @Autowired
    private PythonDocPortalService pythonDocPortalService;

    public record Request(
            @JsonSchemaDoc("Project key owning the requested documentation. Use the current project or one of its imported library projects for `project` scope, and `GLOBAL`, `daltetra`, or `dataikuapi` for `global` scope.")
            @NotBlank String projectKey,
            @JsonSchemaDoc("Documentation scope. Must be `project` or `global`.")
            @NotBlank String scope,
            @JsonSchemaDoc("Optional package name to read. Leave empty only when you explicitly need the root package documentation.")
            @Nullable String packageName
    ) {
        @NotBlank
        public String projectKey() {
            return projectKey;
        }

        @NotBlank
        public String scope() {
            return scope;
        }
    }

    public record Result(PythonDocPortalService.Package packageDoc) {
    }

    /**
     * Lets a service be supplied without field injection.
     */
    CobuildGetPythonDocPackageTool(PythonDocPortalService pythonDocPortalService) {
        this.pythonDocPortalService = pythonDocPortalService;
    }

    public CobuildGetPythonDocPackageTool() {
    }

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // "<root>" is only a display label for a null or blank package name. The request itself is
        // passed on unchanged.
        String target = StringUtils.defaultIfBlank(request.packageName(), "<root>");
        return createTransientLifecycle(
                translate(
                        context,
                        "COBUILD.ACTIVITY.GET_PYTHON_DOC_PACKAGE.STARTED",
                        "**Reading** Python doc package %s: %s".formatted(request.projectKey(), target),
                        "project", request.projectKey(),
                        "package", target
                )
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        if (!context.authCtx().isSafeCodeAllowed()) {
            throw new CobuildToolValidationException("You are not authorized to read code-oriented Python documentation");
        }

        // Normalized before the target check, so "Global" or "PROJECT" are accepted. Any other
        // scope throws here, before any service call.
        String normalizedScope = normalizeScope(request.scope());
        // The key is compared against the normalized scope. For example, "dataikuapi" passes only
        // under global scope, and the current project key passes only under project scope.
        if (!isAllowedTarget(context, request.projectKey(), normalizedScope)) {
            throw new CobuildToolValidationException("Python documentation target is outside the current project scope. Use the current project, one of its imported library projects, or global docs (`GLOBAL`, `daltetra`, `dataikuapi`).");
        }

        // The scope is passed in its lowercase normalized form. A null or blank package name is
        // forwarded as is and requests the root package.
        PythonDocPortalService.Package packageDoc = pythonDocPortalService
                .getProjectPythonDoc(request.projectKey(), request.packageName(), normalizedScope);
        // A null return is treated as "not found". The message uses "<root>" when no package name
        // was given.
        if (packageDoc == null) {
            String packageName = StringUtils.defaultIfBlank(request.packageName(), "<root>");
            throw new CobuildToolValidationException(
                    "Python documentation package not found for projectKey '%s', scope '%s', packageName '%s'."
                            .formatted(request.projectKey(), normalizedScope, packageName)
            );
        }

        Result result = new Result(packageDoc);
        // Measured after the Result is built, so the count includes the record's wrapping as well
        // as the package content.
        assertSerializedResultFitsContextWindow(request, result);
        return result;
    }

    private boolean isAllowedTarget(ToolExecutionContext context, String projectKey, String scope) throws Exception {
        // Global scope accepts only the three fixed keys and never lists projects. A scope of
        // "Global" with key "MYPROJ" is refused even when MYPROJ is the current project.
        if ("global".equals(scope)) {
            return ALLOWED_GLOBAL_DOC_PROJECT_KEYS.contains(projectKey);
        }
        // Project scope accepts the current project or a project the service reports as usable by
        // it. "GLOBAL" passes here only if it appears in that list.
        return getAllowedProjectKeys(context).contains(projectKey);
    }

    private List<String> getAllowedProjectKeys(ToolExecutionContext context) throws Exception {
        // The set drops duplicates when the current project also appears in the service's list,
        // and keeps the current project first. The caller only uses contains on the returned list.
        LinkedHashSet<String> allowedProjectKeys = new LinkedHashSet<>();
        allowedProjectKeys.add(context.projectKey());
        pythonDocPortalService.listProjectsUsableByProject(context.authCtx(), context.projectKey()).stream()
                .map(project -> project.projectKey)
                .forEach(allowedProjectKeys::add);
        return new ArrayList<>(allowedProjectKeys);
    }

    private String normalizeScope(String scope) {
        // Case-insensitive, and always returns the lowercase form that the service and
        // isAllowedTarget compare against.
        if ("project".equalsIgnoreCase(scope)) {
            return "project";
        }
        if ("global".equalsIgnoreCase(scope)) {
            return "global";
        }
        // A null scope matches neither branch and ends here.
        throw new CobuildToolValidationException("Invalid scope '%s'. Expected `project` or `global`.".formatted(scope));
    }

    private void assertSerializedResultFitsContextWindow(Request request, Result result) {
        String serializedResult = JSON.json(result);
        // A null serialization counts as length 0 and passes the check.
        int serializedLength = serializedResult == null ? 0 : serializedResult.length();
        if (serializedLength <= MAX_SERIALIZED_RESULT_CHARS) {
            return;
        }

        String target = StringUtils.defaultIfBlank(request.packageName(), "<root>");
        throw new CobuildToolValidationException(
                OVERSIZED_RESULT_MESSAGE.formatted(target, serializedLength, MAX_SERIALIZED_RESULT_CHARS)
        );
    }
}
