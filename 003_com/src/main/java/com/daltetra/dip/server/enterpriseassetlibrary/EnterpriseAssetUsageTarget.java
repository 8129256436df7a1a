/*
 * Describes where a library asset was used: an optional project key, a type string and an ID.
 * Project targets use a TaggableType name as their type. The string constants name non-project
 * targets, whose IDs may hold two parts joined by the separator: forDevPluginAgent joins them and
 * parseCodeEnvId splits them. Equality and hashing use all three fields, so targets work as set
 * members or map keys.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

@UIModel
public class EnterpriseAssetUsageTarget {

	public static final String API_DEPLOYER_INFRA = "API_DEPLOYER_INFRA";
	public static final String PROJECT_DEPLOYER_INFRA = "PROJECT_DEPLOYER_INFRA";
	public static final String DESIGN_CODE_ENV = "DESIGN_CODE_ENV";
	public static final String AUTOMATION_CODE_ENV = "AUTOMATION_CODE_ENV";
	public static final String DEV_PLUGIN_AGENT = "DEV_PLUGIN_AGENT";
	public static final String INSTANCE_SETTINGS = "INSTANCE_SETTINGS";
	public static final String WELCOME_EMAIL = "WELCOME_EMAIL";
	public static final String TARGET_ID_SEPARATOR = ":";

	public final @Nullable String projectKey;
	public final String type;
	public final String id;

	/** For non-project targets, the project key is left empty. */
	public EnterpriseAssetUsageTarget(@Nullable String projectKey, String type, String id) {
		this.projectKey = projectKey;
		this.type = type;
		this.id = id;
	}

	public static EnterpriseAssetUsageTarget fromTaggableObjectRef(TaggableObjectsService.TaggableObjectRef ref) {
		return new EnterpriseAssetUsageTarget(ref.projectKey, ref.type.name(), ref.id);
	}

	/**
	 * Blank parts are rejected, then joined. For example, plugin "p1" and agent "a2" give ID
	 * "p1:a2" with no project key.
	 */
	public static EnterpriseAssetUsageTarget forDevPluginAgent(String pluginId, String agentId) {
		if (StringUtils.isBlank(pluginId) || StringUtils.isBlank(agentId)) {
			throw new IllegalArgumentException("Development plugin agent usage target is incomplete");
		}
		return new EnterpriseAssetUsageTarget(null, DEV_PLUGIN_AGENT, pluginId + TARGET_ID_SEPARATOR + agentId);
	}

	/**
	 * Expects a language name and an environment name joined by the separator. The split is at the
	 * first separator, so "X:my:env" gives language "X" and name "my:env".
	 */
	public CodeEnvModel.UsedCodeEnvRef parseCodeEnvId() {
		var separatorIndex = id.indexOf(TARGET_ID_SEPARATOR);
		// Rejects a missing separator (index -1), a separator at the start (empty language) and a
		// separator as the last character (empty name).
		if(separatorIndex <= 0 || separatorIndex == id.length() - 1) {
			throw new IllegalArgumentException("Code environment usage target ID is invalid");
		}
		var envLang = id.substring(0, separatorIndex);
		var envName = id.substring(separatorIndex + TARGET_ID_SEPARATOR.length());
		// Also catches a name that is only whitespace, such as "X: ".
		if(StringUtils.isBlank(envName)) {
			throw new IllegalArgumentException("Code environment usage target ID is invalid");
		}
		try {
			return new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.valueOf(envLang), envName);
		} catch(IllegalArgumentException e) {
			throw new IllegalArgumentException("Code environment usage target language is invalid", e);
		}
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof EnterpriseAssetUsageTarget other)) {
			return false;
		}
		return Objects.equals(projectKey, other.projectKey) &&
				Objects.equals(type, other.type) &&
				Objects.equals(id, other.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(projectKey, type, id);
	}
}
