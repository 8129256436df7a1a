package com.daltetra.dip.plugins;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.connections.CredentialsRemoteFetchConfigurationProvider;
import com.daltetra.dip.connections.PerUserOAuth2Helper;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.ParameterSetSettings;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.plugins.presets.LoadedParameterSet;
import com.daltetra.dip.plugins.presets.PluginPreset;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.security.model.PluginCredentialRequestService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class PluginConfigUtils {

	private static DKULogger logger = DKULogger.getLogger("dku.pluginconfigutils");

	/**
	 * Mask shown in place of secret values when they are not encrypted.
	 */
	private static final String HIDDEN_FIELD = "*********";

	public static JsonObject getResolved(AuthCtx authCtx, JsonObject config, List<ParamDesc> descList, String pluginId, String paramSetId, String presetId) throws IOException, DKUSecurityException {
		if (config == null) {
			return null;
		}
		// Work on a deep copy so the caller's config is never mutated.
		JsonObject newConfig = JSON.deepCopy(config);
		decryptInPlace(authCtx, newConfig, descList);
		resolveCredentialRequestsInPlace(authCtx, newConfig, descList, pluginId, paramSetId, presetId);
		return newConfig;
	}

	public static JsonObject getExpandedAndResolved(AuthCtx authCtx, JsonObject config, List<ParamDesc> descList, String projectKey, String pluginId, String paramSetId, String presetId) throws IOException, DKUSecurityException {
		if (config == null) {
			return null;
		}
		JsonObject newConfig = JSON.deepCopy(config);
		// Decryption runs before expansion so that variables are expanded in the plaintext
		// password, not in its encrypted form. Credential requests are resolved last, so the
		// tokens and secrets they write into the config never go through variable expansion.
		decryptInPlace(authCtx, newConfig, descList);
		expandInPlace(newConfig, descList, projectKey);
		resolveCredentialRequestsInPlace(authCtx, newConfig, descList, pluginId, paramSetId, presetId);
		return newConfig;
	}

	public static JsonObject getExpanded(AuthCtx authCtx, JsonObject config, List<ParamDesc> descList, String projectKey) {
		if (config == null) {
			return null;
		}
		JsonObject newConfig = JSON.deepCopy(config);
		decryptInPlace(authCtx, newConfig, descList);
		expandInPlace(newConfig, descList, projectKey);
		return newConfig;
	}

	public static void expandInPlace(JsonObject config, List<ParamDesc> descList, String projectKey) {
		if (descList == null || descList.size() == 0) {
			return;
		}
		VariablesService vs = SpringUtils.getBean(VariablesService.class);
		VariablesContext context = vs.getForProject(projectKey);
		for (ParamDesc pd : descList) {
			// A parameter without a type fails the whole call, even when the config has no value
			// for it.
			if (pd.type == null) {
				throw new IllegalArgumentException("Error in plugin: no type or invalid type specified for parameter " + pd.name + "(" + pd.label + ")");
			}
			JsonElement curVal = config.get(pd.name);
			// Absent parameters are skipped. Non-string scalars are left as they are.
			if (curVal == null) {
				continue;
			}
			switch (pd.type) {
			case PASSWORD:
			case STRING:
			case TEXTAREA:
			case EMAIL_TEMPLATE_TEXTAREA:
				if (isString(curVal)) {
					config.addProperty(pd.name, context.expand(curVal.getAsString()));
				}
				break;
			case STRINGS:
				JsonArray strings = curVal.getAsJsonArray();
				for (int i = 0; i < strings.size(); i++) {
					if (isString(strings.get(i))) {
						strings.set(i, new JsonPrimitive((context.expand(strings.get(i).getAsString()))));
					}
				}
				break;
			case KEY_VALUE_LIST:
			case OBJECT_LIST:
				JsonArray subValues = curVal.getAsJsonArray();
				// Key/value lists have no declared sub-parameters, so a synthetic "from"/"to" pair
				// of STRING params is used to expand both sides of each entry.
				List<ParamDesc> subParams = pd.type == ParamDesc.Type.OBJECT_LIST ? pd.subParams : makeSubParamsForKeyValue();
				for (int i = 0; i < subValues.size(); i++) {
					JsonElement subObject = subValues.get(i);
					if (subObject.isJsonObject()) {
						expandInPlace(subObject.getAsJsonObject(), subParams, projectKey);
					}
				}
				break;
			case ARRAY:
				subValues = curVal.getAsJsonArray();
				for (int i = 0; i < subValues.size(); i++) {
					JsonElement subObject = subValues.get(i);
					if (isString(subObject)) {
						subValues.set(i, new JsonPrimitive((context.expand(subObject.getAsString()))));
					}
				}
				break;
			case MAP:
				JsonObject subObjects = curVal.getAsJsonObject();
				// Replacements are collected first and written after the loop, so the object is
				// not modified while its entry set is being iterated. Only top-level string values
				// are expanded.
				Map<String, JsonElement> changes = Maps.newHashMap();
				for (Map.Entry<String, JsonElement> e : subObjects.entrySet()) {
					JsonElement subObject = e.getValue();
					if (isString(subObject)) {
						changes.put(e.getKey(), new JsonPrimitive(context.expand(subObject.getAsString())));
					}
					// TODO support nested objects
				}
				for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
					subObjects.add(e.getKey(), e.getValue());
				}
				break;
			default:
				break;
			}
		}
	}

	public static void decryptInPlace(AuthCtx authCtx, JsonObject config, List<ParamDesc> descList) {
		if (descList == null || descList.size() == 0) {
			return;
		}
		PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
		for (ParamDesc pd : descList) {
			if (pd.type == null) {
				throw new IllegalArgumentException("Error in plugin: no type or invalid type specified for parameter " + pd.name + "(" + pd.label + ")");
			}
			JsonElement curVal = config.get(pd.name);
			if (curVal == null) {
				continue;
			}
			switch (pd.type) {
			// Only PASSWORD values, including those nested in object lists, are decrypted. The
			// OAuth2 clientSecret of credential requests is not.
			case PASSWORD:
				if (isString(curVal)) {
					final String decrypted = cryptoService.decryptIfEncrypted(
							DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE)
								.authCtx(authCtx).category(DKUSecretAccessCtx.Category.PLUGINS).field(pd.name).build(),
							curVal.getAsString());
					config.addProperty(pd.name, decrypted);
				}
				break;
			case OBJECT_LIST:
				JsonArray subValues = curVal.getAsJsonArray();
				for (int i = 0; i < subValues.size(); i++) {
					JsonElement subObject = subValues.get(i);
					if (subObject.isJsonObject()) {
						decryptInPlace(authCtx, subObject.getAsJsonObject(), pd.subParams);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	private static void resolveCredentialRequestsInPlace(AuthCtx authCtx, JsonObject config, List<ParamDesc> descList, String pluginId, String paramSetId, String presetId) throws IOException, DKUSecurityException {
		if (descList == null || descList.isEmpty()) {
			return;
		}
		// All resolved credentials are also gathered under this key, unless a parameter already uses that name
		String reservedCredentialsConfigName = "__credentials";
		boolean hasConflictingCredentialsParameter = descList.stream().anyMatch(p -> StringUtils.equals(p.name, reservedCredentialsConfigName));
		JsonObject credentials = new JsonObject();
		for (ParamDesc pd : descList) {
			if (pd.type != ParamDesc.Type.CREDENTIAL_REQUEST) {
				continue;
			}
			PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo = new PluginCredentialRequestService.PluginCredentialRequestInfo();
			credentialRequestInfo.pluginId = pluginId;
			credentialRequestInfo.paramSetId = paramSetId;
			credentialRequestInfo.presetId = presetId;
			credentialRequestInfo.paramName = pd.name;
			credentialRequestInfo.refreshTokenRotation = pd.credentialRequestSettings != null
					&& pd.credentialRequestSettings.refreshTokenRotation != null
					&& pd.credentialRequestSettings.refreshTokenRotation;
			// An unset mandatory flag counts as mandatory. An unset rotation setting counts as no
			// rotation.
			credentialRequestInfo.mandatory = pd.mandatory == null || pd.mandatory;

			SerializablePluginParamCredentials creds = getFullyResolvedCredentials(authCtx, pd.name, pd.label, credentialRequestInfo);

			JsonObject credentialObject = new JsonObject();
			// A missing credential still gets an entry in the aggregate, as an empty object, while
			// the parameter keeps its configured value in config.
			if (!creds.missing) {
				if (creds.singleField != null) {
					credentialObject.addProperty("type", "single_field");
					credentialObject.addProperty("credentials", creds.singleField);
					config.addProperty(pd.name, creds.singleField);
				} else if (creds.basicCredential != null) {
					credentialObject.addProperty("user", creds.basicCredential.user);
					credentialObject.addProperty("password", creds.basicCredential.password);
					credentialObject.addProperty("type", "basic");
					// For basic credentials the parameter value becomes the whole object, with
					// user, password and type, rather than a single string.
					config.add(pd.name, credentialObject);
				} else if (creds.accessToken != null) {
					if (StringUtils.isNotBlank(creds.idToken)) {
						credentialObject.addProperty("id_token", creds.idToken);
						// The id token is written under the fixed top-level key "id_token", so
						// when several OAuth2 requests carry one, the last one processed
						// overwrites the earlier ones.
						config.addProperty("id_token", creds.idToken);
					}
					config.addProperty(pd.name, creds.accessToken);
					credentialObject.addProperty("access_token", creds.accessToken);
					if (StringUtils.isNotBlank(creds.accessTokenExpiryTime)) {
						credentialObject.addProperty("access_token_expiry_time_utc", creds.accessTokenExpiryTime);
					}
					credentialObject.addProperty("type", "oauth2");
					JsonObject credentialsRef = new JsonObject();
					credentialsRef.addProperty("plugin_id", credentialRequestInfo.pluginId);
					credentialsRef.addProperty("parameter_set_id", credentialRequestInfo.paramSetId);
					credentialsRef.addProperty("preset_id", credentialRequestInfo.presetId);
					credentialsRef.addProperty("parameter_name", credentialRequestInfo.paramName);
					credentialObject.add("credentials_ref", credentialsRef);
				}
			}
			credentials.add(pd.name, credentialObject);
			if (!hasConflictingCredentialsParameter) {
				config.add(reservedCredentialsConfigName, credentials);
			}
		}
	}

	private static class PluginCredentialsRemoteFetcher implements CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetcher {
		private String pluginId;
		private final boolean refreshTokenRotation;

		PluginCredentialsRemoteFetcher(String pluginId, boolean refreshTokenRotation) {
			this.pluginId = pluginId;
			this.refreshTokenRotation = refreshTokenRotation;
		}

		@Override
		public boolean forceLocalResolution() {
			return false;
		}

		@Override
		public boolean mustResolveOnDSSHost() {
			return false;
		}

		@Override
		public boolean mustResolveOnBackend() {
			// Rotation forces backend resolution because the lock serialising refresh-token
			// redemption only exists there. Otherwise the per-plugin flag wins over the global
			// flag, and both default to false.
			if (refreshTokenRotation) {
				// if using refresh token rotation, we must use the autoclosable lock which is implemented in backend
				return true;
			} else {
				Params params = ApplicationConfigurator.getParams();
				return params.getBoolParam(
						"dip.plugins." + pluginId + ".resolveCredentialsOnBackend",
						params.getBoolParam("dip.plugins.resolveCredentialsOnBackend", false));
			}
		}
	}

	public static class SerializablePluginParamCredentials {
		public boolean missing;
		public String singleField;
		public ICredentialsService.BasicCredential basicCredential;
		public String accessToken;
		public String idToken;
		@Nullable
		public String accessTokenExpiryTime; // as UTC string
	}

	public static SerializablePluginParamCredentials getFullyResolvedCredentials(
			AuthCtx authCtx,
			String name,
			String label,
			PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo) throws IOException, DKUSecurityException {

		// Credentials are resolved on the backend when refresh token rotation is used (the lock lives there),
		// or when "dip.plugins.resolveCredentialsOnBackend" (globally or per plugin) is enabled
		MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(
				new PluginCredentialsRemoteFetcher(
						credentialRequestInfo.pluginId,
						credentialRequestInfo.refreshTokenRotation)
		);

		// A non-null process type means resolution is delegated to that process over RPC. Null
		// means resolution happens here, under the rotation lock when rotation applies.
		if (rmiTo != null) {
			final String userString = authCtx == null ? "n/a" : authCtx.getIdentifier();

			logger.infoV("Fetching credentials of plugin '%s' for '%s' on %s from %s", credentialRequestInfo.pluginId, userString, rmiTo, ApplicationConfigurator.getProcessType());
			CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo fetchInfo = new CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo(rmiTo);
			SerializablePluginParamCredentials creds = CredentialsRemoteFetchConfigurationProvider.getFromRemote(fetchInfo, "/plugins/get-fully-resolved-credentials", SerializablePluginParamCredentials.class,
					"name", name,
					"label", label,
					"credentialRequestInfo", JSON.json(credentialRequestInfo)
			);
			logger.infoV("Fetched credentials of plugin '%s' for '%s'", credentialRequestInfo.pluginId, userString);

			return creds;
		} else {
			return getFullyResolvedCredentialsWithLock(authCtx, name, label, credentialRequestInfo);
		}
	}

	private static SerializablePluginParamCredentials getFullyResolvedCredentialsWithLock(
			AuthCtx authCtx,
			String name,
			String label,
			PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo) throws IOException, DKUSecurityException {
		try {
			// With refresh token rotation, each refresh token can be redeemed only once, so
			// resolution holds a lock per credential and user. Two concurrent callers then cannot
			// both redeem the same token and leave one of them with an invalidated credential.
			try (AutoCloseableLock lock = getLockIfRefreshTokenRotation(authCtx, credentialRequestInfo)) {
				return getFullyResolvedCredentialsNoLock(authCtx, name, label, credentialRequestInfo);
			}
		} catch (URISyntaxException | ParseException e) {
			throw new DKUSecurityException("Unable to acquire OAuth2 access token for plugin credential request " + name + "(" + label + ")", e);
		} catch (DKUSecurityException e) {
			// Security errors get the request coordinates and user attached as payload before
			// being rethrown. URI and token-response parse failures are wrapped into a security
			// error naming the parameter.
			if (credentialRequestInfo == null) {
				throw e;
			} else {
				throw e.withPayload("pluginId", credentialRequestInfo.pluginId)
						.withPayload("paramSetId", credentialRequestInfo.paramSetId)
						.withPayload("presetId", credentialRequestInfo.presetId)
						.withPayload("paramName", credentialRequestInfo.paramName)
						.withPayload("user", authCtx.getDSSUserForImpersonation())
						.withPayload("sameUser", authCtx.isUserSameAsParent());
			}
		}
	}

	private static SerializablePluginParamCredentials getFullyResolvedCredentialsNoLock(
			AuthCtx authCtx,
			String name,
			String label,
			PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo) throws IOException, DKUSecurityException,
			URISyntaxException, ParseException {
		ICredentialsService credentialsService = SpringUtils.getBean(ICredentialsService.class);
		PluginCredentialRequestService credentialRequestService = SpringUtils.getBean(PluginCredentialRequestService.class);

		ICredentialsService.Credential credential = credentialsService.getDecryptedCredential_AutoTXN(authCtx, credentialRequestInfo);

		SerializablePluginParamCredentials creds = new SerializablePluginParamCredentials();

		// Exactly one field is filled per credential kind. A null credential only sets missing,
		// and any other credential type is rejected.
		if (credential == null) {
			creds.missing = true;
		} else if (credential instanceof ICredentialsService.SingleFieldCredential) {
			creds.singleField = ((ICredentialsService.SingleFieldCredential) credential).value;
		} else if (credential instanceof ICredentialsService.BasicCredential) {
			creds.basicCredential = (ICredentialsService.BasicCredential) credential;
		} else if (credential instanceof ICredentialsService.OAuthRefreshTokenCredential) {
			logger.info("Acquiring OAuth2 access token from refresh token");

			String refreshToken = ((ICredentialsService.OAuthRefreshTokenCredential) credential).refreshToken;
			OAuth2Client oAuth2Client = credentialRequestService.buildOAuth2AuthorizationClient(authCtx, credentialRequestInfo);
			OAuth2Client.AccessTokenResult result = PerUserOAuth2Helper.acquireAccessTokenFromRefreshTokenAndUpdate(
					authCtx,
					oAuth2Client,
					refreshToken,
					false,
					credentialRequestInfo.refreshTokenRotation,
					credentialRequestInfo.getNameForCredentialMap(),
					"plugin");

			logger.info("Successfully acquired OAuth2 access token from refresh token");

			creds.accessToken = result.getAccessToken();
			creds.idToken = result.getIdToken();
			Instant accessTokenExpiryTime = result.getSoftAccessTokenExpiryTime();
			// Instant.toString gives ISO-8601 in UTC with a trailing Z. A null soft expiry leaves
			// the field null.
			creds.accessTokenExpiryTime = accessTokenExpiryTime != null ? accessTokenExpiryTime.toString() : null;
		} else {
			throw new IllegalArgumentException("Credential type not supported in plugin credential request " + name + "(" + label + ")");
		}

		return creds;
	}

	public static @NonNull AutoCloseableLock getLockIfRefreshTokenRotation(
			AuthCtx authCtx,
			PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo) {
		// The lock name joins the credential map name and the auth context's string form, so
		// different users of the same credential never block each other. Without rotation a no-op
		// lock is returned, never null, so callers can always use try-with-resources.
		if (credentialRequestInfo != null && credentialRequestInfo.refreshTokenRotation) {
			return NamedLock.acquire(credentialRequestInfo.getNameForCredentialMap() + " " + authCtx.toString());
		} else {
			return () -> {};
		}
	}

	private static String handleSecretField(AuthCtx authCtx, String paramName, String field, PasswordEncryptionService cryptoService) {
		// A null crypto service means masking mode. Every string, including an empty one, is then
		// replaced by the fixed mask.
		if (cryptoService != null) {
			return cryptoService.encryptIfNotEncryptedOrEmpty(
					DKUSecretAccessCtx.forEncryption().authCtx(authCtx).category(DKUSecretAccessCtx.Category.PLUGINS).field(paramName).build(),
					field);
		} else {
			return HIDDEN_FIELD;
		}
	}

	/**
	 * If encrypt is true, replace all password parameters with their encrypted value. Otherwise replace them with HIDDEN_FIELD
	 */
	private static JsonObject handleSecretFields(AuthCtx authCtx, JsonObject config, List<ParamDesc> descList, boolean encrypt) {
		PasswordEncryptionService cryptoService = null;
		if (encrypt) {
			cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
		}
		// The input is never modified. Nested object-list entries are replaced in the copy by
		// their own processed copies.
		JsonObject newConfig = JSON.deepCopy(config);

		for (ParamDesc pd : descList) {
			if (pd.type == ParamDesc.Type.PASSWORD && newConfig.has(pd.name)) {
				JsonElement currentValue = newConfig.get(pd.name);
				if (isString(currentValue)) {
					newConfig.addProperty(pd.name, handleSecretField(authCtx, pd.name, currentValue.getAsString(), cryptoService));
				}
			} else if (pd.type == ParamDesc.Type.CREDENTIAL_REQUEST && newConfig.has(pd.name)) {
				// We only play with the clientSecret of OAUTH2 settings
				if (pd.credentialRequestSettings != null && pd.credentialRequestSettings.type == ParamDesc.CredentialRequestType.OAUTH2) {
					JsonElement settings = newConfig.get(pd.name);
					if (settings.isJsonObject()) {
						JsonObject settingsObject = settings.getAsJsonObject();
						JsonElement currentValue = settingsObject.get("clientSecret");
						if (currentValue != null && currentValue.isJsonPrimitive() && currentValue.getAsJsonPrimitive().isString()) {
							settingsObject.addProperty("clientSecret", handleSecretField(authCtx, pd.name, currentValue.getAsString(), cryptoService));
						}
					}
				}
			} else if (pd.type == ParamDesc.Type.OBJECT_LIST && newConfig.has(pd.name)) {
				JsonElement array = newConfig.get(pd.name);
				JsonArray subValues = array.getAsJsonArray();
				for (int i = 0; i < subValues.size(); i++) {
					JsonElement subObject = subValues.get(i);
					if (subObject.isJsonObject()) {
						subValues.set(i, handleSecretFields(authCtx, subObject.getAsJsonObject(), pd.subParams, encrypt));
					}
				}
			}
		}
		return newConfig;
	}

	public static String jsonNoPasswords(AuthCtx authCtx, JsonObject config, List<ParamDesc> descList) {
		// Passwords become HIDDEN_FIELD instead of ciphertext, so the result can be shown or
		// logged without exposing even encrypted values.
		return JSON.json(handleSecretFields(authCtx, config, descList, false));
	}

	/**
	 * For parameters of config in the <strong>params</strong> list that are NOT present in the <strong>orig</strong> map set the default value.
	 * If there is no default value set, initialize to respective Java type 'zero' value. Strings are left unchanged.
	 * @param params     plugin parameter list
	 * @param orig       update original parameters map
	 * @return the same map after it was modified
	 */
	public static JsonObject setDefaultValues(List<? extends ParamDesc> params, JsonObject orig) {
		assert (orig != null);

		if (params != null) {
			for (ParamDesc p : params) {
				if (!orig.has(p.name)) {
					// Param has no value so set default or init to 'zero'
					if (p.defaultValue != null) {
						// We found a default value so we will use it
						// First try to convert then does it match the required type then use it
						// We compare the Java structures for simplicity
						switch (p.type) {
						case STRINGS:
						case KEY_VALUE_LIST:
						case OBJECT_LIST:
						case ARRAY:
						case DOUBLES:
						case MULTISELECT:
							// Each default is converted to the JSON shape its type expects. On
							// failure, castOrDefault logs a warning and substitutes an empty
							// value. For example, a default of "abc" on an INT parameter makes the
							// Number cast throw, so 0 is stored.
							orig.add(p.name, castOrDefault(p.defaultValue, JSON::toJsonArray, JsonArray.class, JsonArray::new));
							break;
						case MAP:
						case USER_OR_GROUP:
							orig.add(p.name, castOrDefault(p.defaultValue, (x) -> JSON.toJsonObject(x), JsonObject.class, JsonObject::new));
							break;
						case BOOLEAN:
							orig.addProperty(p.name, castOrDefault(p.defaultValue, Boolean.class::cast, Boolean.class, () -> false));
							break;
						case INT:
						case DOUBLE:
							orig.addProperty(p.name, castOrDefault(p.defaultValue, Number.class::cast, Number.class, () -> 0));
							break;
						default:
							// Any other type gets the string form of its default value
							orig.addProperty(p.name, p.defaultValue.toString());
							break;
						}
					} else {
						// No default value found so we settle for blank object matching the Java structure
						switch (p.type) {
						// Without a default, only list, map, boolean and numeric types get a zero
						// value. STRINGS, ARRAY, STRING and other types stay absent.
						case KEY_VALUE_LIST:
						case OBJECT_LIST:
							orig.add(p.name, new JsonArray());
							break;
						case MAP:
							orig.add(p.name, new JsonObject());
							break;
						case BOOLEAN:
							orig.addProperty(p.name, false);
							break;
						case INT:
						case DOUBLE:
							orig.addProperty(p.name, 0);
							break;
						default:
							// We leave the other param types unchanged
							break;
						}
					}
				}
			}
		}

		return orig;
	}

	/**
	 * This function will go through the <strong>orig</strong> map and remove all keys
	 * present in the map that are NOT present in the <strong>params</strong> list.
	 * @param params     the parameters list to check against
	 * @param orig       the original map with the parameters as key
	 * @return a copy of orig with the modifications
	 */
	public static JsonObject removeOutdatedKeys(List<? extends ParamDesc> params, JsonObject orig) {
		assert (orig != null);

		// Keys are read from the original while removed from the copy, so removal never disturbs
		// the iteration. With a null params list, the copy is returned unchanged.
		JsonObject copy = orig.deepCopy();

		if (params != null) {
			for (String key: orig.keySet()) {
				// A linear scan of params for each key, so the cost is keys times params.
				if (params.stream().filter(p -> Objects.equals(p.name, key)).findAny().isEmpty()) {
					// If the key is not present in the params
					copy.remove(key);
				}
			}
		}

		return copy;
	}

	/**
	 * This function will iterate through <strong>presets</strong>, test whether each preset has existing corresponding parameter set in <strong>parameterSets</strong>, and remove all outdated keys
	 * present in the preset that are NOT present in the corresponding parameter set in <strong>parameterSets</strong>. If the preset does not have a corresponding parameter set, it is removed.
	 * @param parameterSets     the parameter sets to check against
	 * @param presets           the list of presets to check and remove outdated keys from
	 * @return a list of presets, which is a copy of presets without the outdated keys
	 */
	public static List<PluginPreset> removeOutdatedKeysInPresets(List<LoadedParameterSet> parameterSets, List<PluginPreset> presets) {
		List<PluginPreset> presetCopy = new ArrayList<>();
		for (PluginPreset preset: presets) {
			// Presets are matched to a parameter set by type. A preset whose type matches no set
			// is dropped from the result, not copied as is.
			Optional<LoadedParameterSet> maybeParameterSet = parameterSets.stream().filter(set -> Objects.equals(set.getType(), preset.type)).findAny();
			if (maybeParameterSet.isEmpty()) {
				continue;
			}
			LoadedParameterSet parameterSet = maybeParameterSet.get();
			PluginPreset updatedPreset = JSON.deepCopy(preset);
			// Pruning reads the original preset's config, which has the same content as the deep
			// copy's, and the result replaces the copy's config.
			updatedPreset.config = removeOutdatedKeys(parameterSet.desc.params, preset.config);
			updatedPreset.pluginConfig = removeOutdatedKeys(parameterSet.desc.pluginParams, preset.pluginConfig);
			presetCopy.add(updatedPreset);
		}
		return presetCopy;
	}

	/**
	 * Given an installed plugin and its settings, calculates default permissions for parameters sets defined
	 * in the plugin that do not yet have permissions define in the settings object. Adds computed permissions
	 * to the settings object.
	 *
	 * The default values of `definableInline` and `definableAtProjectLevel` are taken from the parameter set descriptor.
	 *
	 * @param desc The plugin descriptor of the plugin, containing parameter sets
	 * @param settings The settings for the plugin
	 */
	public static void setDefaultParameterSetPermissions(InstalledPluginDesc desc, PluginSettings settings) {
		for (LoadedParameterSet parameterSetDesc : desc.customParameterSets) {
			// If the parameter set already has a permission, ignore it
			boolean found = false;
			for (ParameterSetSettings parameterSetSettings : settings.parameterSets) {
				// A parameter set counts as configured when a settings entry has the same name as
				// the set's id. Such sets keep their existing permissions untouched.
				if (StringUtils.equals(parameterSetSettings.name, parameterSetDesc.id)) {
					found = true;
					break;
				}
			}
			if (found) {
				continue;
			}

			// If not, create a new ParameterSetSettings for this parameter set
			ParameterSetSettings parameterSet = new ParameterSetSettings();
			parameterSet.name = parameterSetDesc.id;
			parameterSet.defaultPermission = new ParameterSetSettings.PermissionItem();
			// New entries start with no explicit permissions, only a default permission taken from
			// the descriptor's defaults.
			parameterSet.permissions = Lists.newArrayList();

			// Factor definableInline out of plugin.json desc
			parameterSet.defaultPermission.definableInline = parameterSetDesc.desc.defaultDefinableInline;

			parameterSet.defaultPermission.definableAtProjectLevel = parameterSetDesc.desc.defaultDefinableAtProjectLevel;
			settings.parameterSets.add(parameterSet);
		}
	}

	/**
	 * Encrypts the parameters of <strong>config</strong> treating them as plugin configuration values.
	 *
	 * @param config  the parameters to encrypt
	 * @param descList the param descriptions
	 * @return the new map with encrypted values
	 */
	static JsonObject encryptParameters(AuthCtx authCtx, JsonObject config, List<ParamDesc> descList) {
		// Unlike jsonNoPasswords, this encrypts passwords and the OAuth2 clientSecret, leaving
		// already-encrypted and empty values to the encryption service.
		return JSON.toJsonObject(handleSecretFields(authCtx, config, descList, true));
	}

	// Return a fake param list for 'KEY_VALUE_LIST'
	private static List<ParamDesc> makeSubParamsForKeyValue() {
		return Lists.newArrayList(new ParamDesc("from", ParamDesc.Type.STRING), new ParamDesc("to", ParamDesc.Type.STRING));
	}

	private static boolean isString(JsonElement element) {
		// True only for JSON string primitives. Null, JsonNull, numbers, booleans, arrays and
		// objects are all false.
		return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString();
	}

	/**
	 * Casts the <strong>value</strong> using the <strong>castFunction</strong> or returns the default value (using the <strong>clazzToCast</strong> to log a problem).
	 * <p>
	 * Used in the function {@link #setDefaultValues(List, JsonObject)}.
	 *
	 * @param <T>
	 *            type of the value
	 * @param value
	 *            object to convert
	 * @param castFunction
	 *            function to use for the conversion
	 * @param clazzToCast
	 *            type of the converted value
	 * @param defaultValueSupplier
	 *            function to generate the default value
	 * @return the converted or default value
	 */
	private static <T> T castOrDefault(Object value, Function<Object, T> castFunction, Class<T> clazzToCast,
			Supplier<T> defaultValueSupplier) {
		try {
			// Any exception from the conversion, not only ClassCastException, falls back to the
			// supplier. clazzToCast is used only in the warning message.
			return castFunction.apply(value);
		} catch (Exception e) {
			// Conversion failed
			T defaultValue = defaultValueSupplier.get();
			logger.warnV(
					"Plugin contains a default value '%s' that does not match the required type '%s'. Using default value '%s' instead.",
					value, clazzToCast.getName(), defaultValue);
			return defaultValue;
		}
	}
}
