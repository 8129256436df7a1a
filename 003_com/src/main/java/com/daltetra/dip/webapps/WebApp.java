/*
 * Model of a project web app. It holds persisted metadata such as type, name, API key, free-form
 * config and flags, plus a WebAppParams instance whose concrete class is chosen by type during
 * deserialization. projectKey, id and storageFile are file-transient and are set from the storage
 * path when the web app is read. Nested classes give a list-row view and a summary that carries
 * backend state and a trusted-code report. The params' sensitive settings are hashed into a
 * fingerprint, so two web apps whose sensitive settings produce identical JSON get identical
 * bytes.
 */
package com.daltetra.dip.webapps;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.trust.TrustedCodeService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.backend.WebAppBackendInfra;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@UIModel
public class WebApp extends TaggableObjectsService.TaggableObject {
    
    public static class WebAppListItem extends TaggableObjectsService.TaggableListItem {
        public boolean backendRunning;
        public String type;

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.WEB_APP;
        }
        
        /**
         * Copies only type from the web app. backendRunning keeps its default of false until a
         * caller sets it.
         */
        public WebAppListItem(WebApp webApp) {
            super(webApp);
            this.type= webApp.type;
        }
    }
    
    public static class WebAppSummary extends TaggableObjectsService.TaggableObjectSummary {
        public WebAppBackendInstance.BackendState backendState;
        public TrustedCodeService.TrustedCodeCheckReport trustedCodeReport;
    }

    /**
     * Per-type backend parameters. WebAppAdapter maps each type string to the registered concrete
     * subclass.
     */
    public static abstract class WebAppParams {

        public WebAppBackendInfra infra = new WebAppBackendInfra();
        public String runAs;
        public boolean forceAuthentication;
        public Integer readinessProbeTimeoutSeconds;

        public abstract boolean setCodeForFile(String fileName, String content);

        /**
         * Collects only runAs, forceAuthentication and infra's sensitive settings.
         * readinessProbeTimeoutSeconds is left out, so changing it does not alter the fingerprint
         * computed from this object.
         */
        public JsonObject getSensitiveSettings(AuthCtx authCtx) throws IOException, DKUSecurityException {
            JsonObject ret = new JsonObject();
            ret.addProperty("runAs", runAs);
            ret.addProperty("forceAuthentication", forceAuthentication);
            ret.add("infra", infra.getSensitiveSettings());
            return ret;
        }

        public abstract List<Object> getHashElements();

        public abstract boolean isLoadingPythonLibraries();

        public abstract boolean isLoadingRLibraries();

        public abstract boolean isBackendEnabled();

        public abstract boolean isAutoStartBackend();

    }

    @JSON.FileTransient
    public String projectKey;

    @JSON.FileTransient
    public String id;

    @JSON.FileTransient
    public RelFile storageFile;

    public String type;

    public WebAppParams params;

    public JsonObject config = new JsonObject();

    public String name;

    public String apiKey;

    public boolean isVirtual;

    /**
     * Package-private so WebAppAdapter can read and write it directly. It defaults to false when
     * the stored JSON has no value.
     */
    boolean hasLegacyBackendURL = false;

    public String reuseKey;

    /**
     * Always true on a Windows host, whatever the stored flag says.
     */
    public boolean hasLegacyBackendURL() {
        return hasLegacyBackendURL || DKUtils.isOsWindows();
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.WEB_APP;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public String getSubtype() {
        return type;
    }

    /**
     * Uses a LinkedHashMap so logged entries keep this insertion order. storageFile is added only
     * when it is set, while the other keys are always present, possibly with null values.
     */
    public Map<String, Object> getLoggableIdentifiers() {
        Map<String, Object> metadata = new LinkedHashMap<String, Object>();
        metadata.put("type", type);
        metadata.put("projectKey", projectKey);
        metadata.put("id", id);
        if (storageFile != null) {
            metadata.put("storageFile", storageFile.toString());
        }
        metadata.put("name", name);
        metadata.put("isVirtual", isVirtual);
        metadata.put("versionTag", versionTag);
        metadata.put("creationTag", creationTag);
        metadata.put("hasLegacyBackendURL", hasLegacyBackendURL);
        return metadata;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public void redactKeySecret() {
        // Overwrites the key on this instance with a fixed mask string.
        this.apiKey = "******";
    }

    public JsonObject getSensitiveSettings(AuthCtx authCtx) throws IOException, DKUSecurityException {
        return this.params.getSensitiveSettings(authCtx);
    }

    public byte[] fingerprintOfSensitiveSettings(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Returns the UTF-8 bytes of the SHA-256 string of the sensitive-settings JSON, so it
        // depends on whatever the params class returns there.
        return JSON.sha256(getSensitiveSettings(authCtx)).getBytes(StandardCharsets.UTF_8);
    }

    public <T extends WebAppParams> T getParamsAs(Class<T> clazz) {
        // A params object of another class raises ClassCastException. Null params give null.
        return clazz.cast(this.params);
    }
}
