/*
 * Tool that checks a SQL Query recipe definition without creating it. It passes the query, inputs,
 * output and partition spec to the SQL query recipe service and returns that service's verdict and
 * messages. The request constraints require a non-blank query and output and at least one input.
 * META advertises the tool's name, description, request type, privileges, profile checks and SQL
 * category, and builds handlers. The tool shows a transient activity while running and emits no
 * analytics event.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.common.CobuildSqlQueryRecipeService;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildGetRecipeStatusTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.ExceptionUtils;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildValidateSqlQueryTool extends CobuildTool<CobuildValidateSqlQueryTool.Request, CobuildValidateSqlQueryTool.Result> {

    /**
     * recipeName and targetPartitionSpec may be null and are passed to the service unchanged.
     */
    public record Request(@JsonSchemaDoc("Optional recipe name used only for validation messages and fallback naming.") @Nullable String recipeName,
                          @JsonSchemaDoc("The SQL query to validate.") @NotBlank String sqlQuery,
                          @JsonSchemaDoc("Input datasets that the SQL query will read from.") @NotEmpty List<String> inputObjectIds,
                          @JsonSchemaDoc("Existing output dataset that the SQL query should write to.") @NotBlank String outputObjectId,
                          @JsonSchemaDoc("Optional partition spec used when validating partition-sensitive SQL recipes.") @Nullable String targetPartitionSpec) {
    }

    public record Result(boolean valid, List<CobuildGetRecipeStatusTool.MessageItem> messages) {
    }

    public static final String TOOL_NAME = "validate_sql_query";

    @Autowired
    private CobuildSqlQueryRecipeService sqlQueryRecipeService;

    /**
     * Lets the service be supplied directly instead of through field injection.
     */
    CobuildValidateSqlQueryTool(CobuildSqlQueryRecipeService sqlQueryRecipeService) {
        this.sqlQueryRecipeService = sqlQueryRecipeService;
    }

    public CobuildValidateSqlQueryTool() {
        // For Spring
    }

    /**
     * A null or blank recipe name selects the generic message. Otherwise the message links to the
     * recipe: recipe "orders" in project "P" renders "[orders](RECIPE:P.orders)", with recipe and
     * projectKey passed as translation parameters.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext ctx, Request request) throws Exception {
        return createTransientLifecycle(StringUtils.isBlank(request.recipeName())
            ? translate(ctx, "COBUILD.ACTIVITY.VALIDATE_SQL_QUERY.EMPTY.STARTED", "**Validating** SQL query")
            : translate(
            ctx, "COBUILD.ACTIVITY.VALIDATE_SQL_QUERY.STARTED",
            "**Validating** SQL query [%s](RECIPE:%s.%s)".formatted(request.recipeName(), ctx.projectKey(), request.recipeName()),
            "recipe", request.recipeName(), "projectKey", ctx.projectKey()));
    }

    /**
     * No event is sent, whatever the result.
     */
    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext ctx, Request request, Result response) {
        return CobuildWt1Event.NO_EVENT;
    }

    /**
     * The service's valid flag and messages are returned as they are; an exception only means
     * validation could not run.
     */
    @Override
    public Result execute(ToolExecutionContext ctx, Request request) throws Exception {
        try {
            CobuildSqlQueryRecipeService.ValidationOutcome outcome = sqlQueryRecipeService.validateSqlQueryRecipe(
                ctx.authCtx(),
                ctx.projectKey(),
                request.recipeName(),
                request.inputObjectIds(),
                request.outputObjectId(),
                request.sqlQuery(),
                request.targetPartitionSpec());
            return new Result(outcome.valid(), outcome.messages());
        } catch (CobuildToolValidationException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure is wrapped, with the messages of its whole cause chain.
            throw new CobuildToolValidationException("Failed to validate SQL query: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Requires WRITE_CONF on the project and two profile checks: permission to write project
     * content and permission to use SQL.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Validate a SQL query against SQL-capable inputs and an output dataset before creating the SQL Query recipe.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(
                profile -> profile.mayWriteProjectContent,
                profile -> profile.maySQL);
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.SQL);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            // Each call returns a new handler instance built with the no-argument constructor.
            return new CobuildValidateSqlQueryTool();
        }
    };
}
