/*
 * Flattens an authorization matrix into long-format rows: one row per principal per global
 * permission, then one row per principal per project per project permission. writeUsers and
 * writeGroups build columns from the matching schema through the ColumnFactory. For each principal
 * index they call forEachGlobalPermission and forEachProjectPermission, whose callbacks emit rows
 * through emitUserRow or emitGroupRow. The fixed column positions in those emit methods must match
 * the column order that createSchema produces. Values are written as "1" or "0" strings, and any
 * missing entry becomes "0".
 */
package com.daltetra.dip.security;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.security.model.PublicUser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Converts authorization matrix models into processor-friendly schemas and row streams.
 */
public final class AuthorizationMatrixExportSerializer {

    public static final String USERS_EXPORT_NAME = "users-matrix";
    public static final String GROUPS_EXPORT_NAME = "groups-matrix";

    /**
     * Values for the Type column. GLOBAL rows pass a null project key, so their Name cell stays
     * empty, while PROJECT rows put the project key in Name.
     */
    private static final String TYPE_GLOBAL = "GLOBAL";
    private static final String TYPE_PROJECT = "PROJECT";

    /**
     * This order sets the order of global rows for each principal. Each accessor returns a list
     * indexed by the principal's position in the matrix. When a third argument is given, the first
     * title is used for groups and the third for users, e.g. "Publish to workspaces" for groups
     * versus "Share to workspaces" for users; otherwise both exports use the same title.
     */
    private static final List<GlobalPermissionDefinition> GLOBAL_PERMISSIONS = List.of(
            new GlobalPermissionDefinition("Global admin", m -> m.admin),
            new GlobalPermissionDefinition("Manage user-defined meanings", m -> m.mayManageUDM),
            new GlobalPermissionDefinition("Create any projects", m -> m.mayCreateProjects),
            new GlobalPermissionDefinition("Create projects using templates", m -> m.mayCreateProjectsUsingTemplates),
            new GlobalPermissionDefinition("Create projects using macros", m -> m.mayCreateProjectsUsingMacros),
            new GlobalPermissionDefinition("Create workspaces", m -> m.mayCreateWorkspaces),
            new GlobalPermissionDefinition("Publish to workspaces", m -> m.mayShareToWorkspaces, "Share to workspaces"),
            new GlobalPermissionDefinition("Create code envs", m -> m.mayCreateCodeEnvs, "Manage own code envs"),
            new GlobalPermissionDefinition("Manage all code envs", m -> m.mayManageCodeEnvs),
            new GlobalPermissionDefinition("Create clusters", m -> m.mayCreateClusters, "Manage own cluster"),
            new GlobalPermissionDefinition("Manage all clusters", m -> m.mayManageClusters),
            new GlobalPermissionDefinition("Create Code Studio templates", m -> m.mayCreateCodeStudioTemplates, "Manage own Code Studio template"),
            new GlobalPermissionDefinition("Manage all Code Studio templates", m -> m.mayManageCodeStudioTemplates),
            new GlobalPermissionDefinition("Develop plugins", m -> m.mayDevelopPlugins),
            new GlobalPermissionDefinition("Edit lib folders", m -> m.mayEditLibFolders),
            new GlobalPermissionDefinition("Create user connections", m -> m.mayCreateAuthenticatedConnections),
            new GlobalPermissionDefinition("Write unisolated code", m -> m.mayWriteUnsafeCode),
            new GlobalPermissionDefinition("Write isolated code", m -> m.mayWriteSafeCode),
            new GlobalPermissionDefinition("Create published API services", m -> m.mayCreatePublishedAPIServices),
            new GlobalPermissionDefinition("Create published projects", m -> m.mayCreatePublishedProjects),
            new GlobalPermissionDefinition("May write in root project folder", m -> m.mayWriteInRootProjectFolder),
            new GlobalPermissionDefinition("May create active web content", m -> m.mayCreateActiveWebContent),
            new GlobalPermissionDefinition("Manage Feature Store", m -> m.mayManageFeatureStore),
            new GlobalPermissionDefinition("Create Data Collections", m -> m.mayCreateDataCollections),
            new GlobalPermissionDefinition("Publish to Data Collections", m -> m.mayPublishToDataCollections),
            new GlobalPermissionDefinition("Manage Enterprise Asset Library", m -> m.mayManageEnterpriseAssetLibrary),
            new GlobalPermissionDefinition("Create Enterprise Asset Collections", m -> m.mayCreateEnterpriseAssetCollections)
    );

