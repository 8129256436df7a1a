/*
 * Prepares plugin parameter configs, which are JSON objects keyed by parameter name and typed by a
 * ParamDesc list. The get* entry points deep-copy the input, then run in-place passes in a fixed
 * order: decrypt PASSWORD values, optionally expand variables for a project, then replace
 * CREDENTIAL_REQUEST parameters with fetched credentials. handleSecretFields copies a config and
 * either encrypts or masks its secrets, backing encryptParameters and jsonNoPasswords. Each pass
 * except credential resolution recurses into OBJECT_LIST entries with their subParams. Other
 * helpers fill in default values and add permission entries for new parameter sets.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.ParameterSetSettings;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.plugins.presets.LoadedParameterSet;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.security.model.PluginCredentialRequestService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PluginConfigUtils {

	/**
	 * Mask written over a secret when no encryption service is given.
	 */
	private static final String HIDDEN_FIELD = "*********";

	private static DKULogger logger = DKULogger.getLogger("dku.pluginconfigutils");

    /**
     * Returns null for a null config; otherwise works on a deep copy so the caller's object is
     * untouched. Passwords are decrypted before credential requests are resolved, and no variables
     * are expanded, unlike getExpandedAndResolved.
     */
    public static JsonObject getResolved(AuthCtx authCtx, JsonObject config, List<ParamDesc> descList, String pluginId, String paramSetId, String presetId) throws IOException, DKUSecurityException {
        if (config == null) {
            return null;
        }
        JsonObject newConfig = (JsonObject) JSON.deepCopy(config);
        decryptInPlace(newConfig, descList);
        resolveCredentialRequestsInPlace(authCtx, newConfig, descList, pluginId, paramSetId, presetId);
        return newConfig;
    }

    /**
     * Gets a copy of the config object with all passwords decrypted, variables expanded for a given project key
     * and credential requests resolved
     */
    public static JsonObject getExpandedAndResolved(AuthCtx authCtx, JsonObject config, List<ParamDesc> descList, String projectKey, String pluginId, String paramSetId, String presetId) throws IOException, DKUSecurityException {
        if (config == null) {
            return null;
        }
        JsonObject newConfig = (JsonObject) JSON.deepCopy(config);
        // Order matters: passwords are decrypted before expansion, so variables are expanded in
        // the plain text. Credentials are filled in last, so their values never pass through
        // expand.
        decryptInPlace(newConfig, descList);
        expandInPlace(newConfig, descList, projectKey);
        resolveCredentialRequestsInPlace(authCtx, newConfig, descList, pluginId, paramSetId, presetId);
        return newConfig;
    }

    /**
     * Same as getExpandedAndResolved minus credential resolution, so it needs no AuthCtx and
     * declares no checked exceptions.
     */
    public static JsonObject getExpanded(JsonObject config, List<ParamDesc> descList, String projectKey) {
        if (config == null) {
            return null;
        }
        JsonObject newConfig = (JsonObject) JSON.deepCopy(config);
        decryptInPlace(newConfig, descList);
        expandInPlace(newConfig, descList, projectKey);
        return newConfig;
    }

    /**
     * Expands variables in place for a given project key
     */
    public static void expandInPlace(JsonObject config, List<ParamDesc> descList, String projectKey) {
        // A null or empty description list leaves config unchanged and skips the variables lookup.
        // Recursive calls for OBJECT_LIST entries with no subParams end here too.
        if (descList == null || descList.size() == 0) return;
        VariablesService vs = SpringUtils.getBean(VariablesService.class);
        // The context is built once per call for projectKey; each recursive call into a sub-object
        // builds its own for the same key.
        VariablesContext context = vs.getContext(projectKey);

        for (ParamDesc pd : descList) {
            // A parameter without a type aborts the pass, and entries already expanded stay
            // modified in config.
            if (pd.type == null) throw new IllegalArgumentException("Error in plugin: no type or invalid type specified for parameter " + pd.name + "(" + pd.label + ")");
            JsonElement curVal = config.get(pd.name);
            // Parameters absent from config are skipped, not defaulted.
            if (curVal == null) continue;
            switch (pd.type) {
                case PASSWORD:
                case STRING:
                case TEXTAREA:
                    // Non-string values, e.g. a number stored under a STRING parameter, are left
                    // as they are.
                    if (isString(curVal))
                        config.addProperty(pd.name, context.expand(curVal.getAsString()));
                    break;
                case STRINGS:
                    // Assumes an array; a non-array value makes getAsJsonArray throw. Only string
                    // elements are replaced.
                    JsonArray strings = curVal.getAsJsonArray();
                    for (int i = 0; i < strings.size(); i++) {
                        if (isString(strings.get(i))) {
                            strings.set(i, new JsonPrimitive(context.expand(strings.get(i).getAsString())));
                        }
                    }
                    break;

                case KEY_VALUE_LIST:
                case OBJECT_LIST:
                    JsonArray subValues = curVal.getAsJsonArray();
                    // KEY_VALUE_LIST entries are treated as objects with STRING fields from and
                    // to, so in [{"from":"${x}","to":"y"}] both fields go through expand.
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
                            subValues.set(i, new JsonPrimitive(context.expand(subObject.getAsString())));
                        }
                    }
                    break;
                case MAP:
                    JsonObject subValues2 = curVal.getAsJsonObject();
                    // Replacements are collected first and written after the loop, so the object
                    // is not modified while its entries are iterated.
                    Map<String, JsonElement> changes = Maps.newHashMap();
                    for (Map.Entry<String, JsonElement> e : subValues2.entrySet()) {
                        JsonElement subObject = e.getValue();
                        if (isString(subObject)) {
                            changes.put(e.getKey(), new JsonPrimitive(context.expand(subObject.getAsString())));
                        }
                    }
                    for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
                        subValues2.add(e.getKey(), e.getValue());
                    }
                    break;
                // These types are never expanded, including any string items of a MULTISELECT.
                case BOOLEAN:
                case DOUBLE:
                case DOUBLES:
                case INT:
                case MULTISELECT:
                default:
                    break;
            }
        }
    }

    /**
     * Decrypts passwords in place
     */
    public static void decryptInPlace(JsonObject config, List<ParamDesc> descList) {
        // A null or empty description list leaves config unchanged and skips the service lookup.
        if (descList == null || descList.size() == 0) return;
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);

        for (ParamDesc pd : descList) {
            if (pd.type == null) throw new IllegalArgumentException("Error in plugin: no type or invalid type specified for parameter " + pd.name + "(" + pd.label + ")");
            JsonElement curVal = config.get(pd.name);
            if (curVal == null) continue;
            switch (pd.type) {
                case PASSWORD:
                    // Only string values are passed to decryptIfEncrypted, and its result replaces
                    // the stored value.
                    if (isString(curVal)) {
                        String decrypted = cryptoService.decryptIfEncrypted(curVal.getAsString());
                        config.addProperty(pd.name, decrypted);
                    }
                    break;

                // Recurses with the sub-parameter descriptions. KEY_VALUE_LIST is not descended
                // into, because its from and to fields are typed STRING and hold no PASSWORD.
                case OBJECT_LIST:
                    JsonArray subValues = curVal.getAsJsonArray();
                    for (int i = 0; i < subValues.size(); i++) {
                        JsonElement subObject = subValues.get(i);
                        if (subObject.isJsonObject()) {
                            decryptInPlace(subObject.getAsJsonObject(), pd.subParams);
                        }
                    }
                    break;

                // Only PASSWORD values and OBJECT_LIST sub-objects are decrypted; every other type
                // stays as is.
                case KEY_VALUE_LIST:
                case ARRAY:
                case MAP:
                case BOOLEAN:
                case DOUBLE:
                case DOUBLES:
                case INT:
                case MULTISELECT:
                case STRING:
                case STRINGS:
                case TEXTAREA:
                default:
                    break;
            }
        }
    }

    /**
     * Replaces credential request parameters in place with the corresponding decrypted credentials
     */
    private static void resolveCredentialRequestsInPlace(
        AuthCtx authCtx,
        JsonObject config,
        List<ParamDesc> descList,
        String pluginId,
        String paramSetId,
        String presetId
    ) throws IOException, DKUSecurityException {
        // No null-type check here: a parameter without a type simply does not match
        // CREDENTIAL_REQUEST.
        if (descList == null || descList.size() == 0) return;
        ICredentialsService credentialsService = SpringUtils.getBean(ICredentialsService.class);
        PluginCredentialRequestService credentialRequestService = SpringUtils.getBean(PluginCredentialRequestService.class);

        // Only top-level parameters are scanned, so CREDENTIAL_REQUEST parameters inside
        // OBJECT_LIST entries are not resolved.
        for (ParamDesc pd : descList) {
            if (pd.type == ParamDesc.Type.CREDENTIAL_REQUEST) {
                // The request is identified by plugin, parameter set, preset and parameter name.
                // Whatever config held under that name is overwritten.
                PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo = new PluginCredentialRequestService.PluginCredentialRequestInfo();
                credentialRequestInfo.pluginId = pluginId;
                credentialRequestInfo.paramSetId = paramSetId;
                credentialRequestInfo.presetId = presetId;
                credentialRequestInfo.paramName = pd.name;
                ICredentialsService.Credential credential = credentialsService.getDecryptedCredential_AutoTXN(authCtx, credentialRequestInfo);

                // If the credential is single-field, just store its value in the config, else store a subobject
                if (credential instanceof ICredentialsService.SingleFieldCredential) {
                    config.addProperty(pd.name, ((ICredentialsService.SingleFieldCredential) credential).value);
                } else if (credential instanceof ICredentialsService.BasicCredential) {
                    // A basic credential becomes a sub-object with user and password fields under
                    // the parameter name.
                    JsonObject credentialObject = new JsonObject();
                    credentialObject.addProperty("user", ((ICredentialsService.BasicCredential) credential).user);
                    credentialObject.addProperty("password", ((ICredentialsService.BasicCredential) credential).password);
                    config.add(pd.name, credentialObject);
                } else if (credential instanceof ICredentialsService.OAuthRefreshTokenCredential) {
                    logger.info("Acquiring OAuth2 access token from refresh token");
                    try {
                        // The refresh token is exchanged for an access token on every resolution,
                        // and only the access token string is stored in the config.
                        OAuth2Client oAuth2Client = credentialRequestService.buildOAuth2AuthorizationClient(credentialRequestInfo);
                        String accessToken = oAuth2Client.acquireAccessTokenFromRefreshToken(authCtx, ((ICredentialsService.OAuthRefreshTokenCredential) credential).refreshToken);
                        logger.info("Successfully acquired OAuth2 access token from refresh token");
                        config.addProperty(pd.name, accessToken);
                    } catch (URISyntaxException | ParseException e) {
                        throw new DKUSecurityException ("Unable to acquire OAuth2 access token for plugin credential request " + pd.name + "(" + pd.label + ")", e);
                    }
                } else {
                    // Any other credential type, including a null credential, ends here.
                    throw new IllegalArgumentException("Credential type not supported in plugin credential request " + pd.name + "(" + pd.label + ")");
                }
            }
        }
    }

    /**
     * With a service the value is encrypted unless it already is; without one it is replaced by
     * the mask, e.g. "abc" becomes *********.
     */
    private static String handleSecretField(String field, PasswordEncryptionService cryptoService) {
        if (cryptoService != null)
            return cryptoService.encryptIfNotEncrypted(field);
        else
            return HIDDEN_FIELD;
    }

	/**
	 * Works on a deep copy and returns it, so the input is never modified. Unlike the in-place
	 * passes, descList must not be null, since it is iterated without a check.
	 */
	private static JsonObject handleSecretFields(JsonObject config, List<ParamDesc> descList, boolean encrypt) {
		PasswordEncryptionService cryptoService = null;
		// The service is looked up only when encrypting; leaving it null selects masking in
		// handleSecretField.
		if (encrypt)
			cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
		JsonObject newConfig = (JsonObject) JSON.deepCopy(config);
		for (ParamDesc pd : descList) {
			if (pd.type == ParamDesc.Type.PASSWORD && newConfig.has(pd.name)) {
				JsonElement currentValue = newConfig.get(pd.name);
				if (isString(currentValue))
					newConfig.addProperty(pd.name, handleSecretField(currentValue.getAsString(), cryptoService));
			} else if (pd.type == ParamDesc.Type.CREDENTIAL_REQUEST && newConfig.has(pd.name)) {
			    // Hide or encrypt the client secret of OAuth credential definitions
			    if (pd.credentialRequestSettings != null && pd.credentialRequestSettings.type == ParamDesc.CredentialRequestType.OAUTH2) {
                    // For OAUTH2 requests the stored value is expected to be a settings object.
                    // Only its string clientSecret is processed, and the other fields stay as
                    // stored.
                    JsonElement settings = newConfig.get(pd.name);
                    if (settings.isJsonObject()) {
                        JsonObject settingsObject = settings.getAsJsonObject();
                        JsonElement currentValue = settingsObject.get("clientSecret");
                        if (currentValue != null && currentValue.isJsonPrimitive() && currentValue.getAsJsonPrimitive().isString())
                            settingsObject.addProperty("clientSecret", handleSecretField(currentValue.getAsString(), cryptoService));
                    }
			    }
			} else if (pd.type == ParamDesc.Type.OBJECT_LIST && newConfig.has(pd.name)) {
				JsonElement array = newConfig.get(pd.name);
				JsonArray subValues = array.getAsJsonArray();
				for (int i = 0; i < subValues.size(); i++) {
					JsonElement subObject = subValues.get(i);
					if (subObject.isJsonObject()) {
						// Recursion returns a fresh copy, so it is written back with set, and
						// encrypt is passed down so sub-objects get the same treatment.
						subValues.set(i, handleSecretFields(subObject.getAsJsonObject(), pd.subParams, encrypt));
					}
				}
			}
		}
		return newConfig;
	}

