/*
 * Builds OAuth2 clients for credential parameters declared by plugins, and refreshes a user's
 * access token for such a parameter from its stored refresh token. A PluginCredentialRequestInfo
 * names the plugin, parameter set, preset and parameter. Both public methods load the plugin's
 * installed descriptor and settings from the registry, then call the private builder. The builder
 * takes values from the matching preset first and falls back to the parameter's definition in the
 * descriptor. refreshCredentials also reads the stored decrypted credential and passes its refresh
 * token to PerUserOAuth2Helper. Security errors leave it with the request identifiers attached as
 * payload.
 */
package com.daltetra.dip.security.model;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.connections.PerUserOAuth2Helper;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.plugins.PluginConfigUtils;
import com.daltetra.dip.plugins.RegularPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.plugins.presets.LoadedParameterSet;
import com.daltetra.dip.plugins.presets.PluginParameterSetsService;
import com.daltetra.dip.plugins.presets.PluginPreset;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Optional;

import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PluginCredentialRequestService {

    /**
     * JSON keys read from a preset: clientId, clientSecret, usePkce and useGlobalProxy inside the
     * parameter's own object, and the two endpoints and scope at the top level of the preset
     * config.
     */
    private static final String CLIENT_ID = "clientId";
    public static final String CLIENT_SECRET = "clientSecret";
    private static final String USE_PKCE = "usePkce";
    private static final String USE_GLOBAL_PROXY = "useGlobalProxy";
    private static final String AUTHORIZATION_ENDPOINT = "authorizationEndpoint";
    private static final String TOKEN_ENDPOINT = "tokenEndpoint";
    private static final String SCOPE = "scope";

    /**
     * Read through ApplicationConfigurator when each client is built; an unset property counts as
     * true, so the access token cache is on by default.
     */
    private static final String ENABLE_CACHE_PROPERTY = "dku.plugins.oauth.enableCache";

    @Autowired
    private RegularPluginsRegistryService pluginsRegistryService;

    @Autowired
    private PasswordEncryptionService cryptoService;

    @Autowired
    private PluginParameterSetsService pluginPresetsService;

    @Autowired
    private ICredentialsService credentialsService;

    /**
     * Identifies one credential parameter. Only pluginId, paramSetId, presetId and paramName go
     * into the credential map name. Those four and refreshTokenRotation appear in toString; the
     * label, icon and mandatory fields take part in neither.
     */
    public static class PluginCredentialRequestInfo {
        public String pluginId;
        public String paramSetId;
        public String presetId;
        public String paramName;
        /**
         * Any value set by the caller is overwritten in refreshCredentials from the parameter's
         * credential request settings.
         */
        public boolean refreshTokenRotation;

        public String pluginLabel;
        public String pluginIcon;
        public String paramSetLabel;
        public String paramLabel;
        public boolean mandatory = true;

        public PluginCredentialRequestInfo() { }

        public PluginCredentialRequestInfo(String pluginId, String paramSetId, String presetId, String paramName) {
            this.pluginId = pluginId;
            this.paramSetId = paramSetId;
            this.presetId = presetId;
            this.paramName = paramName;
        }

        /**
         * Returns the name under which the credential is stored in the credential map:
         * the JSON-serialized list of identifiers, without its enclosing brackets
         */
        public String getNameForCredentialMap() {
            String name = JSON.json(ImmutableList.of(
                    "PLUGIN",
                    pluginId,
                    paramSetId,
                    presetId,
                    paramName
            ));
            // Worked example: ids "p", "s", "r", "n" serialize to ["PLUGIN","p","s","r","n"], and
            // stripping the first and last character leaves "PLUGIN","p","s","r","n".
            // ImmutableList.of rejects null elements, so all four ids must be set before calling
            // this.
            return name.substring(1, name.length() - 1);
        }

        @Override
        public String toString() {
            return "PluginCredentialRequestInfo{" +
                    "pluginId='" + pluginId + '\'' +
                    ", paramSetId='" + paramSetId + '\'' +
                    ", presetId='" + presetId + '\'' +
                    ", paramName='" + paramName + '\'' +
                    ", refreshTokenRotation=" + refreshTokenRotation +
                    '}';
        }
    }

    /**
     * Used for the authorization step: it builds the client from the current plugin settings
     * without reading any stored credential or taking a lock.
     */
    public OAuth2Client buildOAuth2AuthorizationClient(AuthCtx authCtx, PluginCredentialRequestInfo credentialRequestInfo) throws IOException, DKUSecurityException, URISyntaxException {
        InstalledPluginDesc desc = pluginsRegistryService.getInstalledDesc(credentialRequestInfo.pluginId);
        PluginSettings pluginSettings = pluginsRegistryService.getSettings(credentialRequestInfo.pluginId);
        return buildOAuth2ClientFromPluginInformation(authCtx, credentialRequestInfo, pluginSettings, desc);
    }

    @NullMarked
    public OAuth2Client.AccessTokenResult refreshCredentials(AuthCtx authCtx, PluginCredentialRequestInfo credentialRequestInfo) throws IOException, DKUSecurityException {
        InstalledPluginDesc desc = pluginsRegistryService.getInstalledDesc(credentialRequestInfo.pluginId);
        PluginSettings pluginSettings = pluginsRegistryService.getSettings(credentialRequestInfo.pluginId);
        // The result is dereferenced on the next line, so the parameter must exist in the named
        // set of this plugin's descriptor.
        ParamDesc parameter = pluginPresetsService.findParameterOfParameterSet(credentialRequestInfo.paramName, credentialRequestInfo.paramSetId, desc);
        // A parameter without credential request settings is treated as having no refresh token
        // rotation.
        credentialRequestInfo.refreshTokenRotation = Optional.ofNullable(parameter.credentialRequestSettings).
                map(credentialRequestSettings -> credentialRequestSettings.refreshTokenRotation).
                orElse(false);
        try {
            // Whatever lock this returns stays held while the stored refresh token is read and
            // exchanged, and is released when the block exits, including on exceptions. The
            // rotation flag must already be set above, because the lock is chosen from the request
            // info.
            try (final AutoCloseableLock lock = PluginConfigUtils.getLockIfRefreshTokenRotation(authCtx, credentialRequestInfo)) {
                ICredentialsService.Credential credential = credentialsService.getDecryptedCredential_AutoTXN(authCtx, credentialRequestInfo);
                // Only refresh-token credentials can be refreshed. The IllegalArgumentException
                // for other types matches neither catch clause below, so it leaves without
                // payload.
                if (credential instanceof ICredentialsService.OAuthRefreshTokenCredential) {
                    String refreshToken = ((ICredentialsService.OAuthRefreshTokenCredential) credential).refreshToken;
                    OAuth2Client oAuth2Client = buildOAuth2ClientFromPluginInformation(authCtx, credentialRequestInfo, pluginSettings, desc);
                    // The credential map name tells the helper which stored entry belongs to this
                    // parameter; the rotation flag comes from the descriptor as read above.
                    return PerUserOAuth2Helper.acquireAccessTokenFromRefreshTokenAndUpdate(authCtx, oAuth2Client, refreshToken, false, credentialRequestInfo.refreshTokenRotation, credentialRequestInfo.getNameForCredentialMap(), "plugin", true);
                } else {
                    throw new IllegalArgumentException("Credential type not supported in plugin credential refresh "+ credentialRequestInfo.paramName);
                }
            }
        } catch (URISyntaxException | ParseException e) {
            // URI errors from building the client and token parse errors become a
            // DKUSecurityException. Because it is thrown from a catch clause, the sibling
            // DKUSecurityException clause does not add the request payload to it.
            throw new DKUSecurityException("Unable to acquire OAuth2 access token for plugin credential request "+ credentialRequestInfo.paramName, e);
        } catch (DKUSecurityException e) {
            // The same exception is rethrown after each withPayload call adds identifiers and the
            // user context, so callers can tell which plugin parameter and user failed.
            throw e
                    .withPayload("pluginId", credentialRequestInfo.pluginId)
                    .withPayload("paramSetId", credentialRequestInfo.paramSetId)
                    .withPayload("presetId", credentialRequestInfo.presetId)
                    .withPayload("paramName", credentialRequestInfo.paramName)
                    .withPayload("user", authCtx.getDSSUserForImpersonation())
                    .withPayload("sameUser", authCtx.isUserSameAsParent());
        }
    }

    private OAuth2Client buildOAuth2ClientFromPluginInformation(AuthCtx authCtx, PluginCredentialRequestInfo credentialRequestInfo, PluginSettings pluginSettings, InstalledPluginDesc desc) throws URISyntaxException, DKUSecurityException {
        OAuth2Client.Builder builder = new OAuth2Client.Builder();

        // Empty means the preset gave no value, which lets the descriptor pass below fill each
        // field independently.
        String authorizationEndpoint = "";
        String tokenEndpoint = "";
        String scope = "";
        // first, retrieve parameterset value
        for (PluginPreset preset : pluginSettings.presets) {
            LoadedParameterSet parameterSetDesc = pluginPresetsService.getOrNull(preset.type);
            // A preset matches only if its name equals presetId, its type resolves to a loaded
            // parameter set, and that set's id equals paramSetId. If several presets match, the
            // last one's values win.
            if (credentialRequestInfo.presetId.equals(preset.name) && parameterSetDesc != null && credentialRequestInfo.paramSetId.equals(parameterSetDesc.id)) {
                JsonObject presetConfig = preset.config;
                // A matching preset that has no value for this parameter contributes nothing, not
                // even its endpoints or scope.
                if (!presetConfig.has(credentialRequestInfo.paramName)) {
                    continue;
                }
                JsonObject paramAsJson = presetConfig.getAsJsonObject(credentialRequestInfo.paramName);
                if (paramAsJson.has(CLIENT_ID)) {
                    builder.clientId(paramAsJson.getAsJsonPrimitive(CLIENT_ID).getAsString());
                }
                // Endpoints and scope are read from the preset's top level, not from the parameter
                // object, and are only held in locals until the descriptor pass.
                if (presetConfig.has(AUTHORIZATION_ENDPOINT)) {
                    authorizationEndpoint = presetConfig.get(AUTHORIZATION_ENDPOINT).getAsString();
                }
                if (presetConfig.has(TOKEN_ENDPOINT)) {
                    tokenEndpoint = presetConfig.get(TOKEN_ENDPOINT).getAsString();
                }
                if (presetConfig.has(SCOPE)) {
                    scope = presetConfig.get(SCOPE).getAsString();
                }
                if (paramAsJson.has(CLIENT_SECRET)) {
                    String maybeEncryptedClientSecret = paramAsJson.getAsJsonPrimitive(CLIENT_SECRET).getAsString();

                    // The stored secret may be encrypted or plain; the access context records the
                    // plugin, parameter, preset and set for the decryption.
                    builder.clientSecret(cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).authCtx(authCtx).category(DKUSecretAccessCtx.Category.PLUGINS).
                            property("PLUGIN_ID", credentialRequestInfo.pluginId).
                            property("PARAM_NAME", credentialRequestInfo.paramName).
                            property("PRESET_ID", credentialRequestInfo.presetId).
                            property("PARAM_SET_ID", credentialRequestInfo.paramSetId).
                            field("OAuth2 client secret").build(), maybeEncryptedClientSecret));
                }

                if (paramAsJson.has(USE_PKCE)) {
                    builder.usePkce(paramAsJson.getAsJsonPrimitive(USE_PKCE).getAsBoolean());
                }
                if (paramAsJson.has(USE_GLOBAL_PROXY)) {
                    builder.useGlobalProxy(paramAsJson.getAsJsonPrimitive(USE_GLOBAL_PROXY).getAsBoolean());
                }
            }
        }
        // then retrieve information from plugin descriptor
        for (LoadedParameterSet paramSet : desc.customParameterSets) {
            // Second pass: the descriptor's definition of the same parameter gives defaults.
            if (credentialRequestInfo.paramSetId.equals(paramSet.id) && paramSet.desc != null) {
                for (ParamDesc paramDesc: paramSet.desc.params) {
                    if (!credentialRequestInfo.paramName.equals(paramDesc.name)) {
                        continue;
                    }
                    ParamDesc.CredentialRequestSettings credentialRequestSettings = paramDesc.credentialRequestSettings;
                    if (credentialRequestSettings == null) {
                        continue;
                    }
                    // A preset value wins; the descriptor is used only when it is null or empty.
                    // Example: preset tokenEndpoint "" with descriptor tokenEndpoint T gives T.
                    if (authorizationEndpoint == null || authorizationEndpoint.isEmpty()) {
                        authorizationEndpoint = credentialRequestSettings.authorizationEndpoint;
                    }
                    if (tokenEndpoint == null || tokenEndpoint.isEmpty()) {
                        tokenEndpoint = credentialRequestSettings.tokenEndpoint;
                    }
                    if (scope == null || scope.isEmpty()) {
                        scope = credentialRequestSettings.scope;
                    }

                    // Endpoints, scope and resources reach the builder only here, so they are
                    // applied only when the descriptor defines this parameter with credential
                    // request settings. Resources always come from the descriptor.
                    builder
                            .authorizationEndpoint(authorizationEndpoint)
                            .tokenEndpoint(tokenEndpoint)
                            .scope(scope)
                            .resources(credentialRequestSettings.resources);
                }
            }
        }
        builder.useAccessTokenCache(ApplicationConfigurator.getParams().getBoolParam(ENABLE_CACHE_PROPERTY, true));
        return builder.build();
    }

}