    /**
     * These 14 entries are read from each project grant's PermissionItem, and their order sets the
     * row order within each project. Users and groups share one title.
     */
    private static final List<ProjectPermissionDefinition> PROJECT_PERMISSIONS = List.of(
            new ProjectPermissionDefinition("Read project content", item -> item.readProjectContent),
            new ProjectPermissionDefinition("Write project content", item -> item.writeProjectContent),
            new ProjectPermissionDefinition("Publish to workspaces", item -> item.shareToWorkspaces),
            new ProjectPermissionDefinition("Publish to Data Collections", item -> item.publishToDataCollections),
            new ProjectPermissionDefinition("Read dashboards", item -> item.readDashboards),
            new ProjectPermissionDefinition("Write dashboards", item -> item.writeDashboards),
            new ProjectPermissionDefinition("Moderate dashboards", item -> item.moderateDashboards),
            new ProjectPermissionDefinition("Manage dashboard users", item -> item.manageAdditionalDashboardUsers),
            new ProjectPermissionDefinition("Manage authorized objects", item -> item.manageDashboardAuthorizations),
            new ProjectPermissionDefinition("Manage shared objects", item -> item.manageExposedElements),
            new ProjectPermissionDefinition("Run scenarios", item -> item.runScenarios),
            new ProjectPermissionDefinition("Execute app", item -> item.executeApp),
            new ProjectPermissionDefinition("Edit permissions", item -> item.editPermissions),
            new ProjectPermissionDefinition("Admin", item -> item.admin)
    );

    private AuthorizationMatrixExportSerializer() {}

    /**
     * Six columns, including Login.
     */
    public static Schema schemaForUsers() {
        return createSchema(true);
    }

    /**
     * Five columns: no Login, and the principal column is named Group.
     */
    public static Schema schemaForGroups() {
        return createSchema(false);
    }

    /**
     * Each user yields 27 global rows plus 14 rows per project, so with 2 projects that is 27 + 28
     * = 55 rows per user.
     */
    public static void writeUsers(AuthorizationMatrix.PerUser authorizationMatrix, ProcessorOutput output, ColumnFactory cf) throws Exception {
        List<Column> columns = buildColumns(schemaForUsers(), cf);
        StreamRowFactory rowFactory = new StreamRowFactory();
        // The same index addresses the users list, every global permission list and every
        // project's grant list, so all of them must be aligned by position.
        for (int userIndex = 0; userIndex < authorizationMatrix.users.size(); userIndex++) {
            PublicUser user = authorizationMatrix.users.get(userIndex);
            // true selects the user-facing titles.
            forEachGlobalPermission(authorizationMatrix, userIndex, true, (permission, value) -> {
                emitUserRow(output, rowFactory, columns, permission, TYPE_GLOBAL, null, user.displayName, user.login, value);
            });
            forEachProjectPermission(authorizationMatrix.projectsGrants, userIndex, (permission, projectKey, value) -> {
                emitUserRow(output, rowFactory, columns, permission, TYPE_PROJECT, projectKey, user.displayName, user.login, value);
            });
        }
    }

    /**
     * Groups are plain strings with no login, so the rows have one column fewer than user rows.
     * The row count per group matches the per-user case.
     */
    public static void writeGroups(AuthorizationMatrix.PerGroup authorizationMatrix, ProcessorOutput output, ColumnFactory cf) throws Exception {
        List<Column> columns = buildColumns(schemaForGroups(), cf);
        StreamRowFactory rowFactory = new StreamRowFactory();
        for (int groupIndex = 0; groupIndex < authorizationMatrix.groups.size(); groupIndex++) {
            String group = authorizationMatrix.groups.get(groupIndex);
            // false selects the group titles.
            forEachGlobalPermission(authorizationMatrix, groupIndex, false, (permission, value) -> {
                emitGroupRow(output, rowFactory, columns, permission, TYPE_GLOBAL, null, group, value);
            });
            forEachProjectPermission(authorizationMatrix.projectsGrants, groupIndex, (permission, projectKey, value) -> {
                emitGroupRow(output, rowFactory, columns, permission, TYPE_PROJECT, projectKey, group, value);
            });
        }
    }

    /**
     * Column order is fixed: Permission 0, Type 1, Name 2, User/Group 3, then Login 4 and Value 5
     * for users, or Value 4 for groups. The emit methods rely on these indices.
     */
    private static Schema createSchema(boolean perUser) {
        Schema schema = new Schema();
        schema.columns = new ArrayList<>();
        schema.columns.add(new SchemaColumn("Permission", Type.STRING));
        schema.columns.add(new SchemaColumn("Type", Type.STRING));
        schema.columns.add(new SchemaColumn("Name", Type.STRING));
        schema.columns.add(new SchemaColumn(perUser ? "User" : "Group", Type.STRING));
        if (perUser) {
            schema.columns.add(new SchemaColumn("Login", Type.STRING));
        }
        schema.columns.add(new SchemaColumn("Value", Type.STRING));
        return schema;
    }

    /**
     * Creates one Column per schema column, in schema order, so a list index equals the schema
     * position that putValue uses.
     */
    private static List<Column> buildColumns(Schema schema, ColumnFactory cf) {
        List<Column> columns = new ArrayList<>();
        for (SchemaColumn col : schema.columns) {
            columns.add(cf.column(col.getName()));
        }
        return columns;
    }

