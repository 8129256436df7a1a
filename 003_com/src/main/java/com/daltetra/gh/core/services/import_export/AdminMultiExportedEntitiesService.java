/*
 * Parses exported JSON, either a multi-export container or an older single-entity export, into a
 * MultiExportContainer, migrating each raw entity from the export's recorded version through the
 * migration service. It also imports merged containers into the instance inside a write
 * transaction. Import first rejects duplicate IDs, then runs five stages in a fixed order:
 * instance actions, blueprints, blueprint versions, custom pages, migration paths. Each stage
 * delegates to an admin service, with or without auth checks, and returns summary messages. When a
 * stage fails, its error is wrapped together with the messages of the stages that already
 * finished, and no later stage runs.
 */
package com.daltetra.gh.core.services.import_export;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.import_export.ExportedEntity;
import com.daltetra.gh.core.models.import_export.ImportSource;
import com.daltetra.gh.core.models.import_export.MergedExportedEntities;
import com.daltetra.gh.core.models.import_export.MultiExportContainer;
import com.daltetra.gh.core.models.import_export.MultiImportSettings;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.services.actions.IAdminActionService;
import com.daltetra.gh.core.services.blueprints.IAdminBlueprintsService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.custom_pages.IAdminCustomPagesService;
import com.daltetra.gh.core.services.migration_paths.IAdminBlueprintVersionMigrationPathsService;
import com.daltetra.gh.core.services.utils.BlueprintVersionsDependencySortHelper;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminMultiExportedEntitiesService implements IAdminMultiExportedEntitiesService {

    /**
     * Used only to list the stored blueprint versions, which drive the origin-version checks and
     * the dependency sort in importBlueprintVersions.
     */
    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private IAdminActionService adminActionService;

    @Autowired
    private IAdminBlueprintsService adminBlueprintsService;

    @Autowired
    private IAdminCustomPagesService adminCustomPagesService;

    @Autowired
    private IAdminBlueprintVersionMigrationPathsService adminBlueprintVersionMigrationPathsService;

    /**
     * Every parse path goes through this service, so entities reach the import stages already
     * converted to the current format.
     */
    @Autowired
    private IExportedEntityMigrationService exportedEntityMigrationService;

    /**
     * API import passes upsert=false, always checks authorization and sends no plugin id.
     */
    @Override
    @GHWriteTransaction
    public InfoMessages importEntitiesByAPI(AuthCtx authCtx, List<MultiExportContainer> entities) throws IOException, MultiImportException {
        return importEntities(authCtx, MergedExportedEntities.from(entities), ImportSource.API, null, false, true);
    }

    @Override
    @GHWriteTransaction
    public InfoMessages importEntitiesByPlugin(@Nullable AuthCtx authCtx, List<MultiExportContainer> entities, String pluginId, boolean checkAuth) throws IOException, MultiImportException {
        // Plugin import passes upsert=true and lets the caller choose checkAuth. With checkAuth
        // false, authCtx may be null; the _NoCheck calls for blueprint versions and migration
        // paths still receive it.
        return importEntities(authCtx, MergedExportedEntities.from(entities), ImportSource.PLUGIN, pluginId, true, checkAuth);
    }

    /**
     * Reads each of the five entity lists from the "entities" object, migrating every element from
     * the container's own dssVersion. An absent list becomes empty.
     */
    @Override
    public MultiExportContainer parseAndMigrateMultiExportContainer(JsonObject jsonObject) throws IOException {
        ValidatorUtils.validateThat(MultiExportContainer.matches(jsonObject), "The json object is not a MultiExportContainer");

        JsonObject entityRoot = jsonObject.getAsJsonObject("entities");
        // This is the version the entities were exported with. It is the starting point for
        // migration, unlike the version stamped on the result below.
        long dssVersion = jsonObject.getAsJsonPrimitive("dssVersion").getAsLong();

        MultiExportContainer multiExportContainer = new MultiExportContainer();
        // The result is stamped with the running application's version because its entities have
        // just been migrated to it. Re-parsing the result would then start migration from the
        // current version.
        multiExportContainer.dssVersion = Long.parseLong(DKUApp.getDSSVersion().conf_version);
        // Null when the input has no settings object.
        multiExportContainer.settings = parseMultiImportSettings(jsonObject);
        multiExportContainer.entities.instanceActions.addAll(multiExportExtractAndMigrateListOf(entityRoot, "instanceActions", InstanceAction.class, dssVersion));
        multiExportContainer.entities.blueprints.addAll(multiExportExtractAndMigrateListOf(entityRoot, "blueprints", Blueprint.class, dssVersion));
        multiExportContainer.entities.blueprintVersions.addAll(multiExportExtractAndMigrateListOf(entityRoot, "blueprintVersions", BlueprintVersionExport.class, dssVersion));
        multiExportContainer.entities.customPages.addAll(multiExportExtractAndMigrateListOf(entityRoot, "customPages", CustomPage.class, dssVersion));
        multiExportContainer.entities.migrationPaths.addAll(multiExportExtractAndMigrateListOf(entityRoot, "migrationPaths", BlueprintVersionMigrationPath.class, dssVersion));
        return multiExportContainer;
    }

    /**
     * Returns an empty list when the key is missing or is not an array, and silently skips array
     * elements that are not JSON objects. The list comes from Stream.toList and is unmodifiable,
     * so callers copy it with addAll.
     */
    private <T> List<T> multiExportExtractAndMigrateListOf(JsonObject entityRoot, String path, Class<T> clazz, long version) throws IOException {
        if (entityRoot.has(path) && entityRoot.get(path).isJsonArray()) {
            try {
                return StreamSupport.stream(entityRoot.get(path).getAsJsonArray().spliterator(), false)
                        .filter(jsonElement -> jsonElement.isJsonObject())
                        .map(jsonElement -> {
                            try {
                                // The migration call throws a checked IOException, which a stream
                                // lambda cannot throw directly. It is wrapped here and unwrapped
                                // below.
                                return exportedEntityMigrationService.migrateRawEntity(jsonElement.getAsJsonObject(), version, clazz);
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                        })
                        .toList();
            } catch (UncheckedIOException e) {
                // Rethrows the original IOException, so callers see the declared checked exception
                // rather than the unchecked wrapper.
                throw e.getCause();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Yields null both when "settings" is absent and when it holds a non-object such as an array
     * or primitive.
     */
    private @Nullable MultiImportSettings parseMultiImportSettings(JsonObject jsonObject) {
        if (jsonObject.has("settings")) {
            JsonElement settings = jsonObject.get("settings");

            if (settings != null && settings.isJsonObject()) {
                return JSON.parse(settings.getAsJsonObject(), MultiImportSettings.class);
            }
        }
        return null;
    }

    /**
     * Recognises one legacy entity kind by the keys present and returns a container holding it
     * plus any bundled migration paths, or null for an unrecognised shape.
     */
    @Override
    public @Nullable MultiExportContainer parseAndMigrateLegacyExport(JsonObject jsonObject) throws IOException {
        // A wrapped legacy export keeps its entity under "entity" alongside a dssVersion. A bare
        // export is the entity itself.
        JsonObject entityRoot = ExportedEntity.matches(jsonObject) ? jsonObject.getAsJsonObject("entity") : jsonObject;
        long dssVersion = ExportedEntity.matches(jsonObject) ? jsonObject.get("dssVersion").getAsLong() : 12199L; // default version for unwrapped legacy exports


        MultiExportContainer multiExportContainer = MultiExportContainer.buildEmpty();

        // The order of these checks decides the kind. An object with a "blueprintVersion" key is
        // treated as a blueprint version even if it also has "blueprint" or migration-path keys.
        if (entityRoot.has("blueprintVersion")) {
            // Receives the whole input, not entityRoot, so the migration service does its own
            // unwrapping.
            multiExportContainer.entities.blueprintVersions.add(exportedEntityMigrationService.unwrapAndMigrateExportedEntity(jsonObject, BlueprintVersionExport.class));

            if (entityRoot.has("migrationPaths") && entityRoot.get("migrationPaths").isJsonArray()) {
                multiExportContainer.entities.migrationPaths.addAll(multiExportExtractAndMigrateListOf(entityRoot, "migrationPaths", BlueprintVersionMigrationPath.class, dssVersion));
            }
        } else if (entityRoot.has("blueprint")) {
            // Unlike the other branches, the blueprint is taken from entityRoot and migrated as a
            // raw entity using the version resolved above.
            multiExportContainer.entities.blueprints.add(exportedEntityMigrationService.migrateRawEntity(entityRoot.get("blueprint").getAsJsonObject(), dssVersion, Blueprint.class));

            // Legacy blueprint exports can bundle their versions, and each bundled version can
            // carry its own migration paths.
            if (entityRoot.has("blueprintVersionsWithOriginVersionId") && entityRoot.get("blueprintVersionsWithOriginVersionId").isJsonArray()) {
                JsonArray blueprintVersionsWithOriginVersionIdAsJSON = entityRoot.get("blueprintVersionsWithOriginVersionId").getAsJsonArray();
                multiExportContainer.entities.blueprintVersions.addAll(multiExportExtractAndMigrateListOf(entityRoot, "blueprintVersionsWithOriginVersionId", BlueprintVersionExport.class, dssVersion));

                for (JsonElement bpv : blueprintVersionsWithOriginVersionIdAsJSON) {
                    // Collects the migration paths nested inside each bundled version. A version
                    // without a "migrationPaths" array contributes nothing.
                    multiExportContainer.entities.migrationPaths.addAll(multiExportExtractAndMigrateListOf(bpv.getAsJsonObject(), "migrationPaths", BlueprintVersionMigrationPath.class, dssVersion));
                }
            }
            // Migration paths at the blueprint level are added after the nested ones.
            multiExportContainer.entities.migrationPaths.addAll(multiExportExtractAndMigrateListOf(entityRoot, "migrationPaths", BlueprintVersionMigrationPath.class, dssVersion));

        } else if (entityRoot.has("blueprintVersionIdFrom") && entityRoot.has("blueprintVersionIdTo")) {
            // Requires both endpoint keys. An object with only one of them falls through to the
            // custom-page check or is rejected.
            BlueprintVersionMigrationPath blueprintVersionMigrationPath = exportedEntityMigrationService.unwrapAndMigrateExportedEntity(jsonObject, BlueprintVersionMigrationPath.class);
            multiExportContainer.entities.migrationPaths.add(blueprintVersionMigrationPath);

        } else if (entityRoot.has("type") && entityRoot.get("type").isJsonPrimitive() && entityRoot.get("type").getAsJsonPrimitive().isString()
                && CustomPage.getAllCustomPageTypes().contains(entityRoot.get("type").getAsString())) {
            // Reached only when "type" is a string naming a known custom page type.
            CustomPage customPage = exportedEntityMigrationService.unwrapAndMigrateExportedEntity(jsonObject, CustomPage.class);
            multiExportContainer.entities.customPages.add(customPage);
        } else {
            // unknown object
            return null;
        }

        // Holds exactly one primary entity plus any migration paths found with it.
        return multiExportContainer;
    }

    /**
     * Counts IDs per entity kind across all merged containers. It throws one ValidationException
     * that lists every kind with repeats, so the caller sees all of them at once. Blueprint
     * versions are keyed by the string form of their composite id.
     */
    private void ensureNoDuplicates(MergedExportedEntities exportContainer) {
        Map<String, Long> instanceActionCounts = exportContainer.instanceActionsWithSettings.stream()
                .collect(Collectors.groupingBy(action -> action.first.id, Collectors.counting()));

        Map<String, Long> blueprintCounts = exportContainer.blueprintsWithSettings.stream()
                .collect(Collectors.groupingBy(bp -> bp.first.id, Collectors.counting()));

        Map<String, Long> blueprintVersionCounts = exportContainer.blueprintVersionsWithSettings.stream()
                .collect(Collectors.groupingBy(bpv -> bpv.first.blueprintVersion.id.toString(), Collectors.counting()));

        Map<String, Long> customPageCounts = exportContainer.customPagesWithSettings.stream()
                .collect(Collectors.groupingBy(cp -> cp.first.id, Collectors.counting()));

        Map<String, Long> migrationPathCounts = exportContainer.migrationPathsWithSettings.stream()
                .collect(Collectors.groupingBy(mp -> mp.first.id, Collectors.counting()));

        // For example, blueprint "a" appearing twice and custom page "p" appearing twice give
        // "Duplicate IDs found across imported containers: blueprints [a]; custom pages [p]".
        List<String> duplicateMessages = new ArrayList<>();

        buildDuplicatesMessage("instance actions", instanceActionCounts).ifPresent(duplicateMessages::add);
        buildDuplicatesMessage("blueprints", blueprintCounts).ifPresent(duplicateMessages::add);
        buildDuplicatesMessage("blueprint versions", blueprintVersionCounts).ifPresent(duplicateMessages::add);
        buildDuplicatesMessage("custom pages", customPageCounts).ifPresent(duplicateMessages::add);
        buildDuplicatesMessage("migration paths", migrationPathCounts).ifPresent(duplicateMessages::add);

        if (!duplicateMessages.isEmpty()) {
            throw new ValidationException("Duplicate IDs found across imported containers: " + String.join("; ", duplicateMessages));
        }
    }

    /**
     * Keeps IDs seen more than once, sorted so the message does not depend on map order. Counts
     * {b=2, a=3, c=1} for "blueprints" give "blueprints [a, b]". When nothing repeats, the result
     * is empty.
     */
    private Optional<String> buildDuplicatesMessage(String entityType, Map<String, Long> counts) {
        List<String> duplicates = counts.entrySet().stream()
                .filter(entry -> entry.getValue() > 1)
                .map(Map.Entry::getKey)
                .sorted()
                .toList();

        if (!duplicates.isEmpty()) {
            return Optional.of(entityType + " [" + String.join(", ", duplicates) + "]");
        }

        return Optional.empty();
    }

    /**
     * Shared by both public entry points. The upsert and checkAuth flags pass unchanged to every
     * stage.
     */
    private InfoMessages importEntities(@Nullable AuthCtx authCtx, MergedExportedEntities exportedEntities, ImportSource importSource, @Nullable String pluginId, boolean upsert, boolean checkAuth) throws IOException, MultiImportException {
        // Runs before anything is written and outside the try below, so a duplicate fails as a
        // plain ValidationException with no partial messages.
        ensureNoDuplicates(exportedEntities);

        logger.debug(() -> String.format("Starting import of objects with source %s (pluginId: %s)", importSource, pluginId));

        InfoMessages messages = new InfoMessages();

        // Stages run one after another, and each later stage starts only once the earlier stages
        // have finished writing.
        try {
            InfoMessage result = importInstanceActions(authCtx, exportedEntities, importSource, pluginId, upsert, checkAuth);
            if (result != null) {
                messages.addMessage(result);
            }

            result = importBlueprints(authCtx, exportedEntities, importSource, pluginId, upsert, checkAuth);
            if (result != null) {
                messages.addMessage(result);
            }

            // Besides the stage failure wrapped below, this call can throw IOException or an
            // origin-version NotFoundException from the checks it performs before its own try.
            // Those propagate unwrapped, without the messages of the earlier stages.
            result = importBlueprintVersions(authCtx, exportedEntities, importSource, pluginId, upsert, checkAuth);
            if (result != null) {
                messages.addMessage(result);
            }

            result = importCustomPages(authCtx, exportedEntities, importSource, pluginId, upsert, checkAuth);
            if (result != null) {
                messages.addMessage(result);
            }

            List<InfoMessage> migrationPathResults = importMigrationPaths(authCtx, exportedEntities, importSource, pluginId, upsert, checkAuth);
            for (InfoMessage infoMessage : migrationPathResults) {
                messages.addMessage(infoMessage);
            }
        } catch (MultiImportException.SingleException e) {
            throw new MultiImportException(messages, e);
        }

        // A run with nothing to import still returns one INFO message rather than an empty list.
        if (messages.isEmpty()) {
            messages.addMessage(new InfoMessage(InfoMessage.Severity.INFO, "Nothing imported", ""));
        }

        return messages;
    }

    /**
     * Collects each imported id followed by a newline. On any exception it appends the exception
     * message to the ids done so far and throws an ERROR SingleException. A null exception message
     * appends the text "null". It returns null when the list was empty.
     */
    private @Nullable InfoMessage importInstanceActions(AuthCtx authCtx, MergedExportedEntities resolvedMergedExportedEntities, ImportSource importSource, @Nullable String pluginId, boolean upsert, boolean checkAuth) throws MultiImportException.SingleException {
        StringBuilder messageBuilder = new StringBuilder();
        try {
            for (Pair<InstanceAction, MultiImportSettings> instanceActionWithSettings : resolvedMergedExportedEntities.instanceActionsWithSettings) {
                InstanceAction instanceAction = instanceActionWithSettings.first;
                logger.debug(() -> "Importing instance action " + instanceAction.id);
                // With checkAuth off, the _NoCheck variant runs without any authorization context.
                if (checkAuth) {
                    adminActionService.importInstanceAction(authCtx, instanceAction, importSource, pluginId, upsert);
                }
                else {
                    adminActionService.importInstanceAction_NoCheck(instanceAction, importSource, pluginId, upsert);
                }

                messageBuilder.append(String.format("%s\n", instanceAction.id));
            }
        } catch (Exception e) {
            messageBuilder.append(e.getMessage());
            throw new MultiImportException.SingleException(new InfoMessage(InfoMessage.Severity.ERROR, "Error importing Instance Actions", messageBuilder.toString()));
        }
        if (!messageBuilder.isEmpty()) {
            return new InfoMessage(InfoMessage.Severity.SUCCESS, "Imported Instance Actions", messageBuilder.toString());
        }

        return null;
    }

    /**
     * Follows the same collect, fail and return-null pattern as importInstanceActions, applied to
     * blueprints.
     */
    private @Nullable InfoMessage importBlueprints(AuthCtx authCtx, MergedExportedEntities resolvedMergedExportedEntities, ImportSource importSource, @Nullable String pluginId, boolean upsert, boolean checkAuth) throws MultiImportException.SingleException {
        StringBuilder messageBuilder = new StringBuilder();
        try {
            for (Pair<Blueprint, MultiImportSettings> blueprintWithSettings : resolvedMergedExportedEntities.blueprintsWithSettings) {
                Blueprint blueprint = blueprintWithSettings.first;
                logger.debug(() -> "Importing blueprint " + blueprint.id);
                if (checkAuth) {
                    adminBlueprintsService.importBlueprint(authCtx, blueprint, importSource, pluginId, upsert);
                }
                else {
                    adminBlueprintsService.importBlueprint_NoCheck(blueprint, importSource, pluginId, upsert);
                }
                messageBuilder.append(String.format("%s\n", blueprint.id));
            }
        } catch (Exception e) {
            messageBuilder.append(e.getMessage());
            throw new MultiImportException.SingleException(new InfoMessage(InfoMessage.Severity.ERROR, "Error importing Blueprints", messageBuilder.toString()));
        }
        if (!messageBuilder.isEmpty()) {
            return new InfoMessage(InfoMessage.Severity.SUCCESS, "Imported Blueprints", messageBuilder.toString());
        }

        return null;
    }

    private @Nullable InfoMessage importBlueprintVersions(AuthCtx authCtx,
            MergedExportedEntities resolvedMergedExportedEntities,
            ImportSource importSource,
            @Nullable String pluginId,
            boolean upsert,
            boolean checkAuth) throws IOException, MultiImportException.SingleException {

        StringBuilder messageBuilder = new StringBuilder();

        // We need to:
        //   - sort blueprints by dependency,
        //   - ensure ids are consistents
        //   - handle the case when the origin version is a blueprint version that doesn't exist/importing and when we have to ignore the errors
        Map<BlueprintVersionId, Pair<BlueprintVersionExport, MultiImportSettings>> versionsToSettings = resolvedMergedExportedEntities.blueprintVersionsWithSettings
                .stream()
                .collect(Collectors.toMap(pair -> pair.first.blueprintVersion.id, Function.identity()));

        // Stored versions take part both in origin lookups and in the dependency sort.
        List<BlueprintVersion> existingBlueprintVersions = blueprintsDataService.listBlueprintVersions()
                .stream()
                .map(enrichedBlueprintVersion -> enrichedBlueprintVersion.blueprintVersion)
                .toList();

        // A mutable set, so the ids of the versions being imported can be added below.
        Set<BlueprintVersionId> existingOrImportingBlueprintVersionIds = existingBlueprintVersions.stream()
                .map(bpv -> bpv.id)
                .collect(Collectors.toSet());

        // An origin counts as valid if it is already stored or is itself part of this import,
        // whatever the order they arrive in.
        existingOrImportingBlueprintVersionIds.addAll(versionsToSettings.keySet());

        // Rewrites originVersionId on each export before sorting. A missing origin either becomes
        // null, when ignoreOriginVersionErrors is set, or throws here before any version is
        // imported.
        for (Pair<BlueprintVersionExport, MultiImportSettings> blueprintVersionsWithSetting : resolvedMergedExportedEntities.blueprintVersionsWithSettings) {
            MultiImportSettings importSettings = blueprintVersionsWithSetting.second;
            BlueprintVersionExport blueprintVersionExport = blueprintVersionsWithSetting.first;

            blueprintVersionExport.originVersionId = prepareOriginVersionForBlueprintVersionImport(
                    blueprintVersionExport.blueprintVersion,
                    blueprintVersionExport.originVersionId,
                    importSettings.ignoreOriginVersionErrors,
                    existingOrImportingBlueprintVersionIds
            );
        }

        // After the sort, each export is mapped back through versionsToSettings to recover its own
        // import settings. This works because ids are unique, which ensureNoDuplicates already
        // guaranteed.
        List<Pair<BlueprintVersionExport, MultiImportSettings>> sortedBlueprintVersionExports = BlueprintVersionsDependencySortHelper.sortBlueprintVersionsWithOriginVersion(
                        resolvedMergedExportedEntities.blueprintVersionsWithSettings.stream().map(p -> p.first).toList(),
                        existingBlueprintVersions
                )
                .stream()
                .map(blueprintVersionExport -> blueprintVersionExport.blueprintVersion.id)
                .map(versionsToSettings::get)
                .toList();

        // Versions are imported in the sorted order.
        try {
            for (Pair<BlueprintVersionExport, MultiImportSettings> blueprintVersionExportWithSettings : sortedBlueprintVersionExports) {
                BlueprintVersionExport blueprintVersionExport = blueprintVersionExportWithSettings.first;
                MultiImportSettings importSettings = blueprintVersionExportWithSettings.second;

                logger.debug(() -> "Importing blueprint version " + blueprintVersionExport.blueprintVersion.id);

                // we add the blueprint version id to the signoffs configuration ids
                for (SignoffConfiguration signoffsConfiguration : CollectionUtils.emptyIfNull(blueprintVersionExport.signoffsConfigurations)) {
                    // Overwrites the version part of every signoff configuration id with the id of
                    // the version being imported, so the signoffs stay attached to it. A null
                    // signoff list is treated as empty.
                    signoffsConfiguration.id.blueprintVersionId = blueprintVersionExport.blueprintVersion.id;
                }

                // Each version uses its own container's settings for origin errors, role
                // validation and the resulting status.
                if (checkAuth) {
                    adminBlueprintsService.importBlueprintVersion(
                            authCtx,
                            blueprintVersionExport,
                            importSettings.ignoreOriginVersionErrors,
                            importSettings.rolesImportValidationBehavior,
                            importSettings.blueprintVersionStatus,
                            importSource,
                            pluginId,
                            upsert);
                }
                else {
                    // Even on the unchecked path the auth context is passed through.
                    adminBlueprintsService.importBlueprintVersion_NoCheck(
                            authCtx,
                            blueprintVersionExport,
                            importSettings.ignoreOriginVersionErrors,
                            importSettings.rolesImportValidationBehavior,
                            importSettings.blueprintVersionStatus,
                            importSource,
                            pluginId,
                            upsert);
                }

                // The id is recorded only after the import call returns, so the error text below
                // lists only completed versions.
                messageBuilder.append(String.format("%s\n", blueprintVersionExport.blueprintVersion.id));
            }
        } catch (Exception e) {
            // Failures after the sort, including those from the admin service, are reported with
            // the ids already imported in front.
            messageBuilder.append(e.getMessage());
            throw new MultiImportException.SingleException(new InfoMessage(InfoMessage.Severity.ERROR, "Error importing Blueprint Versions", messageBuilder.toString()));
        }
        if (!messageBuilder.isEmpty()) {
            return new InfoMessage(InfoMessage.Severity.SUCCESS, "Imported Blueprint Versions", messageBuilder.toString());
        }

        return null;
    }

    /**
     * Uses the same pattern as the other single-message stages. The visibility for each page comes
     * from the settings of the container it arrived in, and the success title is "Imported Custom
     * Page".
     */
    private @Nullable InfoMessage importCustomPages(AuthCtx authCtx, MergedExportedEntities resolvedMergedExportedEntities, ImportSource importSource, @Nullable String pluginId, boolean upsert, boolean checkAuth) throws MultiImportException.SingleException {
        StringBuilder messageBuilder = new StringBuilder();
        try {
            for (Pair<CustomPage, MultiImportSettings> customPageWithSettings : resolvedMergedExportedEntities.customPagesWithSettings) {
                CustomPage customPage = customPageWithSettings.first;
                MultiImportSettings importSettings = customPageWithSettings.second;
                logger.debug(() -> "Importing custom page " + customPage.id);
                if (checkAuth) {
                    adminCustomPagesService.importCustomPage(authCtx, customPage, importSettings.customPagesVisibility, importSource, pluginId, upsert);
                }
                else {
                    adminCustomPagesService.importCustomPage_NoCheck(customPage, importSettings.customPagesVisibility, importSource, pluginId, upsert);
                }
                messageBuilder.append(String.format("%s\n", customPage.id));
            }
        } catch (Exception e) {
            messageBuilder.append(e.getMessage());
            throw new MultiImportException.SingleException(new InfoMessage(InfoMessage.Severity.ERROR, "Error importing Custom Pages", messageBuilder.toString()));
        }
        if (!messageBuilder.isEmpty()) {
            return new InfoMessage(InfoMessage.Severity.SUCCESS, "Imported Custom Page", messageBuilder.toString());
        }

        return null;
    }

    /**
     * Can return up to two messages: SUCCESS for imported paths and WARNING for skipped ones. It
     * returns an empty list when there were no paths.
     */
    private List<InfoMessage> importMigrationPaths(AuthCtx authCtx, MergedExportedEntities resolvedMergedExportedEntities, ImportSource importSource, @Nullable String pluginId, boolean upsert, boolean checkAuth) throws MultiImportException.SingleException {
        List<InfoMessage> messages = new ArrayList<>();

        StringBuilder messageBuilderSuccess = new StringBuilder();
        StringBuilder messageBuilderWarning = new StringBuilder();
        try {
            for (Pair<BlueprintVersionMigrationPath, MultiImportSettings> migrationPathWithSettings : resolvedMergedExportedEntities.migrationPathsWithSettings) {
                BlueprintVersionMigrationPath migrationPath = migrationPathWithSettings.first;
                MultiImportSettings importSettings = migrationPathWithSettings.second;
                logger.debug(() -> "Importing migration path " + migrationPath.id);
                BlueprintVersionMigrationPath importedBlueprintVersionMigrationPath;
                if (checkAuth) {
                    // The blueprint id is taken from the path's source version. Behavior and
                    // status come from the path's own container settings.
                    importedBlueprintVersionMigrationPath = adminBlueprintVersionMigrationPathsService.importBlueprintVersionMigrationPath(authCtx, migrationPath, migrationPath.blueprintVersionIdFrom.blueprintId, importSettings.migrationPathImportBehavior, importSettings.migrationPathStatus, importSource, pluginId, upsert);
                }
                else {
                    importedBlueprintVersionMigrationPath = adminBlueprintVersionMigrationPathsService.importBlueprintVersionMigrationPath_NoCheck(authCtx, migrationPath, migrationPath.blueprintVersionIdFrom.blueprintId, importSettings.migrationPathImportBehavior, importSettings.migrationPathStatus, importSource, pluginId, upsert);
                }

                // a null result means the migration path was skipped
                if (importedBlueprintVersionMigrationPath == null) {
                    messageBuilderWarning.append(String.format("%s\n", migrationPath.id));
                } else {
                    messageBuilderSuccess.append(String.format("%s\n", migrationPath.id));
                }
            }
        } catch (Exception e) {
            // The error text joins the imported ids, then the skipped ids, then the exception
            // message.
            StringBuilder errorMessageBuilder = new StringBuilder();
            errorMessageBuilder.append(messageBuilderSuccess);
            errorMessageBuilder.append(messageBuilderWarning);
            errorMessageBuilder.append(e.getMessage());
            throw new MultiImportException.SingleException(new InfoMessage(InfoMessage.Severity.ERROR, "Error importing Migration Paths", errorMessageBuilder.toString()));
        }

        // Success and skipped messages are independent, so a run can produce both.
        if (!messageBuilderSuccess.isEmpty()) {
            messages.add(new InfoMessage(InfoMessage.Severity.SUCCESS, "Imported Migration Paths", messageBuilderSuccess.toString()));
        }

        if (!messageBuilderWarning.isEmpty()) {
            messages.add(new InfoMessage(InfoMessage.Severity.WARNING, "Skipped Migration Paths", messageBuilderWarning.toString()));
        }

        return messages;
    }

    /**
     * Returns the origin id unchanged when it is blank. Otherwise it looks the origin up within
     * the same blueprint as the version being imported. For a version of blueprint bp1 with origin
     * v1, the lookup key is BlueprintVersionId.build(bp1, v1). If that id is neither stored nor
     * being imported, the method returns null when errors are ignored and throws NotFoundException
     * otherwise.
     */
    private String prepareOriginVersionForBlueprintVersionImport(
            BlueprintVersion blueprintVersion,
            String originVersionId,
            boolean ignoreOriginVersionErrors,
            Set<BlueprintVersionId> existingOrImportingBlueprintVersionIds
    ) throws IOException {
        if (StringUtils.isNotBlank(originVersionId)) {
            BlueprintVersionId originBlueprintVersionId = BlueprintVersionId.build(blueprintVersion.id.blueprintId, originVersionId);

            if (!existingOrImportingBlueprintVersionIds.contains(originBlueprintVersionId)) {
                if (ignoreOriginVersionErrors) {
                    return null;
                } else {
                    throw new NotFoundException("Origin blueprint version not found: " + originVersionId);
                }
            }
        }
        return originVersionId;
    }

    /**
     * Shared by all stages for the debug traces of each imported entity.
     */
    private final static DKULogger logger = DKULogger.getLogger("gh.services.import-export.multi-exported-entities-service");
}
