/*
 * Implements the get_managed_folder_settings cobuild tool, a read-only lookup of a managed
 * folder's type, connection, path within that connection, descriptions and tags. execute resolves
 * the smart id against the current project, then checks read access and loads the folder inside
 * one read transaction. It builds the Result after that transaction has closed. The lifecycle is
 * transient, and its message links to the folder by the smart id from the request.
 */
package com.daltetra.dip.server.cobuild.tools.managedfolders;

import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;

import jakarta.validation.constraints.NotBlank;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetManagedFolderSettingsTool extends CobuildTool<CobuildGetManagedFolderSettingsTool.Request, CobuildGetManagedFolderSettingsTool.Result> {
  public static final String TOOL_NAME = "get_managed_folder_settings";

  @Autowired
  private TransactionService transactionService;
  @Autowired
  private ManagedFolderDAO managedFolderDAO;
  @Autowired
  private ProjectsService projectsService;
  @Autowired
  private CobuildManagedFolderToolUtils managedFolderToolUtils;

  @Override
  public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
    // The link is computed from the raw smart id before execute runs, so it does not depend on the
    // Result.
    String folderMarkdownLink = managedFolderToolUtils.getManagedFolderMarkdownLinkForLifeCycle(context, request.smartId());
    // @formatter:off
    return createTransientLifecycle(
      translate(context,
        "COBUILD.ACTIVITY.GET_MANAGED_FOLDER_SETTINGS.STARTED",
        "**Reading** settings for managed folder %s".formatted(folderMarkdownLink),
        "folderMarkdownLink", folderMarkdownLink
      )
    );
    // @formatter:on
  }

  @Override
  public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
    return CobuildWt1Event.NO_EVENT;
  }

  @Override
  public Result execute(ToolExecutionContext context, Request request) throws Exception {
    // The resolved location supplies the id and project key used by the access check and by the
    // not-found message.
    AnyLoc folderLoc = AnyLoc.resolveSmart(context.projectKey(), request.smartId());
    ManagedFolder managedFolder;
    try (Transaction ignored = transactionService.beginRead()) {
      // Access is checked before loading, so without access the load never runs.
      projectsService.failIfNoManagedFolderReadUseAccess(context.authCtx(), folderLoc, context.projectKey());
      // Yields null for a missing folder. That case is handled after the transaction closes.
      managedFolder = managedFolderDAO.getOrNullUnsafe(folderLoc);
    }
    if (managedFolder == null) {
      // The message uses the project key from folderLoc, not context.projectKey().
      throw new CobuildToolValidationException("Managed folder '" + folderLoc.getId() + "' not found in project " + folderLoc.getProjectKey());
    }
    // Params may be null, and then connection and pathInConnection are both null. Example: a
    // folder with no params and null tags yields Result(type, null, null, description, shortDesc,
    // []).
    var params = managedFolder.getParams();
    return new Result(managedFolder.type,
        params == null ? null : params.connection,
        params == null ? null : params.path,
        managedFolder.description,
        managedFolder.shortDesc,
        managedFolder.tags == null ? Collections.emptyList() : managedFolder.tags);
  }

  public record Request(@JsonSchemaDoc("Smart ID of the managed folder in DSS.") @NotBlank String smartId) {
  }

  /**
   * pathInConnection is filled from params.path. tags is replaced by an empty list when the folder
   * has none, so it is never null.
   */
  public record Result(String type, String connection, String pathInConnection, String description, String shortDesc, List<String> tags) {
  }

  public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
    @Override
    public String toolName() {
      return TOOL_NAME;
    }

    @Override
    public String description() {
      return "Return the connection, storage location, descriptions and tags of a managed folder.";
    }

    @Override
    public Class<Request> requestClass() {
      return Request.class;
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
      // Declared as the project privilege needed to run this tool, together with the read-content
      // profile capability below.
      return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
    }

    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
      return List.of(profile -> profile.mayReadProjectContent);
    }

    @Override
    public CobuildTool<Request, Result> buildHandler() {
      return new CobuildGetManagedFolderSettingsTool();
    }
  };
}