/**
	 * Gets a sanitized version of config without any password or secret field
	 */
	public static String jsonNoPasswords(JsonObject config, List<ParamDesc> descList) {
		// Masks rather than encrypts because encrypt is false, then serializes the masked copy.
		return JSON.json(handleSecretFields(config, descList, false));
	}

	/**
	 * Sets defaults values in an object based on a param list declaration.
	 */
	public static JsonObject setDefaultValues(List<? extends ParamDesc> params, JsonObject orig) {
		// The assert only runs with assertions enabled. Otherwise a null orig fails at the first
		// has call when params is non-empty.
		assert orig != null;
		if (params != null) {
		    for (ParamDesc param : params) {
	            // Keys already present are never overwritten, so only missing parameters get
	            // defaults.
	            if (!orig.has(param.name)) {
	                if (param.defaultValue != null) {
	                    // param.type must be non-null, because switching on a null enum throws. A
	                    // BOOLEAN default must be a Boolean and an INT or DOUBLE default a Number,
	                    // or the cast throws.
	                    switch(param.type) {
	                    case STRINGS:
	                    case OBJECT_LIST:
	                    case ARRAY:
	                    case DOUBLES:
	                    case MULTISELECT:
	                        orig.add(param.name, JSON.toJsonArray(param.defaultValue));
	                        break;
	                    case KEY_VALUE_LIST:
	                    case MAP:
	                        // Map-like defaults are copied only when they are already a
	                        // JsonElement; any other default is dropped.
	                        if (param.defaultValue instanceof JsonElement) {
	                            orig.add(param.name, (JsonElement) param.defaultValue);
	                        }
	                        break;
	                    case BOOLEAN: orig.addProperty(param.name, (Boolean) param.defaultValue); break;
	                    case INT: case DOUBLE: orig.addProperty(param.name, (Number) param.defaultValue); break;
	                    default:
	                        // Remaining types get the string form, e.g. a STRING parameter with
	                        // default 5 gets "5".
	                        orig.addProperty(param.name, param.defaultValue.toString());
	                    }
	                } else {
	                    // Without a declared default, container types get empty values and
	                    // BOOLEAN, INT and DOUBLE get false or 0. Other types, e.g. STRING, stay
	                    // absent.
	                    switch(param.type) {
	                    case KEY_VALUE_LIST:
	                    case OBJECT_LIST:
	                        orig.add(param.name, new JsonArray());
	                        break;
	                    case MAP:
	                        orig.add(param.name, new JsonObject());
	                        break;
	                    case BOOLEAN: orig.addProperty(param.name, false); break;
	                    case INT: case DOUBLE: orig.addProperty(param.name, 0); break;
	                    default:
	                        break;
	                    }
	                }
	            }
	        }
		}
        // Returns the same object it was given, now mutated.
        return orig;
	}

	/**
	 * Sets default parameter set permissions for a new installed plugin.
	 * Plugin settings will be updated if a parameter set is new.
	 */
	public static void setDefaultParameterSetPermissions(InstalledPluginDesc desc, PluginSettings settings) {
		// Each declared set is matched against existing settings entries by name with a linear
		// scan. Matched entries keep their permissions untouched.
		for (LoadedParameterSet parameterSetDesc : desc.customParameterSets) {
			boolean found = false;
			for (ParameterSetSettings parameterSetSettings : settings.parameterSets) {
				if (StringUtils.equals(parameterSetSettings.name, parameterSetDesc.id)) {
					found = true;
					break;
				}
			}
			// Add new parameter set to plugin settings
			if (!found) {
				// A new entry starts with an empty permission list and default permissions copied
				// from the set's descriptor flags.
				ParameterSetSettings parameterSet = new ParameterSetSettings();
				parameterSet.name = parameterSetDesc.id;
				parameterSet.defaultPermission = new ParameterSetSettings.PermissionItem();
				parameterSet.permissions = Lists.newArrayList();
				parameterSet.defaultPermission.definableInline = parameterSetDesc.desc.defaultDefinableInline;
				parameterSet.defaultPermission.definableAtProjectLevel = parameterSetDesc.desc.defaultDefinableAtProjectLevel;
				// Settings are mutated in place; entries whose set is no longer declared are not
				// removed.
				settings.parameterSets.add(parameterSet);
			}
		}
	}

	static JsonObject encryptParameters(JsonObject config, List<ParamDesc> descList) {
		// Encrypts rather than masks because encrypt is true; the encrypted copy is passed through
		// JSON.toJsonObject.
		return JSON.toJsonObject(handleSecretFields(config, descList, true));
	}

	private static List<ParamDesc> makeSubParamsForKeyValue() {
		// Builds a fresh list on each call, describing the from and to STRING fields of a
		// KEY_VALUE_LIST entry.
		return Lists.newArrayList(new ParamDesc("from", ParamDesc.Type.STRING), new ParamDesc("to", ParamDesc.Type.STRING));
	}

	private static boolean isString(JsonElement element) {
		// True only for non-null JSON string primitives; numbers, booleans, JsonNull and
		// containers give false.
		return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString();
	}

}
