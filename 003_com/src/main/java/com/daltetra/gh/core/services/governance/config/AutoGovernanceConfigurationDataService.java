/*
 * Reads, resolves and stores auto-governance settings for artifacts arranged in a parent
 * hierarchy. Per-artifact overrides come from a settings DAO, and the instance-wide default comes
 * from the general configuration store. Every resolving entry point first builds an upward list
 * with getUpwardConfigs. That list pairs the artifact and each ancestor with its stored
 * configuration or null, and ends with a pair whose artifact is null and whose configuration is
 * the instance default. resolve collapses that list, and findFirstInHierarchy picks each
 * sub-setting from the nearest level, optionally skipping INHERIT actions. Writes check the
 * configuration class against the artifact's blueprint before creating or saving.
 */
package com.daltetra.gh.core.services.governance.config;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.configuration.DefaultAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration.AInstanceAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration.AModelAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration.AProjectAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration.InstanceAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration.ModelAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration.ProjectAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfigurationWithResolvedParent;
import com.daltetra.gh.core.models.governance.AutoGovernanceAction;
import com.daltetra.gh.core.models.governance.AutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.AutoGovernanceConfigurationSource;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.configuration.IGovernConfigurationDataService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.auto_govern.IArtifactGovernanceSettingsDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_PROJECT;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_SAVED_MODEL;

/**
 * A Spring service, and each of its public methods carries GHMandatoryTransaction. The private
 * helpers below run inside whichever public call invoked them.
 */
@Service
public class AutoGovernanceConfigurationDataService implements IAutoGovernanceConfigurationDataService {

    private static final DKULogger logger = DKULogger.getLogger("gh.data-services.auto-governance-configuration");

    /**
     * Per-artifact override store: looked up by artifact id, and written only by the DSS upsert
     * and delete methods.
     */
    @Autowired
    private IArtifactGovernanceSettingsDAO autoGovernConfigurationDAO;

    /**
     * Loads artifacts by id, both to climb to parents and to read the blueprint of an artifact
     * that receives a configuration.
     */
    @Autowired
    private IArtifactsDataService artifactsDataService;

    /**
     * Holds the instance-wide default under the item key read in
     * getInstanceDefaultProjectAutoGovernConfiguration.
     */
    @Autowired
    private IGovernConfigurationDataService governConfigurationDataService;

    /**
     * Returns only the configuration stored for this exact artifact, with no inheritance applied,
     * or null when none is stored.
     */
    @Override
    @GHMandatoryTransaction
    public @Nullable ArtifactAutoGovernanceConfiguration getArtifactAutoGovernConfigurationOrNull(String artifactId) throws IOException {
        return autoGovernConfigurationDAO.getOrNull(artifactId);
    }


    /**
     * Retrieve and resolve the GovernanceSettings if applicable for the artifact.
     * A resolved configuration is one which is composed of:
     * - a configuration of which the artifact inherits from
     * - overridden properties from the current artifact if any exist
     */
    @Override
    @GHMandatoryTransaction
    public @Nullable Pair<AutoGovernanceConfigurationSource, ArtifactAutoGovernanceConfiguration> getResolvedArtifactAutoGovernConfiguration(EnrichedArtifact current) throws IOException {

        // The upward list still starts with the artifact's own configuration, so its non-INHERIT
        // settings win over its ancestors'. The result is null when the artifact is a bundle or a
        // saved-model version.
        return resolve(getUpwardConfigs(current), true);
    }

