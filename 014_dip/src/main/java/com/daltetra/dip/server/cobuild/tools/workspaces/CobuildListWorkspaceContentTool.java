/*
 * Lists the objects of one workspace for the list_workspace_content tool. execute first checks
 * READ permission on the workspace and then loads it, both inside a single read transaction. Each
 * object is converted by CobuildWorkspaceToolMappers. In a coask conversation scope, dataset
 * references with a non-SQL subtype go to unsupportedItems instead of objects, and outside coask
 * unsupportedItems is null. META marks the tool as not project scoped, and the lifecycle is a
 * transient translated message naming the workspace key.
 */
package com.daltetra.dip.server.cobuild.tools.workspaces;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Read-only COBUILD tool listing the objects of one workspace.
 */
public class CobuildListWorkspaceContentTool
    extends CobuildTool<CobuildListWorkspaceContentTool.Request, CobuildListWorkspaceContentTool.Result> {

  public static final String TOOL_NAME = "list_workspace_content";

  @Autowired
  private TransactionService transactionService;

  @Autowired
  private WorkspacesService workspacesService;


  public record Request(
      @JsonSchemaDoc("Workspace key to inspect.") @NotBlank String workspaceKey) {
  }

  /**
   * objects holds every mapped item outside coask. In coask it holds the supported ones, and
   * unsupportedItems is a list, possibly empty, holding the rest.
   */
  public record Result(String workspaceKey, String workspaceDisplayName, List<WorkspaceObjectItem> objects,
                       List<WorkspaceObjectItem> unsupportedItems) {
  }

  /**
   * With NON_NULL, Jackson omits null fields, so names trimmed to null and absent reference data
   * simply do not appear in the output.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static final class WorkspaceObjectItem {
    public String id;
    public String type;
    public String defaultName;
    @Nullable
    public String customName;
    @Nullable
    public String subType;
    /**
     * projectKey and objectId are set only for referenced objects, appId only for apps and url
     * only for HTML links; the mapper fills at most one of these groups.
     */
    @Nullable
    public String projectKey;
    @Nullable
    public String objectId;
    @Nullable
    public String appId;
    @Nullable
    public String url;
    @Nullable
    public String shortDesc;
    @Nullable
    public String description;
    /**
     * Never null after mapping; it is an empty list when the source has no tags.
     */
    public List<String> workspaceTags;
    public boolean isPinned;
    @Nullable
    public WorkspaceObjectItemMetadata metadata;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static final class WorkspaceObjectItemMetadata {
    @Nullable
    public Long addedOn;
    @Nullable
    public Long lastModifiedOn;
    @Nullable
    public Long referencedObjectCreatedOn;
    @Nullable
    public Long referencedObjectLastModifiedOn;
    @Nullable
    public Integer totalColumns;
    @Nullable
    public Long lastBuild;
  }

  public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
    @Override
    public String toolName() {
      return TOOL_NAME;
    }

    @Override
    public String description() {
      return "List the content of one accessible workspace in read-only mode.";
    }

    @Override
    public Class<Request> requestClass() {
      return Request.class;
    }

    // Not bound to one project: the target is chosen by workspace key, and access is checked
    // against the workspace in execute.
    @Override
    public boolean isProjectScopedTool() {
      return false;
    }

    @Override
    public CobuildTool<Request, Result> buildHandler() {
      return new CobuildListWorkspaceContentTool();
    }
  };

  @Override
  public Optional<LifecycleActivities<CobuildListWorkspaceContentTool.Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
    return createTransientLifecycle(
        translate(context, "COBUILD.ACTIVITY.LIST_WORKSPACE_CONTENT", "Listing workspace content for %s".formatted(request.workspaceKey()),
            "workspaceKey", request.workspaceKey()));
  }

  @Override
  public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
    return CobuildWt1Event.NO_EVENT;
  }

  @Override
  public Result execute(ToolExecutionContext context, Request request) throws Exception {
    Workspace workspace;

    try (var ignored = transactionService.beginRead()) {
      // The permission check is made before the workspace is loaded, within the same transaction.
      workspacesService.checkPerm(context.authCtx(), request.workspaceKey(), Privileges.WorkspaceLevelPrivilegeType.READ);
      workspace = workspacesService.getWorkspace(context.authCtx(), request.workspaceKey(), false, true);
    }

    boolean isCoask = CobuildConversationScope.isCoaskProjectKey(context.conversationScopeKey());
    List<WorkspaceObjectItem> objects = new ArrayList<>();
    // Null rather than empty outside coask, which NON_NULL does not affect because Result is a
    // record, not an annotated class.
    List<WorkspaceObjectItem> unsupportedItems = isCoask ? new ArrayList<>() : null;
    for (Workspace.WorkspaceObject workspaceObject : workspace.workspaceObjects) {
      WorkspaceObjectItem object = CobuildWorkspaceToolMappers.toWorkspaceObjectItem(workspaceObject);
      // continue keeps an unsupported item out of objects, so each item lands in exactly one list.
      if (isCoask && CobuildWorkspaceToolMappers.isUnsupportedSqlDataset(workspaceObject)) {
        unsupportedItems.add(object);
        continue;
      }
      objects.add(object);
    }
    // The display name falls back from displayName to workspaceName to the key.
    return new Result(workspace.workspaceKey, CobuildWorkspaceToolMappers.getWorkspaceDisplayName(workspace),
        objects, unsupportedItems);
  }
}
