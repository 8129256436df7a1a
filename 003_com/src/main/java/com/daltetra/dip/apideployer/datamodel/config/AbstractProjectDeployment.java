/*
 * Holds the settings of a project deployment: which published project and bundle to deploy, under
 * which target key and folder, with variables, scenarios and remapping settings. The effective
 * bundle settings are built by combining the deployment's stored settings with the infra's
 * defaults. Container exec remapping always comes from the infra, while connection remapping is
 * either the deployment's own list or a merge of the infra's and the deployment's. Updates are
 * checked against the previous deployment so that the project keys and folder cannot change.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.projects.importexport.model.BundleContainerSettings;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractProjectDeployment extends AbstractDeployment {
	public String publishedProjectKey;
	/** When null, same as source project */
	@Nullable
	public String deployedProjectKey;
	public String projectFolderId;
	public String bundleId;

	/**
	 * Tag key that records which user the deployment was made as.
	 */
	public static final String DEPLOYMENT_TAG_DEPLOYED_AS_USER_KEY = "deployedAsUser";

	private BundleContainerSettings bundleContainerSettings = new BundleContainerSettings();

	/** Whether or not to merge the infra connection remapping into the deployment's one */
	private boolean includeInfraConnectionRemapping;

	public JsonObject localVariables = new JsonObject();
	public Map<String, Boolean> scenariosToActivate = new HashMap<>();

	public boolean disableAutomaticTriggers = false;
	
	public @Nonnull BundleContainerSettings getBundleContainerSettings(@Nonnull AbstractProjectDeploymentInfra infra) {
		// Works on a deep copy, so the infra values set below never land in the stored settings.
		BundleContainerSettings result = JSON.deepCopy(bundleContainerSettings);
		// Container exec remapping is taken from the infra as is, whatever the deployment stored.
		result.remapping.containerExecs = infra.defaultContainerExecRemapping;
		result.remapping.enableContainerExecRemapping = infra.enableContainerExecRemapping;
		result.remapping.connections = getMergedRemapping(bundleContainerSettings.remapping.connections, infra.defaultConnectionRemapping, this.includeInfraConnectionRemapping);
		return result;
	}

	/**
	 * Merges by source name, and the deployment's entry wins on a clash. For example, infra {A->x,
	 * B->y} with deployment {B->z} gives A->x and B->z. Because the entries go through a HashMap,
	 * the output order is not fixed. Each list must have unique sources, since Collectors.toMap
	 * throws IllegalStateException on duplicate keys.
	 */
	private static <T extends ProjectRemappingSettings.AbstractRemapping> List<T> getMergedRemapping(List<T> fromDeployment, List<T> fromInfra, boolean includeInfraFields) {
		if (!includeInfraFields) {
			// With the flag off, the infra list is ignored entirely, even when the deployment list
			// is empty.
			return fromDeployment;
		}

		Map<String, T> map = new HashMap<>();
		// first add all fromInfra
		Map<String, T> infraEntries = fromInfra.stream().collect(Collectors.toMap(r -> r.source, r -> r));
		// then what's from the deployment would override
		Map<String, T> deploymentEntries = fromDeployment.stream().collect(Collectors.toMap(r -> r.source, r -> r));
		map.putAll(infraEntries);
		map.putAll(deploymentEntries);
		return new ArrayList<>(map.values());
	}

	public void setConnectionRemappingSettingsFromInfra(@Nonnull AbstractProjectDeploymentInfra infra) {
		// Replaces the deployment's connection list with the infra's list by reference, not by
		// merging.
		this.bundleContainerSettings.remapping.connections = infra.defaultConnectionRemapping;
	}

	protected AbstractProjectDeployment() {
	}

	/**
	 * The version argument is stored as the bundle id.
	 */
	protected AbstractProjectDeployment(String projectDeploymentId, String infraId, String publishedProjectKey, String version, String deployedProjectKey, String projectFolder, VersionTag creationTag) {
		super(projectDeploymentId, infraId, creationTag);
		this.publishedProjectKey = publishedProjectKey;
		this.bundleId = version;
		this.deployedProjectKey = deployedProjectKey;
		this.projectFolderId = projectFolder;
	}

	protected AbstractProjectDeployment(AbstractProjectDeployment existingDeployment, String newId, String infraId, String newProjectKey, String newProjectFolder,
			VersionTag creationTag) {
		// The fields copied below are assigned by reference, so the new deployment shares these
		// objects with the existing one.
		this(newId, infraId, existingDeployment.publishedProjectKey, existingDeployment.bundleId, newProjectKey, newProjectFolder, creationTag);
		this.tags = existingDeployment.tags;
		this.bundleContainerSettings = existingDeployment.bundleContainerSettings;
		this.localVariables = existingDeployment.localVariables;
		this.scenariosToActivate = existingDeployment.scenariosToActivate;
		this.disableAutomaticTriggers = existingDeployment.disableAutomaticTriggers;
	}

	@Override
	public AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo basicInfoUnsafe() {
		AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo projectDeploymentBI = new AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo();
		projectDeploymentBI.id = this.id;
		projectDeploymentBI.publishedProjectKey = this.publishedProjectKey;
		projectDeploymentBI.deployedProjectKey = this.deployedProjectKey;
		projectDeploymentBI.infraId = this.infraId;
		projectDeploymentBI.bundleId = this.bundleId;
		projectDeploymentBI.tags = this.tags;
		projectDeploymentBI.creationTag = this.creationTag;
		projectDeploymentBI.versionTag = this.versionTag;
		projectDeploymentBI.deploymentTag = this.deploymentTag;
		return projectDeploymentBI;
	}

	@Override
	public String getKey() {
		// The key is prefixed to keep it apart from other deployment kinds, so id "d1" becomes
		// "project+d1".
		return "project+" + id;
	}

	@Override
	public String getTargetId() {
		return getTargetProjectKey();
	}

	@Override
	public String getPublishedItemId() {
		return publishedProjectKey;
	}

	@Override
	public boolean hasPublishedItemAndPackageVersion(String publishedProjectKey, String bundleId) {
		// Both values must match exactly, using case-sensitive string equality.
		return this.publishedProjectKey.equals(publishedProjectKey) && this.bundleId.equals(bundleId);
	}

	public String getTargetProjectKey() {
		// A null, empty or whitespace-only target key falls back to the source key, so null with
		// "PROJ" gives "PROJ".
		return StringUtils.isBlank(deployedProjectKey) ? publishedProjectKey : deployedProjectKey;
	}

	@Override
	public void switchVersion(String newVersion) {
		// Only the bundle id changes; the project keys and folder stay as they are.
		this.bundleId = newVersion;
	}

	@Override
	public void verifyFields(AbstractDeploymentInfra infra, AbstractDeployment oldDeployment, boolean isDeployed) {
		super.verifyFields(infra, oldDeployment, isDeployed);
		// The parent's checks run first; after that, the source key, target key and folder must
		// equal the old deployment's values.
		if (oldDeployment instanceof AbstractProjectDeployment oldProjectDeployment) {
			verifyImmutableField(oldProjectDeployment.publishedProjectKey, this.publishedProjectKey, "source project key");
			verifyImmutableField(oldProjectDeployment.deployedProjectKey, this.deployedProjectKey, "target project key");
			verifyImmutableField(oldProjectDeployment.projectFolderId, this.projectFolderId, "target project folder");
		} else {
			// An old deployment of any other kind is rejected, since the fields cannot be
			// compared.
			throw ErrorContext.iaef("Old deployment with id %s is not a ProjectDeployment.", oldDeployment.id);
		}
	}
}