    /**
     * Builds a combined view: the artifact's own stored override, its parent's raw settings with
     * their source level, and its parent's INHERIT-resolved settings.
     */
    @Override
    @GHMandatoryTransaction
    public ArtifactAutoGovernanceConfigurationWithResolvedParent getAutoGovernanceConfigurationWithResolvedParent(EnrichedArtifact enrichedArtifact) throws IOException {
        List<Pair<EnrichedArtifact, ArtifactAutoGovernanceConfiguration>> upwardConfigs = getUpwardConfigs(enrichedArtifact);

        // remove(0) drops the artifact itself, so both resolve calls below start at the parent.
        // For an artifact without a parent, only the instance pair remains and the source is
        // INSTANCE.
        Pair<EnrichedArtifact, ArtifactAutoGovernanceConfiguration> currentElement = upwardConfigs.remove(0);
        // With replaceInherits false, INHERIT actions are kept as stored and the nearest
        // configuration wins. A null result, when the parent is a bundle or a saved-model version,
        // becomes a ValidationException.
        Pair<AutoGovernanceConfigurationSource, ArtifactAutoGovernanceConfiguration> parentConfig = Optional.ofNullable(resolve(upwardConfigs, false))
                .orElseThrow(() -> new ValidationException("No parent found for governance settings of " + enrichedArtifact.artifact.id));
        // The same list is resolved again, this time skipping INHERIT, which gives the values the
        // artifact would actually inherit. Reusing the list works because resolve never modifies
        // it.
        Pair<AutoGovernanceConfigurationSource, ArtifactAutoGovernanceConfiguration> resolvedParentConfig = Optional.ofNullable(resolve(upwardConfigs, true))
                .orElseThrow(() -> new ValidationException("No parent found for governance settings of " + enrichedArtifact.artifact.id));
        // The current element's configuration is null when the artifact has no stored override.
        return ArtifactAutoGovernanceConfigurationWithResolvedParent.build(
                enrichedArtifact.artifact.id,
                resolvedParentConfig.getRight(),
                parentConfig.getRight(),
                parentConfig.getLeft(),
                currentElement.getRight()
                );
    }

