/*
 * Checks that a usage target exists and that the user may act on it, reporting every failure by
 * throwing. validate dispatches on the target's type string. Deployer infrastructure targets go
 * through the infra services' settings lookups. Code environment targets are parsed, checked for
 * the UPDATE privilege, and checked for existence on the design or automation side. Instance
 * settings need admin rights and the welcome email ID. Any other type is handled as a taggable
 * project object. Every non-project branch first requires that the project key be blank.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.code.AutomationNodeCodeEnvsAccessService;
import com.daltetra.dip.code.DesignNodeCodeEnvsAccessService;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnterpriseAssetUsageTargetValidator {

	@Autowired private ProjectsService projectsService;
	@Autowired private TaggableObjectsReadService taggableObjectsReadService;
	@Autowired private ApiNodeInfrasService apiNodeInfrasService;
	@Autowired private AutomationNodeInfrasService automationNodeInfrasService;
	@Autowired private DesignNodeCodeEnvsAccessService designNodeCodeEnvsAccessService;
	@Autowired private AutomationNodeCodeEnvsAccessService automationNodeCodeEnvsAccessService;
	@Autowired private PermissionsService permissionsService;

	public void validate(EnterpriseAssetUsageTarget target, DSSAuthCtx user) throws Exception {
		// A null target, blank type or blank ID fails here, so the branches below can rely on type
		// and ID being present.
		if(target == null || StringUtils.isBlank(target.type) || StringUtils.isBlank(target.id)) {
			throw new IllegalArgumentException("Asset usage target is incomplete");
		}
		switch (target.type) {
			case EnterpriseAssetUsageTarget.API_DEPLOYER_INFRA -> validateApiDeployerInfra(target, user);
			case EnterpriseAssetUsageTarget.PROJECT_DEPLOYER_INFRA -> validateProjectDeployerInfra(target, user);
			case EnterpriseAssetUsageTarget.DESIGN_CODE_ENV -> validateCodeEnv(target, user, true);
			case EnterpriseAssetUsageTarget.AUTOMATION_CODE_ENV -> validateCodeEnv(target, user, false);
			case EnterpriseAssetUsageTarget.INSTANCE_SETTINGS -> validateInstanceSettings(target, user);
			// Types not listed above reach the taggable-object check. It needs a project key and a
			// type that matches a TaggableType constant name.
			default -> validateTaggableObject(target, user);
		}
	}

	private void validateTaggableObject(EnterpriseAssetUsageTarget target, DSSAuthCtx user) throws Exception {
		// Checked before the type is parsed, so a target of a valid taggable type without a
		// project key gets this message.
		if(StringUtils.isBlank(target.projectKey)) {
			throw new IllegalArgumentException("Project asset usage target has no project key");
		}
		ITaggingService.TaggableType type;
		try {
			type = ITaggingService.TaggableType.valueOf(target.type);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Asset usage target type is unknown", e);
		}
		var ref = new TaggableObjectsService.TaggableObjectRef(target.projectKey, type, target.id);
		// Requests WRITE mode on the object itself. This check runs before the existence lookup
		// below.
		projectsService.checkPermissionRegardlessOfContext(user, ref.projectKey, ref.type, ref.id, SerializedProject.ReaderAuthorization.Mode.WRITE);
		if(!taggableObjectsReadService.exists(ref)) {
			throw new IllegalArgumentException("Asset usage target does not exist");
		}
	}

	private void validateApiDeployerInfra(EnterpriseAssetUsageTarget target, DSSAuthCtx user) throws Exception {
		validateNonProjectTarget(target);
		// The result of the settings lookup is discarded, so the call is made only for the
		// exception it may throw.
		apiNodeInfrasService.getSettingsMandatoryUnsafe_CheckAdmin(target.id, user);
	}

	private void validateProjectDeployerInfra(EnterpriseAssetUsageTarget target, DSSAuthCtx user) throws Exception {
		validateNonProjectTarget(target);
		automationNodeInfrasService.getSettingsMandatoryUnsafe_CheckAdmin(target.id, user);
	}

	private void validateCodeEnv(EnterpriseAssetUsageTarget target, DSSAuthCtx user, boolean designNode) throws Exception {
		validateNonProjectTarget(target);
		// A malformed ID throws here, before any permission call.
		var codeEnvRef = target.parseCodeEnvId();
		// UPDATE privilege is required on both node kinds; designNode only chooses which service
		// checks that the environment exists.
		permissionsService.checkCodeEnvPrivileges(user, codeEnvRef.envLang, codeEnvRef.envName, Privileges.CodeEnvLevelPrivilegeType.UPDATE);
		if (designNode) {
			designNodeCodeEnvsAccessService.checkEnvExists(codeEnvRef.envLang, codeEnvRef.envName);
		} else {
			automationNodeCodeEnvsAccessService.checkEnvExists(codeEnvRef.envLang, codeEnvRef.envName);
		}
	}

	private void validateInstanceSettings(EnterpriseAssetUsageTarget target, DSSAuthCtx user) throws Exception {
		validateNonProjectTarget(target);
		permissionsService.checkAdmin(user);
		// Admin rights are checked before the ID. WELCOME_EMAIL is the only ID accepted for this
		// type.
		if(!EnterpriseAssetUsageTarget.WELCOME_EMAIL.equals(target.id)) {
			throw new IllegalArgumentException("Instance settings asset usage target is unknown");
		}
	}

	/**
	 * For these target types the project key must be null, empty or whitespace.
	 */
	private void validateNonProjectTarget(EnterpriseAssetUsageTarget target) {
		if(StringUtils.isNotBlank(target.projectKey)) {
			throw new IllegalArgumentException("Non-project asset usage target has a project key");
		}
	}
}
