/*
 * Serves a tool that returns a project's global and local variables in one of two forms, chosen by
 * Request.fullJson. One form is a pair of plain maps; the other is each raw JSON document
 * annotated with line hashes and paired with its MD5, for later editing with
 * manage_project_variables. execute checks READ_CONF inside a read transaction, and for the map
 * form it parses the variables. When parsing fails with JsonSyntaxException, it checks WRITE_CONF
 * only to pick an error message that points the caller to fullJson=true. No analytics event is
 * emitted.
 */
package com.daltetra.dip.server.cobuild.tools.projects;

import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.codepatch.SimpleTextPatcher;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetProjectVariablesTool extends CobuildTool<CobuildGetProjectVariablesTool.Request, CobuildGetProjectVariablesTool.Result> {

    public static final String TOOL_NAME = "get_project_variables";

    public record Request(
        @JsonSchemaDoc("""
                false: returns two maps containing the global and local project variables. \
                true: returns the complete global and local variables JSON documents, each with line hashes and an MD5, for use with manage_project_variables.""")
        boolean fullJson
    ) {}

    /**
     * contentWithHashLines is the annotated text, while contentMd5 is computed over the raw
     * content before annotation.
     */
    public record FullJson(
        String contentWithHashLines,
        String contentMd5
    ) {}

    /**
     * Sealed with no permits clause, so only types in this file can implement it:
     * VariablesMapResult and FullJsonResult.
     */
    public sealed interface Result {}

    /**
     * Holds variable values converted by toMap, with keys in the order they appear in the JSON
     * objects.
     */
    @ContainsCustomerData
    public record VariablesMapResult(
            Map<String, Object> globalVariables,
            Map<String, Object> localVariables
    ) implements Result {}

    /**
     * Each side is built by toFullJson: globalVariables from the standard document and
     * localVariables from the local one.
     */
    @ContainsCustomerData
    public record FullJsonResult(
        FullJson globalVariables,
        FullJson localVariables
    ) implements Result {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Return the current project's global and local variables.";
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
        public CobuildTool<Request, Result> buildHandler() {
            // A new handler is built for each call, so no state is kept between calls.
            return new CobuildGetProjectVariablesTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private IPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createTransientLifecycle(translate(
                context,
                "COBUILD.ACTIVITY.GET_PROJECT_VARIABLES.STARTED",
                "**Reading** project variables"));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The transaction object t is passed to both variable reads, so the reads happen under
        // this same read transaction.
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(
                    context.authCtx(),
                    context.projectKey(),
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // The full-JSON path returns annotated text rather than parsed maps. It is the path
            // that the error messages below direct the caller to when the variables JSON is
            // invalid.
            if (request.fullJson()) {
                VariablesService.ProjectVariablesWithComments fullJson =
                        VariablesService.readLocalUnresolvedProjectVariablesWithComments(context.projectKey(), t);
                // The standard document becomes globalVariables and the local document becomes
                // localVariables.
                return new FullJsonResult(toFullJson(fullJson.standard), toFullJson(fullJson.local));
            }

            // Only this map path catches JsonSyntaxException. Errors from the full-JSON path
            // propagate unchanged.
            try {
                VariablesService.ProjectVariables variables =
                        VariablesService.readLocalUnresolvedProjectVariables(context.projectKey(), t);
                return new VariablesMapResult(toMap(variables.standard), toMap(variables.local));
            } catch (JsonSyntaxException e) {
                // hasProjectPrivilege returns a boolean instead of throwing, and here it only
                // selects which message to throw. Both branches throw IllegalStateException with
                // the parse error as its cause.
                boolean canRepairVariables = permissionsService.hasProjectPrivilege(
                        context.authCtx(),
                        context.projectKey(),
                        Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                if (canRepairVariables) {
                    throw new IllegalStateException(
                            "Project variables JSON is invalid. Call "
                                    + TOOL_NAME
                                    + " with fullJson=true to inspect and repair it.",
                            e);
                }
                // Without WRITE_CONF, the message still points to fullJson=true for inspection,
                // but it tells the caller to ask a user who can edit the project configuration to
                // repair the variables.
                throw new IllegalStateException(
                        "Project variables JSON is invalid. Call "
                                + TOOL_NAME
                                + " with fullJson=true to inspect it."
                                + " You do not have permission to repair project variables;"
                                + " ask a user with permission to edit the project configuration.",
                        e);
            }
        }
    }

    /**
     * LinkedHashMap keeps the JsonObject's key order. For example, {"b":..., "a":...} yields a map
     * iterating b then a, with each value converted through JSON.toJavaLongPreserving.
     */
    private static Map<String, Object> toMap(JsonObject variables) {
        Map<String, Object> result = new LinkedHashMap<>();
        variables.entrySet().forEach(entry -> result.put(entry.getKey(), JSON.toJavaLongPreserving(entry.getValue())));
        return result;
    }

    /**
     * The MD5 is taken over the raw content, not the annotated text, so it identifies the stored
     * document itself.
     */
    private static FullJson toFullJson(String content) {
        return new FullJson(
                SimpleTextPatcher.annotateOriginalContent(content),
                SimpleTextPatcher.md5sum(content));
    }
}