    /**
     * Returns the setting the parent defines for children of this artifact's type, together with
     * the source level. Example for version V under saved model S under project P: the list [S, P,
     * instance] resolves to a model configuration, and its modelVersionsConfig is returned.
     */
    @Override
    @GHMandatoryTransaction
    public Pair<AutoGovernanceConfigurationSource, AutoGovernanceConfiguration> getSelfConfiguration(EnrichedArtifact enrichedArtifact) throws IOException {
        List<Pair<EnrichedArtifact, ArtifactAutoGovernanceConfiguration>> upwardConfigs = getUpwardConfigs(enrichedArtifact);

        upwardConfigs.remove(0); // remove current element from configuration
        // Step 1 - Resolve configuration from parent
        @Nullable Pair<AutoGovernanceConfigurationSource, ArtifactAutoGovernanceConfiguration> resolvedConfFromParent = resolve(upwardConfigs, true);
        // resolve yields null when the parent is a bundle or a saved-model version, so children of
        // those have no self configuration.
        if (resolvedConfFromParent == null) {
            throw new ValidationException("No parent found for governance settings of " + enrichedArtifact.artifact.id);
        }
        // Step 2 - Get related field in resolved configuration based on current artifact type
        Artifact currentArtifact = enrichedArtifact.artifact;

        // Each branch reads one field of the parent's resolved configuration after checking that
        // it has the class carrying that field. A bundle or a saved model reads from a
        // project-level configuration, a version from a model-level one, and a project from the
        // instance one.
        if (SystemProvidedConstants.DALTETRA_BUNDLE.matchBlueprint(currentArtifact.blueprintVersionId)) {
            return Pair.of(
                    resolvedConfFromParent.getLeft(),
                    checkClassAndCast(resolvedConfFromParent.getRight(), AProjectAutoGovernanceConfiguration.class).bundlesConfig);
        }
        if (SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(currentArtifact.blueprintVersionId)) {
            return Pair.of(
                    resolvedConfFromParent.getLeft(),
                    checkClassAndCast(resolvedConfFromParent.getRight(), AModelAutoGovernanceConfiguration.class).modelVersionsConfig);

        }
        if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(currentArtifact.blueprintVersionId)) {
            return Pair.of(
                    resolvedConfFromParent.getLeft(),
                    checkClassAndCast(resolvedConfFromParent.getRight(), AProjectAutoGovernanceConfiguration.class).modelsConfig);
        }
        if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(currentArtifact.blueprintVersionId)) {
            return Pair.of(
                    resolvedConfFromParent.getLeft(),
                    checkClassAndCast(resolvedConfFromParent.getRight(), AInstanceAutoGovernanceConfiguration.class).projectsConfig);
        }
        // Artifacts of any other blueprint have no self configuration.
        throw new ValidationException("Invalid artifact type, can't fetch governance configuration for type " + currentArtifact.blueprintVersionId
                + ", for artifact id=" + currentArtifact.id);
    }

    //************************************************************************************************
    // Internal logic
    //************************************************************************************************

    /**
     * Will return a list of the configuration starting from the current artifact,
     * up to the instance-wide governance settings.
     * If a governance settings cannot be found for the current artifact, null is set.
     */
    private List<Pair<EnrichedArtifact, ArtifactAutoGovernanceConfiguration>> getUpwardConfigs(EnrichedArtifact current) throws IOException {

        // A new list is built on each call, and callers remove(0) from it.
        List<Pair<EnrichedArtifact, ArtifactAutoGovernanceConfiguration>> upwardConfigs = new ArrayList<>();

        // A null configuration is still added, so index 0 is always the artifact passed in.
        @Nullable ArtifactAutoGovernanceConfiguration currentConfig = getArtifactAutoGovernConfigurationOrNull(current.artifact.id);
        upwardConfigs.add(Pair.of(current, currentConfig));
        EnrichedArtifact parent = getParent(current);
        if (parent != null) {
            // Recursion climbs one level per call until an artifact has no parent field. For a
            // version under a saved model under a project, the result is [version, model, project,
            // (null, instance)].
            upwardConfigs.addAll(getUpwardConfigs(parent));
        } else {
            // This is the base, so fetch instance-wide configuration defaults
            upwardConfigs.add(Pair.of(null, getInstanceDefaultProjectAutoGovernConfiguration().instanceAutoGovernanceConfiguration));
        }
        return upwardConfigs;
    }

    /**
     * Collapses an upward list into one configuration for the artifact at its head. With
     * replaceInherits true, INHERIT actions are skipped so each field takes the nearest concrete
     * setting; with false, the nearest stored setting is taken as is.
     */
    private <T> @Nullable Pair<AutoGovernanceConfigurationSource, ArtifactAutoGovernanceConfiguration> resolve(List<Pair<EnrichedArtifact, ArtifactAutoGovernanceConfiguration>> upwardConfigs, boolean replaceInherits) {

        // Lists from getUpwardConfigs hold at least two entries, so after the callers' single
        // remove(0) this check never triggers for them.
        if (CollectionUtils.isEmpty(upwardConfigs)) {
            throw new IllegalStateException("No AutoGovernance configurations given, at least instance configuration should be present");
        }
        Pair<EnrichedArtifact, ArtifactAutoGovernanceConfiguration> firstLevel = upwardConfigs.get(0);
        if (firstLevel.getLeft() == null) { // The definition is on the instance, which is the simple case
            // The instance configuration is returned whole after the class check, so
            // replaceInherits has no effect at this level.
            return Pair.of(AutoGovernanceConfigurationSource.INSTANCE,
                    checkClassAndCast(firstLevel.getRight(), ArtifactAutoGovernanceConfiguration.AInstanceAutoGovernanceConfiguration.class));
        }
        Artifact currentArtifact = firstLevel.getLeft().artifact;




        // The source is decided by the first non-null configuration only, and it is computed
        // before the blueprint checks below. With replaceInherits true it can differ from the
        // level a field actually comes from. Example: a project override whose modelsConfig is
        // INHERIT still reports PROJECT although the value comes from the instance.
        AutoGovernanceConfigurationSource source = findFirstSourceInHierarchy(upwardConfigs);

        // For bundles and saved-model versions no configuration is built here, and callers receive
        // null.
        if (SystemProvidedConstants.DALTETRA_BUNDLE.matchBlueprint(currentArtifact.blueprintVersionId)) {
            return null;
        }
        if (SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(currentArtifact.blueprintVersionId)) {
            return null;
        }
        if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(currentArtifact.blueprintVersionId)) {
            // A saved model resolves only the setting for its versions: modelVersionsConfig from
            // the nearest configuration that passes the AModelAutoGovernanceConfiguration check.
            return Pair.of(source,
                    ArtifactAutoGovernanceConfiguration.ModelAutoGovernanceConfiguration.build(currentArtifact.id, findFirstInHierarchy(replaceInherits, AModelAutoGovernanceConfiguration.class, upwardConfigs, m -> m.modelVersionsConfig)));
        }
        if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(currentArtifact.blueprintVersionId)) {
            // A project resolves its three child settings independently, so each may come from a
            // different level. Example: bundlesConfig comes from the project's override while
            // modelsConfig comes from the instance, when the project's modelsConfig is INHERIT and
            // replaceInherits is true.
            return Pair.of(source, ArtifactAutoGovernanceConfiguration.ProjectAutoGovernanceConfiguration.build(
                    currentArtifact.id,
                    findFirstInHierarchy(replaceInherits, AProjectAutoGovernanceConfiguration.class, upwardConfigs, p -> p.bundlesConfig),
                    findFirstInHierarchy(replaceInherits, AProjectAutoGovernanceConfiguration.class, upwardConfigs, p -> p.modelsConfig),
                    findFirstInHierarchy(replaceInherits, AProjectAutoGovernanceConfiguration.class, upwardConfigs, p -> p.modelVersionsConfig)
            ));
        }
        throw new ValidationException("Invalid artifact type, can't fetch governance configuration for type " + currentArtifact.blueprintVersionId
                + ", for artifact id=" + currentArtifact.id);
    }

    /**
     * The parent id is read from the artifact field named by its blueprint version's hierarchical
     * parent field id. A missing value marks a root, and getUpwardConfigs then appends the
     * instance default.
     */
    private @Nullable EnrichedArtifact getParent(EnrichedArtifact current) throws IOException {
        String parentId = (String) current.artifact.fields.get(current.blueprintVersion.hierarchicalParentFieldId);
        if (parentId != null) {
            return artifactsDataService.getArtifact(parentId);
        }
        return null;
    }


    /**
     * A null configuration passes through unchanged because Class.cast accepts null. Only a
     * non-null configuration of the wrong class raises a ValidationException, in place of a
     * ClassCastException.
     */
    private static <T> T checkClassAndCast(ArtifactAutoGovernanceConfiguration config, Class<T> clazz) {
        if (config != null && !clazz.isInstance(config)) {
            throw new ValidationException("Unexpected AutoGovernanceConfiguration of type " + config.getClass() + " found, expecting " + clazz);
        }
        return clazz.cast(config);
    }

    /**
     * Returns the first getter result up the list, skipping null configurations and, when
     * replaceInherits is true, INHERIT actions. The stream is lazy, so only configurations up to
     * the match get class-checked. If every candidate is skipped, a ValidationException is thrown.
     */
    private <T> AutoGovernanceConfiguration findFirstInHierarchy(boolean replaceInherits,
                                                                   Class<T> minimumExpectedLevel,
                                                                   List<Pair<EnrichedArtifact, ArtifactAutoGovernanceConfiguration>> configs,
                                                                   Function<T, AutoGovernanceConfiguration> getter) {
        return configs.stream()
                .filter(p -> p != null && p.getRight() != null)
                .map(c -> checkClassAndCast(c.getRight(), minimumExpectedLevel))
                .map(getter)
                .filter(config -> !replaceInherits || config.action != AutoGovernanceAction.INHERIT)
                .findFirst()
                .orElseThrow(() -> new ValidationException("No AutoGovernance configurations found, at least instance configuration should be present"));
    }
    /**
     * Maps the first non-null configuration to MODEL, PROJECT, or INSTANCE for any other class;
     * actions play no part here.
     */
    private AutoGovernanceConfigurationSource findFirstSourceInHierarchy(List<Pair<EnrichedArtifact, ArtifactAutoGovernanceConfiguration>> configs) {

        return configs.stream()
                .filter(p -> p != null && p.getRight() != null)
                .map(p -> {
                    ArtifactAutoGovernanceConfiguration config = p.getRight();
                    if (config instanceof ModelAutoGovernanceConfiguration) {
                        return AutoGovernanceConfigurationSource.MODEL;
                    } else if (config instanceof ProjectAutoGovernanceConfiguration) {
                        return AutoGovernanceConfigurationSource.PROJECT;
                    }
                    return AutoGovernanceConfigurationSource.INSTANCE;
                })
                .findFirst()
                .orElseThrow(() -> new ValidationException("No AutoGovernance configurations found, at least instance configuration should be present"));
    }

    //*************************************************************
    // CRUD operations
    //*************************************************************

    private void storeDSSArtifactAutoGovernConfiguration(ArtifactAutoGovernanceConfiguration artifactAutoGovernanceConfiguration, boolean creation) throws IOException {
        // Sanity check : is the blueprint (e.g project, model etc...) consistent with the type of
        // the configuration that DSS sends ?
        // For example, DSS cannot send a configuration for a DALTETRA_PROJECT artifact, with a configuration of type ModelAutoGovernanceConfiguration
        EnrichedArtifact artifact = artifactsDataService.getArtifact(artifactAutoGovernanceConfiguration.artifactId);

        String sentConfigurationBlueprintId = "";

        // The expected blueprint comes from the configuration class: a project configuration needs
        // a project artifact, and a model configuration needs a saved-model artifact.
        if (artifactAutoGovernanceConfiguration instanceof ProjectAutoGovernanceConfiguration) {
            sentConfigurationBlueprintId = DALTETRA_PROJECT.blueprintId;
        }
        if (artifactAutoGovernanceConfiguration instanceof ModelAutoGovernanceConfiguration) {
            sentConfigurationBlueprintId = DALTETRA_SAVED_MODEL.blueprintId;
        }

        // The comparison uses the blueprint id, not the blueprint version, so any version of that
        // blueprint is accepted.
        if(!Objects.equals(sentConfigurationBlueprintId, artifact.blueprint.id)){
            throw new ValidationException("Sent configuration does not correspond to the artifact blueprint in base, which is " + artifact.blueprint.id);
        }

        // creation comes from the upsert's existence check: create for a new override, save to
        // replace an existing one.
        if (creation) {
            autoGovernConfigurationDAO.create(artifactAutoGovernanceConfiguration);
        } else {
            autoGovernConfigurationDAO.save(artifactAutoGovernanceConfiguration);
        }
    }

    /**
     * Upserts one artifact's override after the blueprint check, then returns the same view as
     * getAutoGovernanceConfigurationWithResolvedParent, showing the stored value next to what the
     * parent provides.
     */
    @Override
    @GHMandatoryTransaction
    public ArtifactAutoGovernanceConfigurationWithResolvedParent upsertDSSArtifactAutoGovernConfiguration(ArtifactAutoGovernanceConfiguration artifactAutoGovernanceConfiguration) throws IOException {
        // First: is there already a governance setting stored there?
        storeDSSArtifactAutoGovernConfiguration(artifactAutoGovernanceConfiguration, !autoGovernConfigurationDAO.exists(artifactAutoGovernanceConfiguration.artifactId));
        // The artifact is loaded again because storeDSSArtifactAutoGovernConfiguration loads it
        // internally without returning it.
        return getAutoGovernanceConfigurationWithResolvedParent(artifactsDataService.getArtifact(artifactAutoGovernanceConfiguration.artifactId));
    }

    /**
     * Deleting a missing override raises a ValidationException instead of doing nothing. Once
     * deleted, the artifact's entry in upward lists is null, so every field resolves from its
     * ancestors.
     */
    @Override
    @GHMandatoryTransaction
    public void deleteDSSArtifactAutoGovernConfiguration(String artifactId) throws IOException {
        if (!autoGovernConfigurationDAO.exists(artifactId)) {
            throw new ValidationException("Autogovern Configuration for artifact ID: " + artifactId+ " doesn't exist");
        }
        autoGovernConfigurationDAO.delete(artifactId);
    }

    /**
     * Replaces the instance-wide default through the generic configuration store, and casts the
     * returned item back.
     */
    @Override
    @GHMandatoryTransaction
    public DefaultAutoGovernanceConfiguration upsertInstanceAutoGovernConfiguration(DefaultAutoGovernanceConfiguration defaultAutoGovernanceConfiguration) throws IOException {
        return (DefaultAutoGovernanceConfiguration) governConfigurationDataService.upsertConfigurationItem(defaultAutoGovernanceConfiguration);
    }

    /**
     * Feeds the base pair of every upward list. When nothing is stored under the key, a fresh
     * configuration with four do-nothing settings is built and returned without being saved, so
     * each call creates a new object.
     */
    @Override
    @GHMandatoryTransaction
    public DefaultAutoGovernanceConfiguration getInstanceDefaultProjectAutoGovernConfiguration() throws IOException {
        DefaultAutoGovernanceConfiguration cfg = (DefaultAutoGovernanceConfiguration) governConfigurationDataService.getConfigurationItemOrNull("default-autogovern");
        if (cfg != null) {
            return cfg;
        }
        // We return a default one if nothing is existing
        return DefaultAutoGovernanceConfiguration.build(
                InstanceAutoGovernanceConfiguration.build(
                        AutoGovernanceConfiguration.buildDoNothing(),
                        AutoGovernanceConfiguration.buildDoNothing(),
                        AutoGovernanceConfiguration.buildDoNothing(),
                        AutoGovernanceConfiguration.buildDoNothing()
                ),""
        );
    }

}
