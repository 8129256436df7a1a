/*
 * Implements the create_managed_folder cobuild tool, which creates a managed folder in the current
 * project from a name, a connection id and an optional flow zone. execute opens a write
 * transaction as the logged-in user, checks WRITE_CONF, creates the folder, commits, and returns
 * the new folder's id. META advertises the same privilege, a write-content profile capability and
 * the edit_project permission group. The returned id drives both the completion activity, which
 * renders a markdown link to the folder, and getUpdatedObjects, which reports the folder as a
 * created object.
 */
package com.daltetra.dip.server.cobuild.tools.managedfolders;

import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateManagedFolderTool extends CobuildTool<CobuildCreateManagedFolderTool.Request, CobuildCreateManagedFolderTool.Result> {
  public static final String TOOL_NAME = "create_managed_folder";

  @Autowired
  private ManagedFoldersService managedFoldersService;
  @Autowired
  private ProjectsService projectsService;
  @Autowired
  private TransactionService transactionService;
  @Autowired
  private CobuildManagedFolderToolUtils managedFolderToolUtils;

  @Override
  public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
    // The start message can only use the requested name because no folder exists yet. The
    // completion message is built from the id in the result.
    return createDescriptionLifecycle(
      // @formatter:off
        translate(context,
          "COBUILD.ACTIVITY.CREATE_MANAGED_FOLDER.STARTED",
          "**Creating** managed folder %s".formatted(request.managedFolderName()),
          "folder", request.managedFolderName()),
      // @formatter:on
        result -> {
          String folderMarkdownLink = managedFolderToolUtils.getManagedFolderMarkdownLinkForLifeCycle(context, result.managedFolder());
          // @formatter:off
          return translate(context,
            "COBUILD.ACTIVITY.CREATE_MANAGED_FOLDER.COMPLETED",
            "**Created** managed folder %s".formatted(folderMarkdownLink),
            "folderMarkdownLink", folderMarkdownLink
          );
          // @formatter:on
        }
    );
  }

  @Override
  public Result execute(ToolExecutionContext context, Request request) throws Exception {
    try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
      // The permission check sits outside the inner try, so a refusal propagates with its own type
      // instead of being turned into a validation error.
      projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
      ManagedFoldersService.ManagedFolderCreationSettings settings = new ManagedFoldersService.ManagedFolderCreationSettings();
      // trimToNull maps blank or whitespace-only input to null and trims the rest. For example,
      // zoneId "  " becomes null and a name " logs " becomes "logs".
      settings.connectionId = StringUtils.trimToNull(request.connection());
      settings.zone = StringUtils.trimToNull(request.zoneId());
      try {
        ManagedFolder folder = managedFoldersService
            .create(context.projectKey(), StringUtils.trimToNull(request.managedFolderName()), settings, context.authCtx());
        // The commit happens only after create returns. If create or commit throws, the
        // try-with-resources closes the transaction without committing.
        transaction.commit("created managed folder %s".formatted(folder.name));
        // The id, not the name, is returned. getUpdatedObjects and the completion link both use
        // it.
        return new Result(folder.id);
      } catch (Exception e) {
        // Only the message is kept; the original exception type and cause are dropped.
        throw new CobuildToolValidationException(e.getMessage());
      }
    }
  }

  public record Request(@JsonSchemaDoc("Name of the managed folder to create in the current project.") @NotBlank String managedFolderName, @JsonSchemaDoc("Connection ID on which to store the managed folder.") @NotBlank String connection, @JsonSchemaDoc("Optional flow zone id for the managed folder.") String zoneId) {
  }

  public record Result(String managedFolder) {
  }

  public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
    @Override
    public String toolName() {
      return TOOL_NAME;
    }

    @Override
    public String description() {
      return "Creates a managed folder in the current project.";
    }

    @Override
    public Class<Request> requestClass() {
      return Request.class;
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
      // Same privilege that execute checks inside its transaction.
      return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
      // Callers whose licensed profile may not write project content are excluded.
      return List.of(profile -> profile.mayWriteProjectContent);
    }

    @Override
    public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
      return CobuildPermissionGroups.definitionForGroup("edit_project");
    }

    @Override
    public CobuildTool<Request, Result> buildHandler() {
      return new CobuildCreateManagedFolderTool();
    }
  };

  @Override
  public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
    // The reference is built from the current project key, the MANAGED_FOLDER type and the id
    // returned in Result.
    return List.of(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.MANAGED_FOLDER, result.managedFolder())));
  }

  @Override
  public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
    return CobuildWt1Event.NO_EVENT;
  }
}
