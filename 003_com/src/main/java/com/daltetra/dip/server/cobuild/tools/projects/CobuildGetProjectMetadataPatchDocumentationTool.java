/*
 * Serves a no-input tool that returns the JSON schema of the writable project metadata model,
 * together with the names of the project statuses configured on the instance. META registers the
 * tool and its description, which tells the caller to use it before patch_project_metadata. It
 * also lists the project privilege and profile capability the tool requires, and builds a new
 * handler for each call. execute opens a read transaction, checks READ_CONF on the project, and
 * reads the status list from general settings through cleanProjectStatusList. The schema is
 * generated after the transaction has closed.
 */
package com.daltetra.dip.server.cobuild.tools.projects;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.ProjectMetadataWritable;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaGenerator;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetProjectMetadataPatchDocumentationTool extends CobuildTool<NoInput, CobuildGetProjectMetadataPatchDocumentationTool.Result> {

    /**
     * writableObjectSchema is always filled, but availableStatuses is null when reading the
     * general settings failed with an IOException.
     */
    public record Result(JsonObject writableObjectSchema, List<String> availableStatuses) {}
    public static final String TOOL_NAME = "get_project_metadata_patch_documentation";

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // Both %s placeholders are replaced by the same tool name, patch_project_metadata.
            return """
                    Returns the writable project metadata fields and patch paths for %s,
                    along with the project statuses available on this instance.
                    Make sure to have called this tool once in the conversation before calling %s.
                """
                    .formatted("patch_project_metadata", "patch_project_metadata");
        }

        @Override
        public Class<NoInput> requestClass() {
            return NoInput.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // The tool requires WRITE_CONF on the project, a stronger privilege than the READ_CONF
            // that execute checks.
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildTool<NoInput, Result> buildHandler() {
            // Each call gets a new handler instance, so the handler keeps no state between calls.
            return new CobuildGetProjectMetadataPatchDocumentationTool();
        }
    };

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        // Returns the NO_EVENT marker instead of building event parameters, so this tool sends no
        // event of its own.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws DKUSecurityException {
        // Starts as null and stays null if the settings read throws IOException, which the Result
        // then passes on.
        List<String> availableStatuses = null;
        // The transaction is held only for its scope and closes when the try block ends, after the
        // privilege check and the settings read.
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(
                    context.authCtx(),
                    context.projectKey(),
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
            availableStatuses = cleanProjectStatusList(generalSettingsDAO.getUnsafe().projectStatusList);
        } catch (IOException e) {
            logger.error("Failed to retrieve available project statuses", e);
        }

        // The schema depends only on the ProjectMetadataWritable class, so it is built outside the
        // transaction.
        return new Result(JsonSchemaGenerator.generateSchema(ProjectMetadataWritable.class, false), availableStatuses);
    }

    /**
     * Example: a list holding status A, a null entry, a status with a null name, and status B
     * returns ["A", "B"]. A null list returns an empty list, and Stream.toList gives an
     * unmodifiable result.
     */
    public static List<String> cleanProjectStatusList(List<GeneralSettingsDAO.ProjectStatus> projectStatusList) {
        // Here we handle both non existent statuses (null), and buggy instances with null entries in the status list
        return Optional.ofNullable(projectStatusList).orElse(List.of()).stream()
                .filter(Objects::nonNull)
                .map(s -> s.name)
                .filter(Objects::nonNull)
                .toList();
    }

    private static final Logger logger = Logger.getLogger(CobuildGetProjectMetadataPatchDocumentationTool.class);
}