    private static void forEachGlobalPermission(AuthorizationMatrixBase authorizationMatrix,
                                               int principalIndex,
                                               boolean perUser,
                                               GlobalPermissionWriter writer) throws Exception {
        // Exceptions thrown by the writer, such as those from emitRow, propagate and stop the
        // export.
        for (GlobalPermissionDefinition permission : GLOBAL_PERMISSIONS) {
            boolean value = getGlobalPermissionValue(authorizationMatrix, permission, principalIndex);
            writer.write(perUser ? permission.titleForUsers() : permission.titleForGroups(), formatBoolean(value));
        }
    }

    /**
     * The outer loop runs over projects and the inner loop over permissions, so rows are grouped
     * by project in the order of projectsGrants.
     */
    private static void forEachProjectPermission(List<AuthorizationMatrix.ProjectGrants> projectsGrants,
                                                 int principalIndex,
                                                 ProjectPermissionWriter writer) throws Exception {
        for (AuthorizationMatrix.ProjectGrants projectGrants : projectsGrants) {
            for (ProjectPermissionDefinition permission : PROJECT_PERMISSIONS) {
                boolean value = getProjectPermissionValue(projectGrants.grants, permission, principalIndex);
                writer.write(permission.title(), projectGrants.projectKey, formatBoolean(value));
            }
        }
    }

    /**
     * Writes each cell by schema position. Name is null for global rows, and any null argument
     * leaves its cell unset.
     */
    private static void emitUserRow(ProcessorOutput output,
                                    StreamRowFactory rowFactory,
                                    List<Column> columns,
                                    String permission,
                                    String type,
                                    String name,
                                    String displayName,
                                    String login,
                                    String value) throws Exception {
        Row row = rowFactory.row();
        putValue(row, columns, 0, permission);
        putValue(row, columns, 1, type);
        putValue(row, columns, 2, name);
        putValue(row, columns, 3, displayName);
        putValue(row, columns, 4, login);
        putValue(row, columns, 5, value);
        output.emitRow(row);
    }

    /**
     * Index 4 is Value here, because the group schema has no Login column.
     */
    private static void emitGroupRow(ProcessorOutput output,
                                     StreamRowFactory rowFactory,
                                     List<Column> columns,
                                     String permission,
                                     String type,
                                     String name,
                                     String group,
                                     String value) throws Exception {
        Row row = rowFactory.row();
        putValue(row, columns, 0, permission);
        putValue(row, columns, 1, type);
        putValue(row, columns, 2, name);
        putValue(row, columns, 3, group);
        putValue(row, columns, 4, value);
        output.emitRow(row);
    }

    /**
     * Skips a null value or an index beyond the built columns instead of failing, so a null
     * display name or login just leaves that cell empty.
     */
    private static void putValue(Row row, List<Column> columns, int index, String value) {
        if (index < columns.size() && value != null) {
            row.put(columns.get(index), value);
        }
    }

    /**
     * Reads this permission's per-principal list. An index past its end or a null entry gives
     * false, e.g. for [true, null], index 1 and index 2 both give false.
     */
    private static boolean getGlobalPermissionValue(AuthorizationMatrixBase m, GlobalPermissionDefinition permission, int index) {
        List<Boolean> permissions = permission.accessor().apply(m);
        if (index >= permissions.size()) {
            return false;
        }
        return Boolean.TRUE.equals(permissions.get(index));
    }

    /**
     * grants is positional per principal. A list that is too short, a null grant or a null item
     * all count as not granted.
     */
    private static boolean getProjectPermissionValue(List<AuthorizationMatrix.ProjectGrant> grants,
                                                     ProjectPermissionDefinition permission,
                                                     int index) {
        if (index >= grants.size()) {
            return false;
        }
        AuthorizationMatrix.ProjectGrant grant = grants.get(index);
        if (grant == null || grant.item == null) {
            return false;
        }
        return permission.accessor().test(grant.item);
    }

    private static String formatBoolean(boolean value) {
        // The Value column is typed STRING, so booleans are written as "1" or "0".
        return value ? "1" : "0";
    }

    /**
     * groupTitle is the first component. The two-argument constructor copies one title into both
     * slots.
     */
    private record GlobalPermissionDefinition(
            String groupTitle,
            Function<AuthorizationMatrixBase, List<Boolean>> accessor,
            String userTitle) {

        private GlobalPermissionDefinition(String title, Function<AuthorizationMatrixBase, List<Boolean>> accessor) {
            this(title, accessor, title);
        }

        private String titleForUsers() {
            return userTitle;
        }

        private String titleForGroups() {
            return groupTitle;
        }
    }

    private record ProjectPermissionDefinition(
            String title,
            Predicate<SerializedProject.PermissionItem> accessor) {}

    /**
     * A custom interface lets the lambdas throw the checked Exception from emitRow, which the
     * java.util.function types do not allow.
     */
    @FunctionalInterface
    private interface GlobalPermissionWriter {
        void write(String title, String value) throws Exception;
    }

    /**
     * Same reason as above, with the project key added so project rows can fill the Name column.
     */
    @FunctionalInterface
    private interface ProjectPermissionWriter {
        void write(String title, String projectKey, String value) throws Exception;
    }
}
