package com.daltetra.gh.core.services.import_export.configs;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.backreference.BackreferenceFieldDefinition;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12200;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12400;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13300;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13300.BlueprintInfo;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13400;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14100;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14300;
import com.daltetra.gh.core.services.admin.migrations.MigrationV15000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV15100;
import com.daltetra.gh.core.services.admin.migrations.MigrationV15200;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.import_export.ExportedEntityMigrationService;
import com.daltetra.gh.core.services.import_export.IExportedEntityMigrationConfigService;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that defines the migration steps for the BlueprintVersionExport entity.
 */
@Service
public class BlueprintVersionExportMigrationConfigurationService implements IExportedEntityMigrationConfigService {
    @Autowired
    IBlueprintsDataService blueprintDataService;

    @Override
    public Class<?> getTargetClass() {
        return BlueprintVersionExport.class;
    }

    @Override
    public Map<Long, ExportedEntityMigrationService.EntityMigration> getMigrationSteps() {
        // Keys are the target versions, listed in ascending order, which ImmutableMap keeps. Each
        // step expects JSON already at the previous version. Only 13300 is an instance method
        // reference, because it reads the blueprints stored here.
        return new ImmutableMap.Builder<Long, ExportedEntityMigrationService.EntityMigration>()
                .put(12200L, BlueprintVersionExportMigrationConfigurationService::migrateBlueprintVersionWithOriginVersionIdAndSignoffConfigurationsToV12200)
                .put(12400L, BlueprintVersionExportMigrationConfigurationService::migrateBlueprintVersionExportToV12400)
                .put(13300L, this::migrateBlueprintVersionExportToV13300)
                .put(13400L, BlueprintVersionExportMigrationConfigurationService::migrateBlueprintVersionExportToV13400)
                .put(14000L, BlueprintVersionExportMigrationConfigurationService::migrateBlueprintVersionExportToV14000)
                .put(14100L, BlueprintVersionExportMigrationConfigurationService::migrateBlueprintVersionExportToV14100)
                .put(14300L, BlueprintVersionExportMigrationConfigurationService::migrateBlueprintVersionExportToV14300)
                .put(15000L, BlueprintVersionExportMigrationConfigurationService::migrateBlueprintVersionExportToV15000)
                .put(15100L, BlueprintVersionExportMigrationConfigurationService::migrateBlueprintVersionExportToV15100)
                .put(15200L, BlueprintVersionExportMigrationConfigurationService::migrateBlueprintVersionExportToV15200)
                .build();
    }

    /**
     * Migrate a BlueprintVersionWithOriginVersionIdAndSignoffConfigurations Json (in a BlueprintVersionExport Json) to v12200.
     * Pivot all signoffsHolders to signoffs
     */
    protected static JsonObject migrateBlueprintVersionWithOriginVersionIdAndSignoffConfigurationsToV12200(JsonObject blueprintVersionWithOriginVersionIdAndSignoffConfigurations) {
        // A missing id is passed on as null. Missing holders become an empty array, so
        // signoffsConfigurations is always written, even when empty.
        JsonObject blueprintVersionId = MigrationJsonUtils.getObjectSubpath(blueprintVersionWithOriginVersionIdAndSignoffConfigurations, "blueprintVersion", "id").orElse(null);
        JsonArray signoffConfigurationHolders = MigrationJsonUtils.getArraySubpath(blueprintVersionWithOriginVersionIdAndSignoffConfigurations, "signoffConfigurationHolders").orElse(new JsonArray());
        JsonArray signoffConfigurations = MigrationV12200.migrateSignoffConfigurationHoldersToSignoffConfigurations(blueprintVersionId, signoffConfigurationHolders);
        // The old key is dropped and the new one is spelled "signoffsConfigurations". Readers of
        // the migrated JSON depend on that exact name.
        blueprintVersionWithOriginVersionIdAndSignoffConfigurations.remove("signoffConfigurationHolders");
        blueprintVersionWithOriginVersionIdAndSignoffConfigurations.add("signoffsConfigurations", signoffConfigurations);
        return blueprintVersionWithOriginVersionIdAndSignoffConfigurations;
    }

