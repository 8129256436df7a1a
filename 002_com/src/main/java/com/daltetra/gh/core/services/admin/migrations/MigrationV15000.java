/*
 * Upgrades blueprint version JSON so that each artifact page is laid out as tabs. It first writes
 * the provided system blueprint versions from JSON files under the provided objects folder, all
 * under one cached migration action, then rewrites every stored blueprint version and every
 * history row through migrateBlueprintVersion. That rewrite strips plugin-action view components,
 * then adds attachments, workflow, timeline, role-assignment and govern-specific views and tabs.
 * It also records the left-menu and right-panel tab orders. Versions that already have
 * uiDefinition.tabs, or whose blueprint is listed as excluded, skip the tab rewrite.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV13300AndBeyond;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;

public class MigrationV15000 extends Migration {
    /**
     * Lazily filled by getMigrationActionId, so every upsert done by one instance of this
     * migration shares a single migration action.
     */
    private Long actionId;

    /**
     * Each suffix names a sub-folder of the provided objects folder and the blueprint
     * "bp.system.<suffix>", whose "default" version file is upserted.
     */
    private static final List<String> listSuffixDefaultSystemBps = List.of("api_deployer_deployment",
        "api_deployer_infrastructure",
        "business_initiative",
        "daltetra_bundle",
        "daltetra_dataset",
        "daltetra_project",
        "daltetra_retrievable_knowledge",
        "daltetra_saved_model",
        "global_api_key",
        "govern_bundle",
        "govern_dataset",
        "govern_project",
        "govern_model",
        "govern_model_version",
        "group",
        "project_deployer_deployment",
        "project_deployer_infrastructure",
        "user");

    /**
     * Blueprints whose versions, default or custom, are all returned by migrateBlueprintVersion
     * without new tabs; only the plugin-action cleanup applies to them.
     */
    private static final List<String> listBpsToNotMigrate = List.of("bp.system.api_deployer_deployment",
        "bp.system.api_deployer_infrastructure",
        "bp.system.daltetra_bundle",
        "bp.system.daltetra_dataset",
        "bp.system.daltetra_project",
        "bp.system.daltetra_retrievable_knowledge",
        "bp.system.daltetra_saved_model",
        "bp.system.daltetra_saved_model_version",
        "bp.system.global_api_key",
        "bp.system.govern_dataset",
        "bp.system.group",
        "bp.system.project_deployer_deployment",
        "bp.system.project_deployer_infrastructure",
        "bp.system.user");

    /**
     * Govern blueprints that skip the tab rewrite only for their "bv.system.default" version; any
     * other version of these blueprints still gets tabs.
     */
    private static final List<String> listDefaultBpsToNotMigrate = List.of("bp.system.business_initiative",
        "bp.system.govern_bundle",
        "bp.system.govern_project",
        "bp.system.govern_model",
        "bp.system.govern_model_version");

    /**
     * Creates the migration action on the first call and returns the cached id afterwards, so
     * several calls yield one action rather than one per call.
     */
    private Long getMigrationActionId(IDBMigrationDAO dbMigrationDAO, long migrationTS) throws IOException {
        if (actionId == null) {
            actionId =
                MigrationEntitiesUtilsBetweenV13300AndBeyond.createMigrationAction(dbMigrationDAO.getJdbcTemplate(),
                    migrationTS);
        }
        return actionId;
    }

    @Override
    protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder)
        throws IOException {
        // The provided files are upserted before stored versions are migrated, so the freshly
        // written system versions also pass through migrateBlueprintVersions afterwards.
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        long migrationTS = this.getMigrationTimestamp();
        // One action id and one timestamp are passed to every upsert below, tying all
        // provided-object changes to the same action.
        long actionId = this.getMigrationActionId(dbMigrationDAO, migrationTS);

        for (String bp : listSuffixDefaultSystemBps) {
            updateProvidedSystemObjectsDefaultModelVersion(bp,
                "default",
                jdbcTemplate,
                migrationTS,
                actionId,
                providedObjectsFolder);
        }
        // daltetra_saved_model_version has no default version here, only one file per model kind.
        updateProvidedSystemObjectsDefaultModelVersion("daltetra_saved_model_version",
            "agent",
            jdbcTemplate,
            migrationTS,
            actionId,
            providedObjectsFolder);
        // Each model kind maps to its own file, for example "blueprint_version_augmented.json"
        // upserted as "bv.system.augmented" on "bp.system.daltetra_saved_model_version".
        updateProvidedSystemObjectsDefaultModelVersion("daltetra_saved_model_version",
            "augmented",
            jdbcTemplate,
            migrationTS,
            actionId,
            providedObjectsFolder);
        updateProvidedSystemObjectsDefaultModelVersion("daltetra_saved_model_version",
            "clustering",
            jdbcTemplate,
            migrationTS,
            actionId,
            providedObjectsFolder);
        updateProvidedSystemObjectsDefaultModelVersion("daltetra_saved_model_version",
            "fine_tuning",
            jdbcTemplate,
            migrationTS,
            actionId,
            providedObjectsFolder);
        updateProvidedSystemObjectsDefaultModelVersion("daltetra_saved_model_version",
            "prediction",
            jdbcTemplate,
            migrationTS,
            actionId,
            providedObjectsFolder);

        // Migrate stored blueprint versions and their history
        migrateBlueprintVersions(dbMigrationDAO);
    }

    /**
     * Builds both ids from the suffixes, so a call with ("user", "default") reads
     * <folder>/user/blueprint_version_default.json and targets "bp.system.user" with version
     * "bv.system.default".
     */
    private void updateProvidedSystemObjectsDefaultModelVersion(String bpSuffix,
        String bpvSuffix,
        JdbcTemplate jdbcTemplate,
        long migrationTS,
        long actionId,
        @Nullable File providedObjectsFolder) throws IOException {
        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersionAndActivateBPV(jdbcTemplate,
            DKUFileUtils.build(providedObjectsFolder, bpSuffix, "blueprint_version_" + bpvSuffix + ".json"),
            "bp.system." + bpSuffix,
            "bv.system." + bpvSuffix,
            actionId,
            migrationTS);
    }

    /**
     * Migrates the current rows first and then the history rows, applying the same per-version
     * transformation to both tables.
     */
    private void migrateBlueprintVersions(IDBMigrationDAO dbMigrationDAO) throws IOException {
        // The key lambda returns [blueprintId, versionId] in the order of the two placeholders in
        // the where clause; a missing id part becomes null in that list.
        MigrationEntitiesUtilsBetweenV13300AndBeyond.migrateObjectsStructure(
            dbMigrationDAO.getJdbcTemplate(),
            "blueprint_versions",
            "blueprint_version_blueprint_id=? AND blueprint_version_version_id=?",
            "blueprint_version_json",
            null,
            null,
            (bpv) -> Arrays.asList(
                MigrationJsonUtils.getStringSubpath(bpv, "id", "blueprintId").orElse(null),
                MigrationJsonUtils.getStringSubpath(bpv, "id", "versionId").orElse(null)),
            MigrationV15000::migrateBlueprintVersion);

        // History rows are handed over with their timestamp, but the transformation below ignores
        // the timestamp.
        MigrationEntitiesUtilsBetweenV13300AndBeyond.migrateObjectsStructureHistoryAtTimestamp(
            dbMigrationDAO.getJdbcTemplate(),
            "blueprint_versions_history",
            "blueprint_version_json",
            null,
            this::migrateBlueprintVersionHistory
        );
    }

    /**
     * Unwraps the history entry and applies the same migration as for current rows, so history and
     * live versions end up with the same structure.
     */
    private JsonObject migrateBlueprintVersionHistory(
        MigrationEntitiesUtilsBetweenV13300AndBeyond.JSONObjectAtTimestamp blueprintVersionAtTimestamp) {
        JsonObject blueprintVersion = blueprintVersionAtTimestamp.jsonObject;
        return migrateBlueprintVersion(blueprintVersion);
    }

    /**
     * Mutates and returns the given object. The plugin cleanup runs before the already-migrated
     * check, so even a version that already has tabs loses its plugin-action components. Reading
     * id.blueprintId and id.versionId assumes both are present as strings.
     */
    public static JsonObject migrateBlueprintVersion(JsonObject blueprintVersion) {
        blueprintVersion = migrateBlueprintVersionForPlugins(blueprintVersion);

        // Check if the bp version has already been migrated
        String blueprintId = blueprintVersion.get("id").getAsJsonObject().get("blueprintId").getAsString();
        String versionId = blueprintVersion.get("id").getAsJsonObject().get("versionId").getAsString();
        // This is read before any views are added. It decides whether each Daltetra card gets a
        // component.
        boolean daltetraItemFieldExists =
            MigrationJsonUtils.getObjectSubpath(blueprintVersion, "fieldDefinitions", "daltetra_item").isPresent();
        // A present uiDefinition.tabs marks a version as already migrated, so a second run leaves
        // the tab layout untouched instead of adding duplicate views such as "attachments_2".
        if (MigrationJsonUtils.getObjectSubpath(blueprintVersion, "uiDefinition", "tabs").isPresent()) {
            return blueprintVersion;
        }
        if (listBpsToNotMigrate.contains(blueprintId)) {
            return blueprintVersion;
        }
        if (listDefaultBpsToNotMigrate.contains(blueprintId) && versionId.equals("bv.system.default")) {
            return blueprintVersion;
        }

        // Create new views and new tabs
        JsonObject views = MigrationJsonUtils.getObjectSubpath(blueprintVersion, "uiDefinition", "views")
            .orElse(new JsonObject());
        // Gson keeps insertion order, so tabs appear in the order they are added here. Tab keys
        // are fixed names even when the matching view id received a numeric suffix.
        JsonObject tabs = new JsonObject();

        // The overview tab reuses the existing artifact page view rather than creating a new one;
        // a missing or blank id means no overview tab and, later, no "overview" entry in either
        // order list.
        String artifactPageViewId =
            MigrationJsonUtils.getStringSubpath(blueprintVersion, "uiDefinition", "artifactPageViewId").orElse(null);
        // Add overview
        if (StringUtils.isNotBlank(artifactPageViewId)) {
            tabs.add("overview", createCustomTab(artifactPageViewId, "Overview", "view_list"));
        }

        // Add system.workflow if there is a workflow
        if (blueprintVersionHasWorkflow(blueprintVersion)) {
            tabs.add("system.workflow", createSystemTab("system.workflow", "Workflow", "checklist"));
        }

        // Add attachments
        String attachmentsViewId = findFirstAvailableViewId(views, "attachments");
        views.add(attachmentsViewId, createView("attachments", "Attachments"));
        tabs.add("attachments", createCustomTab(attachmentsViewId, "Attachments", "attachment"));

        // Add system.timeline
        tabs.add("system.timeline", createSystemTab("system.timeline", "Timeline", "view_timeline"));

        // Add system.role-assignments
        tabs.add("system.role-assignments",
            createSystemTab("system.role-assignments", "Role assignments", "user_attributes"));

        // Add Source objects
        if (isGovern(blueprintId)) {
            // Never null here, since every id accepted by isGovern is a key of the
            // govern-to-Daltetra map.
            String daltetraBlueprintId = governBlueprintIdToDaltetraBlueprintId(blueprintId);
            String sourceObjectsViewId = findFirstAvailableViewId(views, "source-objects");
            views.add(sourceObjectsViewId,
                createDaltetraViewCard("source-objects",
                    daltetraBlueprintId,
                    "Source objects",
                    daltetraItemFieldExists,
                    blueprintId,
                    versionId));
            tabs.add("source-objects", createCustomTab(sourceObjectsViewId, "Source objects", "anchor"));
        }

        // Add Governance settings
        if (isGovernWithGovernanceSettings(blueprintId)) {
            String daltetraBlueprintId = governBlueprintIdToDaltetraBlueprintId(blueprintId);
            String governanceSettingsViewId = findFirstAvailableViewId(views, "governance-settings");
            views.add(governanceSettingsViewId,
                createDaltetraViewCard("governance-settings",
                    daltetraBlueprintId,
                    "Governance settings",
                    daltetraItemFieldExists,
                    blueprintId,
                    versionId));
            tabs.add("governance-settings", createCustomTab(governanceSettingsViewId, "Governance settings", "table"));
        }

        // Add Deployments
        if (isGovernDeployable(blueprintId)) {
            String daltetraBlueprintId = governBlueprintIdToDaltetraBlueprintId(blueprintId);
            String deploymentsViewId = findFirstAvailableViewId(views, "deployments");
            views.add(deploymentsViewId,
                createDaltetraViewCard("deployments",
                    daltetraBlueprintId,
                    "Deployments",
                    daltetraItemFieldExists,
                    blueprintId,
                    versionId));
            tabs.add("deployments", createCustomTab(deploymentsViewId, "Deployments", "rocket_launch"));
        }

        // Add Model metrics
        if (isGovernWithMetrics(blueprintId)) {
            String daltetraBlueprintId = governBlueprintIdToDaltetraBlueprintId(blueprintId);
            String modelMetricsViewId = findFirstAvailableViewId(views, "model-metrics");
            views.add(modelMetricsViewId,
                createDaltetraViewCard("model-metrics",
                    daltetraBlueprintId,
                    "Model metrics",
                    daltetraItemFieldExists,
                    blueprintId,
                    versionId));
            tabs.add("model-metrics", createCustomTab(modelMetricsViewId, "Model metrics", "auto_graph"));
        }

        // Update blueprint version structure
        blueprintVersion.getAsJsonObject("uiDefinition").add("views", views);
        blueprintVersion.getAsJsonObject("uiDefinition").add("tabs", tabs);
        blueprintVersion.getAsJsonObject("uiDefinition").addProperty("customRightPanel", true);
        // Both order lists are computed before artifactPageViewId is removed, because
        // blueprintVersionHasOverview reads that field; removing it first would drop "overview"
        // from both lists.
        blueprintVersion.getAsJsonObject("uiDefinition")
            .add("artifactStructureTabIds", getArtifactStructureTabOrder(blueprintVersion));
        blueprintVersion.getAsJsonObject("uiDefinition")
            .add("rightPanelTabIds", getRightPanelTabOrder(blueprintVersion));
        blueprintVersion.getAsJsonObject("uiDefinition").remove("artifactPageViewId");

        return blueprintVersion;
    }

    /**
     * Returns null for any id outside the four govern blueprints; callers only use it after
     * isGovern has accepted the id.
     */
    private static String governBlueprintIdToDaltetraBlueprintId(String governBlueprintId) {
        Map<String, String> mapGovernToDaltetra = Map.of(
            "bp.system.govern_project",
            "bp.system.daltetra_project",
            "bp.system.govern_bundle",
            "bp.system.daltetra_bundle",
            "bp.system.govern_model",
            "bp.system.daltetra_saved_model",
            "bp.system.govern_model_version",
            "bp.system.daltetra_saved_model_version");
        return mapGovernToDaltetra.get(governBlueprintId);
    }

    private static boolean isGovern(String blueprintId) {
        List<String> bps = List.of("bp.system.govern_project",
            "bp.system.govern_bundle",
            "bp.system.govern_model",
            "bp.system.govern_model_version");
        return bps.contains(blueprintId);
    }

    private static boolean isGovernWithGovernanceSettings(String blueprintId) {
        List<String> bps = List.of("bp.system.govern_project", "bp.system.govern_model");
        return bps.contains(blueprintId);
    }

    private static boolean isGovernDeployable(String blueprintId) {
        List<String> bps = List.of("bp.system.govern_bundle", "bp.system.govern_model_version");
        return bps.contains(blueprintId);
    }

    private static boolean isGovernWithMetrics(String blueprintId) {
        return blueprintId.equals("bp.system.govern_model_version");
    }

    /**
     * A missing workflowDefinition or stepDefinitions counts as an empty list, so no workflow tab
     * is added.
     */
    private static boolean blueprintVersionHasWorkflow(JsonObject blueprintVersion) {
        JsonArray steps = MigrationJsonUtils.getArraySubpath(blueprintVersion, "workflowDefinition", "stepDefinitions")
            .orElse(new JsonArray());
        return !steps.isEmpty();
    }

    /**
     * Uses the same blank test as the overview tab creation, so the order lists include "overview"
     * exactly when that tab was added.
     */
    private static boolean blueprintVersionHasOverview(JsonObject blueprintVersion) {
        return StringUtils.isNotBlank(
            MigrationJsonUtils.getStringSubpath(blueprintVersion, "uiDefinition", "artifactPageViewId").orElse(""));
    }

    /**
     * The "=" entries act as group separators. A separator after attachments appears only when
     * there is a govern section, while the others are always added. For govern_model_version with
     * an overview and a workflow, the result is [overview, system.workflow, attachments, =,
     * source-objects, model-metrics, deployments, =, system.role-assignments, =, system.timeline].
     * For a plain blueprint with neither, it is [attachments, =, system.role-assignments, =,
     * system.timeline].
     */
    private static List<String> buildLeftMenuOrderList(boolean withSourceObjects,
        boolean withDeployments,
        boolean withModelMetrics,
        boolean withGovernanceSettings,
        boolean hasOverview,
        boolean hasWorkflow) {
        List<String> list = new ArrayList<>();
        if (hasOverview) {
            list.add("overview");
        }
        if (hasWorkflow) {
            list.add("system.workflow");
        }
        list.add("attachments");
        if (withSourceObjects || withDeployments || withModelMetrics) {
            list.add("=");
        }
        if (withSourceObjects) {
            list.add("source-objects");
        }
        if (withModelMetrics) {
            list.add("model-metrics");
        }
        if (withDeployments) {
            list.add("deployments");
        }
        list.add("=");
        if (withGovernanceSettings) {
            list.add("governance-settings");
        }
        list.add("system.role-assignments");
        list.add("=");
        list.add("system.timeline");
        return list;
    }

    /**
     * Lists only overview and the govern cards, in the same relative order as the left menu, with
     * no separators; for a plain blueprint without an overview the list is empty.
     */
    private static List<String> buildRightPanelOrderList(boolean withSourceObjects,
        boolean withDeployments,
        boolean withModelMetrics,
        boolean hasOverview) {
        List<String> list = new ArrayList<>();
        if (hasOverview) {
            list.add("overview");
        }
        if (withSourceObjects) {
            list.add("source-objects");
        }
        if (withModelMetrics) {
            list.add("model-metrics");
        }
        if (withDeployments) {
            list.add("deployments");
        }
        return list;
    }

    /**
     * Takes each flag from the same predicates used when the tabs were created, so every id in the
     * order list has a matching tab.
     */
    private static JsonArray getArtifactStructureTabOrder(JsonObject blueprintVersion) {
        String blueprintId = blueprintVersion.get("id").getAsJsonObject().get("blueprintId").getAsString();
        List<String> list = buildLeftMenuOrderList(isGovern(blueprintId),
            isGovernDeployable(blueprintId),
            isGovernWithMetrics(blueprintId),
            isGovernWithGovernanceSettings(blueprintId),
            blueprintVersionHasOverview(blueprintVersion),
            blueprintVersionHasWorkflow(blueprintVersion));
        return JSON.toJsonArray(list);
    }

    private static JsonArray getRightPanelTabOrder(JsonObject blueprintVersion) {
        String blueprintId = blueprintVersion.get("id").getAsJsonObject().get("blueprintId").getAsString();
        List<String> list = buildRightPanelOrderList(isGovern(blueprintId),
            isGovernDeployable(blueprintId),
            isGovernWithMetrics(blueprintId),
            blueprintVersionHasOverview(blueprintVersion));
        return JSON.toJsonArray(list);
    }

    /**
     * The inner component's type is the given kind, for example "attachments", and it repeats the
     * view label; both descriptions are empty.
     */
    private static JsonObject createView(String viewComponentType, String label) {
        JsonObject view = new JsonObject();
        view.addProperty("label", label);
        view.addProperty("description", "");

        JsonObject viewComponent = new JsonObject();
        viewComponent.addProperty("type", viewComponentType);
        viewComponent.addProperty("label", label);
        viewComponent.addProperty("description", "");
        view.add("viewComponent", viewComponent);

        return view;
    }

    /**
     * Appends "_2", "_3" and so on until the id is unused; with "attachments" and "attachments_2"
     * already present it returns "attachments_3". A free base id is returned unchanged, and "_1"
     * is never produced.
     */
    private static String findFirstAvailableViewId(JsonObject views, String viewId) {
        int suffix = 2;
        String currentViewId = viewId;
        while (views.has(currentViewId)) {
            currentViewId = viewId + "_" + (suffix++);
        }
        return currentViewId;
    }

    /**
     * The big card points at the view with the same id ("source-objects", etc.) on the matching
     * Daltetra blueprint, shown read-only through the daltetra_item field.
     */
    private static JsonObject createDaltetraViewCard(String daltetraViewId,
        String daltetraBlueprintId,
        String label,
        boolean daltetraItemFieldExists,
        String blueprintId,
        String versionId) {
        JsonObject view = new JsonObject();
        view.addProperty("label", label);
        view.addProperty("description", "");

        // Without the daltetra_item field, the view keeps only its label and description and has no
        // viewComponent.
        if (daltetraItemFieldExists) {
            JsonObject viewComponent = new JsonObject();
            viewComponent.addProperty("type", "card-reference-field");
            viewComponent.addProperty("label", label);
            viewComponent.addProperty("fieldId", "daltetra_item");
            viewComponent.addProperty("displayFieldLabel", false);
            viewComponent.addProperty("readOnly", true);
            viewComponent.addProperty("description", "");

            JsonArray bigCardViews = new JsonArray();
            JsonObject bigCardView = new JsonObject();
            bigCardView.addProperty("blueprintId", daltetraBlueprintId);
            bigCardView.addProperty("viewId", daltetraViewId);
            bigCardViews.add(bigCardView);
            viewComponent.add("bigCardViews", bigCardViews);

            view.add("viewComponent", viewComponent);
        } else {
            logger.warnV("Field daltetra_item does not exist in the blueprint version definition while migrating %s.%s",
                blueprintId,
                versionId);
        }

        return view;
    }

    /**
     * A custom tab renders a view from uiDefinition.views through its viewId, so the view id
     * passed in must match a key in the views object.
     */
    private static JsonObject createCustomTab(String viewId, String label, String icon) {
        JsonObject tab = new JsonObject();
        tab.addProperty("type", "custom");
        tab.addProperty("label", label);
        tab.addProperty("icon", icon);
        tab.addProperty("viewId", viewId);
        return tab;
    }

    /**
     * A system tab has no viewId; its type equals its own tab key, such as "system.timeline".
     */
    private static JsonObject createSystemTab(String type, String label, String icon) {
        JsonObject tab = new JsonObject();
        tab.addProperty("type", type);
        tab.addProperty("label", label);
        tab.addProperty("icon", icon);
        return tab;
    }

    /**
     * Rebuilds the views object entry by entry. Entries whose value is not a JSON object are left
     * out of the rebuilt object, while object entries keep their keys and order.
     */
    private static JsonObject migrateBlueprintVersionForPlugins(JsonObject blueprintVersion) {
        JsonObject views =
            MigrationJsonUtils.getObjectSubpath(blueprintVersion, "uiDefinition", "views").orElse(null);
        if (views == null) {
            return blueprintVersion;
        }

        JsonObject newViews = new JsonObject();
        views.entrySet().forEach(entry -> {
            if (entry.getValue() != null && entry.getValue().isJsonObject()) {
                newViews.add(entry.getKey(), migrateView(entry.getValue().getAsJsonObject()));
            }
        });

        blueprintVersion.getAsJsonObject("uiDefinition").add("views", newViews);
        return blueprintVersion;
    }

    /**
     * A view without an object viewComponent is returned as is. If its top-level component is a
     * plugin-action, migrateViewComponent returns null, and Gson stores that as a JSON null value.
     */
    private static JsonObject migrateView(JsonObject view) {
        JsonObject viewComponent =
            MigrationJsonUtils.getObjectSubpath(view, "viewComponent").orElse(null);
        if (viewComponent == null) {
            return view;
        }

        JsonObject migratedViewComponent = migrateViewComponent(viewComponent);

        view.add("viewComponent", migratedViewComponent);

        return view;
    }

    /**
     * Walks containers recursively through layout.viewComponents. Nested plugin-action components
     * are removed from their parent's list because their null result is filtered out below.
     * Non-object entries of that list are dropped as well.
     */
    private static JsonObject migrateViewComponent(JsonObject viewComponent) {

        if (MigrationJsonUtils.getStringSubpath(viewComponent, "type").orElse("").equals("container")) {
            JsonArray viewComponents =
                MigrationJsonUtils.getArraySubpath(viewComponent, "layout", "viewComponents").orElse(null);
            // A container without a layout.viewComponents array is returned unchanged, since there
            // are no children to clean.
            if (viewComponents == null) {
                return viewComponent;
            }

            JsonArray newViewComponents = new JsonArray();
            for (JsonElement component : viewComponents) {
                if (component.isJsonObject()) {
                    JsonObject migratedViewComponent = migrateViewComponent(component.getAsJsonObject());
                    if (migratedViewComponent != null) {
                        newViewComponents.add(migratedViewComponent);
                    }
                }
            }

            viewComponent.getAsJsonObject("layout").add("viewComponents", newViewComponents);
        }

        // Checked after the container branch, so a component is removed only when its own type is
        // "plugin-action"; containers are kept with their cleaned children.
        if (MigrationJsonUtils.getStringSubpath(viewComponent, "type").orElse("").equals("plugin-action")) {
            return null;
        }

        return viewComponent;
    }

}
