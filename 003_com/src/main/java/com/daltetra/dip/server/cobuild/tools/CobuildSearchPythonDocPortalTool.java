/*
 * Searches a Python documentation index for the assistant and returns at most the requested number
 * of hits the caller may see. execute rejects callers without safe-code permission and builds the
 * list of allowed project keys: the current project first, then the projects it can use. It asks
 * the backend for up to 50 candidates scoped to those keys, re-checks each hit by package scope,
 * truncates to the limit and copies each entry into a SearchHit. META hides the tool from callers
 * without safe-code permission, requires the project-content read capability on the user profile
 * and places the tool in the CODE category.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.docportal.PythonDocPortalService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.common.CobuildPythonDocPortalSearchBackend;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildSearchPythonDocPortalTool extends CobuildTool<CobuildSearchPythonDocPortalTool.Request, CobuildSearchPythonDocPortalTool.Result> {

    public static final String TOOL_NAME = "search_python_doc_portal";

    public static final CobuildTool.CobuildToolMeta<Request, Result> META = new CobuildTool.CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Search the DSS Python doc portal for Daltetra APIs, global shared code, or Python libraries imported by the current project. "
                    + "Use this before writing non-trivial Python recipe code when you need exact DSS Python API or project helper details.";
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
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.CODE);
        }

        // execute repeats this same check, so a direct execute call is still rejected for a caller
        // that is not allowed.
        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) {
            return authCtx.isSafeCodeAllowed();
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildSearchPythonDocPortalTool();
        }
    };

    /**
     * Used when the request omits limit.
     */
    private static final int DEFAULT_LIMIT = 5;
    /**
     * Fetches far more than the maximum limit of 10 because the scope check can reject hits; with
     * limit 5, up to 45 of the 50 candidates can be dropped and the result can still be full.
     */
    private static final int INTERNAL_SEARCH_LIMIT = 50;
    /**
     * GLOBAL-scope hits are accepted only when their project key is one of these three values.
     */
    private static final Set<String> ALLOWED_GLOBAL_DOC_PROJECT_KEYS = Set.of("GLOBAL", "daltetra", "dataikuapi");

    /**
     * The limit bounds of 1 to 10 come only from the validation annotations; execute does not
     * check them again.
     */
    public record Request(
            @NotBlank
            @JsonSchemaDoc("Natural-language or symbol-oriented query to search in the DSS Python doc portal.")
            String query,
            @Min(1) @Max(10)
            @JsonSchemaDoc("Maximum number of results to return. Default: 5. Max: 10.")
            @Nullable Integer limit
    ) {
    }

    /**
     * Field-for-field copy of a backend entry; every field except score may be null.
     */
    public record SearchHit(
            @Nullable String nodeType,
            @Nullable String name,
            @Nullable String projectKey,
            @Nullable String packageScope,
            @Nullable String packageName,
            @Nullable String moduleName,
            @Nullable String className,
            @Nullable String functionName,
            @Nullable String importPath,
            @Nullable String arguments,
            @Nullable String docstring,
            double score
    ) {
    }

    public record Result(List<SearchHit> results) {
    }

    @Autowired
    private CobuildPythonDocPortalSearchBackend pythonDocPortalSearchBackend;

    @Autowired
    private PythonDocPortalService pythonDocPortalService;

    /**
     * Lets both dependencies be passed in directly; the no-argument constructor used by
     * buildHandler leaves them to field injection.
     */
    CobuildSearchPythonDocPortalTool(CobuildPythonDocPortalSearchBackend pythonDocPortalSearchBackend,
            PythonDocPortalService pythonDocPortalService) {
        this.pythonDocPortalSearchBackend = pythonDocPortalSearchBackend;
        this.pythonDocPortalService = pythonDocPortalService;
    }

    public CobuildSearchPythonDocPortalTool() {
    }

    @Override
    public Optional<CobuildTool.LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createTransientLifecycle(
                translate(context,
                        "COBUILD.ACTIVITY.SEARCH_PYTHON_DOC_PORTAL.STARTED",
                        "**Searching** Python doc portal for: %s".formatted(request.query()),
                        "query", request.query()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Rejected with a validation exception before any project listing or search is performed.
        if (!context.authCtx().isSafeCodeAllowed()) {
            throw new CobuildToolValidationException("You are not authorized to read code-oriented Python documentation");
        }

        // A null limit becomes 5.
        int requestedLimit = request.limit() != null ? request.limit() : DEFAULT_LIMIT;
        List<String> allowedProjectKeys = getAllowedProjectKeys(context);
        // Even though the backend is given the allowed keys, every returned hit is checked again
        // by isAllowedHit.
        List<CobuildPythonDocPortalSearchBackend.SearchEntry> hits = pythonDocPortalSearchBackend.search(
                request.query(),
                context.authCtx(),
                INTERNAL_SEARCH_LIMIT,
                allowedProjectKeys);

        // Filtering comes before limit, so the limit counts only allowed hits, and the backend's
        // order is kept.
        List<SearchHit> results = hits.stream()
                .filter(hit -> isAllowedHit(hit, allowedProjectKeys))
                .limit(requestedLimit)
                .map(this::toSearchHit)
                .toList();

        return new Result(results);
    }

    /**
     * A LinkedHashSet removes duplicates while keeping insertion order, so the current project
     * comes first and appears once even if the usable-project listing also contains it.
     */
    private List<String> getAllowedProjectKeys(ToolExecutionContext context) throws Exception {
        LinkedHashSet<String> allowedProjectKeys = new LinkedHashSet<>();
        allowedProjectKeys.add(context.projectKey());
        pythonDocPortalService.listProjectsUsableByProject(context.authCtx(), context.projectKey()).stream()
                .map(project -> project.projectKey)
                .forEach(allowedProjectKeys::add);
        return new ArrayList<>(allowedProjectKeys);
    }

    /**
     * A PROJECT-scope hit must belong to an allowed project and a GLOBAL-scope hit to one of the
     * fixed global keys; any other scope, including null, is rejected. Calling equals on the
     * constant keeps a null scope from throwing.
     */
    private boolean isAllowedHit(CobuildPythonDocPortalSearchBackend.SearchEntry hit, List<String> allowedProjectKeys) {
        String packageScope = hit.packageScope();
        String projectKey = hit.projectKey();

        if (PythonDocPortalService.PackageScope.PROJECT.name().equals(packageScope)) {
            return allowedProjectKeys.contains(projectKey);
        }
        if (PythonDocPortalService.PackageScope.GLOBAL.name().equals(packageScope)) {
            return ALLOWED_GLOBAL_DOC_PROJECT_KEYS.contains(projectKey);
        }
        return false;
    }

    private SearchHit toSearchHit(CobuildPythonDocPortalSearchBackend.SearchEntry hit) {
        return new SearchHit(
                hit.nodeType(),
                hit.name(),
                hit.projectKey(),
                hit.packageScope(),
                hit.packageName(),
                hit.moduleName(),
                hit.className(),
                hit.functionName(),
                hit.importPath(),
                hit.arguments(),
                hit.docstring(),
                hit.score());
    }

}