    /**
     * Migrate a BlueprintVersionExport Json to v12400.
     * Migrating the reference view components of the blueprint version
     *
     * @param ancestor the ancestor json (bpv export)
     */
    protected static JsonObject migrateBlueprintVersionExportToV12400(JsonObject ancestor) {
        // An export without a blueprintVersion object passes through unchanged. The same holds for
        // every later step.
        MigrationJsonUtils.getObjectSubpath(ancestor, "blueprintVersion").ifPresent(MigrationV12400::migrateReferenceViewComponentsFromBPV);
        return ancestor;
    }

    /**
     * Migrate a BlueprintVersionExport Json from V12400 to v13300.
     * Migrating the blueprint version views, using information collected from the existing blueprint versions
     */
    private JsonObject migrateBlueprintVersionExportToV13300(JsonObject ancestor) throws IOException {
        // The mapping comes from the blueprint versions stored on this instance, not from the
        // export, so the result depends on the target's data. Every call lists all blueprint
        // versions again.
        Map<String,BlueprintInfo> bpMapping = getBlueprintInfo();
        return migrateBlueprintVersionExportToV13300(ancestor, bpMapping);
    }

    /**
     * The mapping is a parameter, so this step can run without the data service.
     */
    protected static JsonObject migrateBlueprintVersionExportToV13300(JsonObject ancestor, Map<String, MigrationV13300.BlueprintInfo> bpMapping) {
        MigrationJsonUtils
                .getObjectSubpath(ancestor, "blueprintVersion")
                .ifPresent(bpv -> MigrationV13300.migrateBpvViews(bpv, bpMapping));
        return ancestor;
    }

    /**
     * Collects, per blueprint id, whether a workflow is defined, the view labels and the blueprints referenced by each reference field.
     */
    protected Map<String, BlueprintInfo> getBlueprintInfo() throws IOException {
        // All versions of one blueprint merge into a single BlueprintInfo keyed by blueprint id.
        Map<String, BlueprintInfo> blueprintInfoMap = new HashMap<>();
        blueprintDataService.listBlueprintVersions().forEach(ebpv -> {
            blueprintInfoMap.putIfAbsent(ebpv.blueprint.id, new BlueprintInfo());
            BlueprintInfo bpInfo = blueprintInfoMap.get(ebpv.blueprint.id);
            // displayWorkflow is only ever set to true. It becomes true if any version of the
            // blueprint has at least one workflow step.
            if (CollectionUtils.isNotEmpty(ebpv.blueprintVersion.workflowDefinition.stepDefinitions)) {
                bpInfo.displayWorkflow = true;
            }

            // viewLabels
            ebpv.blueprintVersion.uiDefinition.views.forEach((id, view) -> bpInfo.viewLabels.put(id, view.label));

            // referencedBlueprints
            ebpv.blueprintVersion.fieldDefinitions
                    .entrySet()
                    .stream()
                    .filter(entry -> entry.getValue().fieldType.equals(FieldType.REFERENCE))
                    .forEach(
                            entry -> {
                                // The casts rely on STORE fields being
                                // StoredReferenceFieldDefinition and COMPUTE fields being
                                // BackreferenceFieldDefinition. Any other pairing throws
                                // ClassCastException and aborts the whole collection.
                                switch (entry.getValue().sourceType) {
                                    case STORE:
                                        StoredReferenceFieldDefinition storeFieldDef = (StoredReferenceFieldDefinition) entry.getValue();
                                        // Sets are per field id and are unioned across versions.
                                        // For example, if field "owner" allows {A} in one version
                                        // and {A, B} in another, the result is {A, B}.
                                        bpInfo.referencedBlueprints.putIfAbsent(entry.getKey(), new HashSet<>());
                                        bpInfo.referencedBlueprints.get(entry.getKey()).addAll(storeFieldDef.allowedBlueprints);
                                        break;
                                    case COMPUTE:
                                        BackreferenceFieldDefinition computeFieldDef = (BackreferenceFieldDefinition) entry.getValue();
                                        bpInfo.referencedBlueprints.putIfAbsent(entry.getKey(), new HashSet<>());
                                        // A backreference contributes the blueprint of each field
                                        // it points back from. Duplicates collapse in the set.
                                        List<String>referencedBlueprints =  computeFieldDef.references.stream().map(fieldRef -> fieldRef.blueprintId).collect(Collectors.toList());
                                        bpInfo.referencedBlueprints.get(entry.getKey()).addAll(referencedBlueprints);
                                        break;
                                    // Reference fields of other source types get no entry in
                                    // referencedBlueprints.
                                    default:
                                        //Nothing to do here
                                        break;
                                }
                            }
                    );
        });
        return blueprintInfoMap;
    }

