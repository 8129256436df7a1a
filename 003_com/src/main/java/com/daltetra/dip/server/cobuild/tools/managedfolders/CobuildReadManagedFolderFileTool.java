/*
 * Returns the leading bytes of one file in a managed folder, as text when they decode as text and
 * as Base64 otherwise. execute resolves the smart id against the current project, then checks
 * read-configuration privilege and read access to the folder inside a read transaction before
 * loading it. A ManagedFolderHandler opened on that folder finds the file, rejects missing paths
 * and directories, and reads up to chunkSize bytes into a preview buffer. The handler and the
 * input stream are both closed by try-with-resources before the result is returned.
 */
package com.daltetra.dip.server.cobuild.tools.managedfolders;

import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUtils;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.io.InputStream;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildReadManagedFolderFileTool extends CobuildTool<CobuildReadManagedFolderFileTool.Request, CobuildReadManagedFolderFileTool.Result> {
    public static final String TOOL_NAME = "read_managed_folder_file";
    /**
     * Bounds for Request.chunkSize, enforced by the Min and Max constraints. The upper bound of
     * 65536 bytes Base64-encodes to at most 87384 characters (21846 groups of 4).
     */
    private static final int MIN_CHUNK_SIZE = 1;
    private static final int MAX_CHUNK_SIZE = 65536;

    @Autowired private TransactionService transactionService;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private CobuildManagedFolderToolUtils managedFolderToolUtils;

    // ----- Meta -----

    public record Request(
            @JsonSchemaDoc("Smart id of the managed folder containing the file")
            @NotBlank
            String managedFolderSmartId,
            @JsonSchemaDoc("Full path of the file within the managed folder")
            @NotBlank
            String fileFullPath,
            @JsonSchemaDoc("Number of bytes to read from the beginning of the file")
            @Min(MIN_CHUNK_SIZE)
            @Max(MAX_CHUNK_SIZE)
            int chunkSize
    ) {}

    /**
     * isBase64Encoded tells the caller how to read chunk: false means decoded text, true means
     * Base64 of the raw bytes.
     */
    @ContainsCustomerData
    public record Result(boolean isBase64Encoded, String chunk) {}

    /**
     * Static descriptor requiring READ_CONF on the project and a profile allowed to read project
     * content. buildHandler returns a new tool instance on each call.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Read the first chunk of a file in a managed folder. Text files are returned as text; binary files are returned as Base64.";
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
            return new CobuildReadManagedFolderFileTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(
            ToolExecutionContext context, Request request) {
        String folderMarkdownLink = managedFolderToolUtils.getManagedFolderMarkdownLinkForLifeCycle(context, request.managedFolderSmartId());
        // A transient lifecycle with only a start message, naming both the file path and the
        // folder link.
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.READ_MANAGED_FOLDER_FILE.STARTED",
                        "**Reading** file %s from managed folder %s".formatted(request.fileFullPath(), folderMarkdownLink),
                        "file", request.fileFullPath(),
                        "folderMarkdownLink", folderMarkdownLink));
    }

    @Override
    public CobuildWt1Event getWt1Event(
            ToolExecutionContext context,
            Request request,
            Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    // ----- Execution -----
    @Override
    public Result execute(
            ToolExecutionContext context,
            Request request) throws Exception {

        // The smart id is resolved once so that the same location drives both the access check and
        // the lookup below.
        AnyLoc folderLoc = AnyLoc.resolveSmart(
                context.projectKey(),
                request.managedFolderSmartId());

        ManagedFolder folder;
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(
                    context.authCtx(),
                    context.projectKey(),
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // In addition to the project privilege, the caller needs read access to this specific
            // folder location. Both checks run before the DAO read.
            projectsService.failIfNoManagedFolderReadUseAccess(
                    context.authCtx(),
                    folderLoc,
                    context.projectKey());

            folder = managedFolderDAO.getOrNullUnsafe(folderLoc);
        }

        // A null from the DAO means there is no folder at the resolved location; the error reports
        // the smart id as the caller gave it.
        if (folder == null) {
            throw new CobuildToolValidationException("Managed folder not found: " + request.managedFolderSmartId());
        }

        try (ManagedFolderHandler handler = new ManagedFolderHandler(context.authCtx(), folder)) {
            // A null result means nothing exists at the path. Directories are also returned, which
            // is why the isDirectory check follows.
            FSPathOrDirectory file = handler.getFile(request.fileFullPath());
            if (file == null) {
                throw new CobuildToolValidationException("No file exists at path '" +
                    request.fileFullPath() + "' in managed folder '" + request.managedFolderSmartId() + "'.");
            }
            if (file.isDirectory) {
                throw new CobuildToolValidationException(
                    "Path '" + request.fileFullPath() + "' is a directory, not a file.");
            }

            try (InputStream input = handler.getInputStream(request.fileFullPath()).rawStream()) {
                String contentType = handler.getFileContentType(request.fileFullPath());
                // Fills a buffer using the file size and chunkSize, and records whether the file
                // has bytes beyond what was buffered.
                ManagedFoldersService.PreviewBuffer previewBuffer = ManagedFoldersService.preparePreviewBuffer(input, file.getSize(), request.chunkSize());
                // The hasMoreBytes flag and whether the content type looks text-like are passed
                // along with the buffer. A null result is taken here to mean "not text", so the
                // bytes fall through to Base64.
                ManagedFoldersService.DecodedText decoded = ManagedFoldersService.tryDecodeWithCharsets(
                    previewBuffer.buffer(), request.chunkSize(), previewBuffer.hasMoreBytes(), DKUtils.isTextLikeMimeType(contentType));
                if (decoded != null) {
                    return new Result(false, decoded.text());
                }
                // For the binary case, the same buffered bytes are encoded with the standard
                // Base64 encoder.
                return new Result(true, Base64.getEncoder().encodeToString(previewBuffer.asArray()));
            }
        }
    }
}
