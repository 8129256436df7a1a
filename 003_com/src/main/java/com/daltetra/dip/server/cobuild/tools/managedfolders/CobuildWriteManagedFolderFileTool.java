/*
 * Carries out one agent request that writes a file, creates a directory or deletes an entry inside
 * a managed folder of the current project. `execute` first normalises and checks the path, then
 * checks the WRITE_CONF privilege and loads the folder inside a short read transaction. It then
 * opens a `ManagedFolderHandler`, looks up what already sits at the path, and passes that lookup
 * to the helper for the requested mode. Each helper rejects a path whose current state conflicts
 * with the mode. `getLifecycleActivities` builds the start and finish messages for the same three
 * modes.
 */
package com.daltetra.dip.server.cobuild.tools.managedfolders;

import com.daltetra.dip.fs.DirectoryAware;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.constraints.AssertFalse;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildWriteManagedFolderFileTool extends CobuildTool<CobuildWriteManagedFolderFileTool.Request, CobuildWriteManagedFolderFileTool.Result> {

    public static final String TOOL_NAME = "write_managed_folder_file";

    @Autowired private TransactionService transactionService;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private CobuildManagedFolderToolUtils managedFolderToolUtils;

    public enum Mode {
        WRITE_FILE,
        MKDIR,
        DELETE
    }

    /**
     * Input accepted by the tool. A folder id containing any dot, as in a project-qualified
     * reference, fails the pattern, so only folders of the current project can be targeted.
     */
    public record Request(
            @JsonSchemaDoc("Id of the managed folder to modify")
            @NotBlank
            @jakarta.validation.constraints.Pattern(regexp = "^[^.]*$", message = "Cannot write in a foreign managed folder") String managedFolderId,
            @JsonSchemaDoc("Full path of the file or directory within the managed folder")
            @NotBlank String fileFullPath,
            @JsonSchemaDoc("Operation to perform: write a file, create a directory, or delete an item")
            @NotNull Mode mode,
            @JsonSchemaDoc("File content, required for WRITE_FILE")
            @Nullable String content,
            @JsonSchemaDoc("Whether content is base64-encoded binary")
            boolean isBinary
    ) {
        @JsonIgnore
        @AssertFalse(message = "Content is required when mode is WRITE_FILE.")
        public boolean contentIsMissing() {
            return mode == Mode.WRITE_FILE && content == null;
        }
    }

    public record Result(boolean success) {
    }

    /**
     * Static metadata through which the tool is exposed. It requires WRITE_CONF on the project and
     * a profile allowed to write project content, and each call builds a fresh handler instance.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override public String toolName() { return TOOL_NAME; }
        @Override public String description() {
            return "Write or delete a file, or create a directory, in a managed folder."
                + "When creating a nested file or directory, it is not required to create the parents one by one, they will automatically be created.";
        }
        @Override public Class<Request> requestClass() { return Request.class; }
        @Override public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        @Override public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWriteProjectContent);
        }
        // Permission is scoped to the targeted managed folder when a request is known; with no
        // request, a null id is passed on.
        @Override public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.editManagedFolderContentPermissionDefinition(request == null ? null : request.managedFolderId());
        }
        @Override public CobuildTool<Request, Result> buildHandler() {
            return new CobuildWriteManagedFolderFileTool();
        }
    };

    /**
     * Each mode gets a translation key with an English fallback, plus the same two placeholders:
     * the folder link and the path. The switch has an arm for every `Mode` value, so adding a mode
     * makes this expression fail to compile until a message pair is added.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext ctx, Request request) {
        var markdownLink = managedFolderToolUtils.getManagedFolderMarkdownLinkForLifeCycle(ctx, request.managedFolderId());
        return switch (request.mode()) {
            case WRITE_FILE ->
                    createDescriptionLifecycle(
                        translate(ctx, "COBUILD.ACTIVITY.WRITE_MANAGED_FOLDER_FILE.WRITE_FILE.STARTED",
                                  "**Updating** %s in managed folder %s".formatted(request.fileFullPath(), markdownLink),
                                  "folderMarkdownLink", markdownLink, "path", request.fileFullPath()),
                        result -> translate(ctx, "COBUILD.ACTIVITY.WRITE_MANAGED_FOLDER_FILE.WRITE_FILE.COMPLETED",
                                            "**Updated** %s in managed folder %s".formatted(request.fileFullPath(), markdownLink),
                                            "folderMarkdownLink", markdownLink, "path", request.fileFullPath()));
            case MKDIR ->
                    createDescriptionLifecycle(
                        translate(ctx, "COBUILD.ACTIVITY.WRITE_MANAGED_FOLDER_FILE.MKDIR.STARTED",
                                  "**Creating** directory %s in managed folder %s".formatted(request.fileFullPath(), markdownLink),
                                  "folderMarkdownLink", markdownLink, "path", request.fileFullPath()),
                        result -> translate(ctx, "COBUILD.ACTIVITY.WRITE_MANAGED_FOLDER_FILE.MKDIR.COMPLETED",
                                            "**Created** directory %s in managed folder %s".formatted(request.fileFullPath(), markdownLink),
                                            "folderMarkdownLink", markdownLink, "path", request.fileFullPath()));
            case DELETE ->
                    createDescriptionLifecycle(
                        translate(ctx, "COBUILD.ACTIVITY.WRITE_MANAGED_FOLDER_FILE.DELETE.STARTED",
                                  "**Deleting** %s from managed folder %s".formatted(request.fileFullPath(), markdownLink),
                                  "folderMarkdownLink", markdownLink, "path", request.fileFullPath()),
                        result -> translate(ctx, "COBUILD.ACTIVITY.WRITE_MANAGED_FOLDER_FILE.DELETE.COMPLETED",
                                            "**Deleted** %s from managed folder %s".formatted(request.fileFullPath(), markdownLink),
                                            "folderMarkdownLink", markdownLink, "path", request.fileFullPath()));
        };
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext ctx, Request request, Result result) {
        // No analytics event is emitted for this tool.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext ctx, Request request) throws Exception {
        // The path is checked before any transaction or handler is opened, so a malformed path
        // fails without touching the folder.
        var path = validatePath(request.fileFullPath());
        ManagedFolder folder;
        // The read transaction covers only the privilege check and the folder lookup. It is closed
        // before any file I/O starts.
        try (var ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(ctx.authCtx(), ctx.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            folder = managedFolderDAO.getOrNullUnsafe(ctx.projectKey(), request.managedFolderId());
        }
        // A null lookup result means the id does not resolve in this project. It is reported as a
        // validation error rather than left to fail later on the handler.
        if (folder == null) throw new CobuildToolValidationException("Managed folder not found: " + request.managedFolderId());

        // The handler is closed by try-with-resources, so a failing write or delete still releases
        // it. The entry at the path is fetched once and shared by all modes; null means nothing
        // exists there.
        try (var handler = new ManagedFolderHandler(ctx.authCtx(), folder)) {
            var existing = handler.getFile(path);
            switch (request.mode()) {
                case WRITE_FILE -> writeFile(handler, path, request.content(), request.isBinary, existing);
                case MKDIR -> makeDirectory(handler, path, existing);
                case DELETE -> delete(handler, path, existing);
            }
            return new Result(true);
        }
    }

    /**
     * An existing regular file is overwritten without complaint, but a directory at the same path
     * is refused. `content` is non-null here because of the request-level `contentIsMissing`
     * check.
     */
    private void writeFile(ManagedFolderHandler handler, String path, String content, boolean isBinary, FSPathOrDirectory existing) throws Exception {
        if (existing != null && existing.isDirectory) throw occupied(path);
        byte[] bytes;
        try {
            // Only the Base64 branch can throw `IllegalArgumentException`, so the catch only ever
            // reports bad Base64. UTF-8 encoding of a Java string does not fail.
            bytes = isBinary ? Base64.getDecoder().decode(content) : content.getBytes(StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new CobuildToolValidationException("Content is not valid Base64.", e);
        }
        try (var output = handler.getOutputStream(path)) {
            output.write(bytes);
        }
    }

    /**
     * Any existing entry blocks creation, including an existing directory, so MKDIR is not
     * idempotent.
     */
    private void makeDirectory(ManagedFolderHandler handler, String path, FSPathOrDirectory existing) throws Exception {
        if (existing != null) throw occupied(path);
        // Directory creation is available only when the folder's provider implements
        // `DirectoryAware`. For any other provider the request ends in a validation error.
        if (handler.getProvider() instanceof DirectoryAware directoryAware) {
            directoryAware.ensureDirectory(path);
            return;
        }
        throw new CobuildToolValidationException("The managed folder provider does not support creating directories.");
    }

    /**
     * Deleting a missing path is an error rather than a silent no-op. The entry type found earlier
     * selects directory or file deletion.
     */
    private void delete(ManagedFolderHandler handler, String path, FSPathOrDirectory existing) throws Exception {
        if (existing == null) throw new CobuildToolValidationException("No file or directory exists at path '" + path + "'.");
        if (existing.isDirectory) handler.deleteDirectory(path);
        else handler.deleteFile(path);
    }

    private static CobuildToolValidationException occupied(String path) {
        return new CobuildToolValidationException("Path '" + path + "' is already occupied.");
    }

    /**
     * A missing leading slash is added, so "docs/a.txt" becomes "/docs/a.txt". "/docs/../x"
     * matches the segment pattern and is rejected, and "/a//b" is rejected for its empty segment.
     * The error message shows the normalised form.
     */
    private static String validatePath(String path) {
        path = path.startsWith("/") ? path : "/" + path;
        // Reject NUL characters, empty segments and "." or ".." segments
        if (path.indexOf('\0') >= 0 || path.contains("//") || path.matches(".*/(?:\\.|\\.\\.)(?:/.*)?")) {
            throw new CobuildToolValidationException("Invalid managed folder path: '" + path + "'. Expected a full path within the managed folder.");
        }
        return path;
    }

}