    /**
     * Migrate a BlueprintVersionExport Json from V13300 to v13400.
     * Migrating config for "Allow Govern Project" setting on the reference to parent of governed model version BPVs
     *
     * @param ancestor the ancestor json (bpv export)
     */
    protected static JsonObject migrateBlueprintVersionExportToV13400(JsonObject ancestor) {
        // This sets the allow-govern-project config on the reference to parent. The 14000 step
        // removes that flag again, so the two must run in this order.
        MigrationJsonUtils
                .getObjectSubpath(ancestor, "blueprintVersion")
                .ifPresent(MigrationV13400::migrateGovernModelVersionBPVsReferenceToParentToAllowGovernProject);
        return ancestor;
    }

    /**
     * Migrate a BlueprintVersionExport Json from V13400 to v14000.
     * Migrate reference to parent to remove the allow govern project flag
     * @param ancestor the ancestor json (bpv export)
     */
    protected static JsonObject migrateBlueprintVersionExportToV14000(JsonObject ancestor) {
        MigrationJsonUtils
                .getObjectSubpath(ancestor, "blueprintVersion")
                .ifPresent(MigrationV14000::migrateGovernModelVersionBPVsReferenceToParentToRemoveGovernProject);
        return ancestor;
    }

    /**
     * Migrates a BPV V14000 to V14100
     * @param ancestor   The ancestor json (bpv export)
     */
    protected static JsonObject migrateBlueprintVersionExportToV14100(JsonObject ancestor) {
        // From this step on, the whole blueprintVersion object is handed to the matching migration
        // class.
        MigrationJsonUtils
            .getObjectSubpath(ancestor, "blueprintVersion")
            .ifPresent(MigrationV14100::migrateBlueprintVersion);
        return ancestor;
    }

    /**
     * Migrates a BPV V14100 to V14300
     * @param ancestor   The ancestor json (bpv export)
     */
    protected static JsonObject migrateBlueprintVersionExportToV14300(JsonObject ancestor) {
        MigrationJsonUtils
            .getObjectSubpath(ancestor, "blueprintVersion")
            .ifPresent(MigrationV14300::migrateBlueprintVersion);
        return ancestor;
    }

    /**
     * Migrates a BPV V14300 to V15000
     * @param ancestor   The ancestor json (bpv export)
     */
    protected static JsonObject migrateBlueprintVersionExportToV15000(JsonObject ancestor) {
        MigrationJsonUtils
            .getObjectSubpath(ancestor, "blueprintVersion")
            .ifPresent(MigrationV15000::migrateBlueprintVersion);
        return ancestor;
    }

    /**
     * Migrates a BPV V15000 to V15100
     * @param ancestor   The ancestor json (bpv export)
     */
    protected static JsonObject migrateBlueprintVersionExportToV15100(JsonObject ancestor) {
        MigrationJsonUtils
            .getObjectSubpath(ancestor, "blueprintVersion")
            .ifPresent(MigrationV15100::migrateBlueprintVersion);
        return ancestor;
    }

    /**
     * Migrates a BPV V15100 to V15200
     * @param ancestor   The ancestor json (bpv export)
     */
    protected static JsonObject migrateBlueprintVersionExportToV15200(JsonObject ancestor) {
        MigrationJsonUtils
            .getObjectSubpath(ancestor, "blueprintVersion")
            .ifPresent(MigrationV15200::migrateBlueprintVersion);
        return ancestor;
    }
}
