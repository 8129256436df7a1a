/*
 * Lists the files and directories inside one managed folder, walking it recursively with an
 * optional glob filter and a cap on how many items come back. `execute` first resolves the smart
 * id against the current project. Inside a read transaction it checks the READ_CONF privilege and
 * access to the folder, then loads the folder. Next it opens a handler on the folder and
 * enumerates from its root using settings from `buildFSEnumerationSettings`. Each path is copied
 * into a `FileItem` by `toFileItem` until the limit is reached. `META` declares the tool's name,
 * request type, required privileges and profile capability, and builds a new handler for each use.
 */
package com.daltetra.dip.server.cobuild.tools.managedfolders;

import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FilesSelectionRule;
import com.daltetra.dip.fs.FilesSelectionRules;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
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

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListManagedFolderFilesTool extends CobuildTool<CobuildListManagedFolderFilesTool.Request, CobuildListManagedFolderFilesTool.Result> {

    public static final String TOOL_NAME = "list_managed_folder_files";
    /**
     * Used when the request gives no limit; MIN_LIMIT and MAX_LIMIT only appear as the validation
     * bounds on `Request.limit`.
     */
    private static final int DEFAULT_LIMIT = 50;
    private static final int MIN_LIMIT = 1;
    private static final int MAX_LIMIT = 1000;

    @Autowired private TransactionService transactionService;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private CobuildManagedFolderToolUtils managedFolderToolUtils;

    /**
     * The optional limit is annotated to stay within 1..1000. A single leading slash on the glob
     * is removed before it is used as a full-path rule.
     */
    public record Request(@JsonSchemaDoc(value = "Smart id of the managed folder to browse") @NotBlank String managedFolderSmartId,
                          @Nullable @JsonSchemaDoc(value = "Maximum number of items to return (default: 50, max: 1000)") @Min(MIN_LIMIT) @Max(MAX_LIMIT) Integer limit,
                          @Nullable @JsonSchemaDoc("Optional glob pattern matched against each item's full path. The pattern is implicitly anchored at both the start and the end of the full path. The glob implementation used will match ** with any number of nested directories, including zero. For example `**/*.ext` will find all files with the .ext extension, including in the root directory.") String globFilter) {}

    /**
     * `lastModified` is null when the provider reports a negative time. `isDirectory` is true only
     * for an `FSPathOrDirectory` whose directory flag is set.
     */
    public record FileItem(String fullPath, long size, @Nullable Long lastModified, boolean isDirectory) {}

    @ContainsCustomerData
    public record Result(List<FileItem> items, boolean hasMoreItems) {}

    /**
     * Callers must hold READ_CONF on the project and have a licensed profile that may read project
     * content; `execute` checks READ_CONF again itself.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "List files and directories recursively in a managed folder, optionally filtered by a glob pattern." +
                   "Returns path, size, last modification time when available, and whether each item is a directory." +
                   "Whenever possible, provide the most specific pattern that matches the intended items. Do not leave this empty or use an overly broad pattern if a narrower one can reduce the search space. " +
                   "Filtering is performed during traversal and is significantly more efficient than listing all items and filtering afterward." +
                   "Whenever possible, provide the smallest limit that would fit the need, as listing many files may be a costly operation";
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
            return new CobuildListManagedFolderFilesTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The link helper falls back to the raw smart id when the folder cannot be resolved, so an
        // unknown or forbidden folder does not stop the lifecycle message from being built.
        String folderMarkdownLink = managedFolderToolUtils.getManagedFolderMarkdownLinkForLifeCycle(context, request.managedFolderSmartId());
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.LIST_MANAGED_FOLDER_FILES.STARTED",
                "**Listing** files in managed folder %s".formatted(folderMarkdownLink), "folderMarkdownLink", folderMarkdownLink));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // A null limit becomes 50. Any value that passed the annotations lies in 1..1000.
        int limit = request.limit() == null ? DEFAULT_LIMIT : request.limit();
        ManagedFolder folder;
        // The smart id is resolved relative to the current project, so it may designate a folder
        // owned by another project. The access check below is made against that location.
        AnyLoc folderLoc = AnyLoc.resolveSmart(context.projectKey(), request.managedFolderSmartId());

        // The checks and the lookup share one read transaction. The loaded folder is then used
        // after the transaction has closed.
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            projectsService.failIfNoManagedFolderReadUseAccess(context.authCtx(), folderLoc, context.projectKey());
            folder = managedFolderDAO.getOrNullUnsafe(folderLoc);
        }

        // A missing folder is reported as a validation error rather than a null result.
        if (folder == null) {
            throw new CobuildToolValidationException("Managed folder not found: " + request.managedFolderSmartId());
        }

        // The handler is closed by try-with-resources, both after a normal return and after the
        // enumeration error is thrown.
        try (var handler = new ManagedFolderHandler(context.authCtx(), folder)) {
            // Enumeration starts at the folder root (""), and filtering and the path cap are
            // applied during the traversal itself.
            FSEnumerationResult enumeration = handler.getProvider().enumerateRecursive("", buildFSEnumerationSettings(limit, request.globFilter()));
            if (!enumeration.isSuccessful()) {
                throw new CobuildToolValidationException("Could not list managed folder " + request.managedFolderSmartId() + ".", enumeration.getError());
            }
            List<FileItem> matchingItems = new ArrayList<>(limit);
            boolean hasMoreItems = false;

            for (FSPath path : enumeration.getPaths()) {
                // The size is checked before adding, so the limit+1th path only sets the flag.
                // With limit 50 and 51 paths returned, 50 items are kept and `hasMoreItems`
                // becomes true. With exactly 50 paths the loop ends normally and the flag stays
                // false.
                if (matchingItems.size() == limit) {
                    hasMoreItems = true;
                    break;
                }

                matchingItems.add(toFileItem(path));
            }

            return new Result(matchingItems, hasMoreItems);
        }
    }

    private FSEnumerationSettings buildFSEnumerationSettings(int limit, String glob) {
        FSEnumerationSettings settings = new FSEnumerationSettings();
        // One extra path is fetched to detect whether more items exist
        settings.maxPaths = limit + 1;
        // A null, empty or whitespace-only glob selects every path.
        if (StringUtils.isBlank(glob)) {
            settings.selectionRules.mode = FilesSelectionRules.Mode.ALL;
        } else {
            glob = glob.startsWith("/") ? glob.substring(1) : glob;
            // With RULES_INCLUDED_ONLY and a single include rule, only paths whose full path
            // matches the glob are enumerated. The rule is added to the list before its fields are
            // set, which works because the list holds the same object.
            settings.selectionRules.mode = FilesSelectionRules.Mode.RULES_INCLUDED_ONLY;
            FilesSelectionRule filesSelectionRule = new FilesSelectionRule();
            settings.selectionRules.includeRules.add(filesSelectionRule);
            filesSelectionRule.matchingMode = FilesSelectionRule.MatchingMode.FULL_PATH;
            filesSelectionRule.mode = FilesSelectionRule.Mode.GLOB;
            filesSelectionRule.expr = glob;
        }
        return settings;
    }

    private FileItem toFileItem(FSPath path) {
        boolean isDirectory = (path instanceof FSPathOrDirectory path2) && path2.isDirectory;
        // A negative last-modified value is treated as unknown and exposed as null instead of
        // being passed through.
        Long lastModified = path.getLastModified() < 0 ? null : path.getLastModified();
        return new FileItem(path.path(), path.getSize(), lastModified, isDirectory);
    }
}
