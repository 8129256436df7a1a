/*
 * Defines the CODE_STUDIO_AS_WEBAPP webapp type, where a webapp's backend is served by a Code
 * Studio. The shared `META` instance reports the type's flags and params class. It builds one
 * `CodeStudioWebAppHandler` per webapp and one `CodeStudioWebAppBackendRunner` per backend start,
 * wrapping constructor failures. The params store the linked Code Studio id, the exposed port and
 * two backend flags. Three `FileTransient` fields are filled by the handler when code files are
 * read. The backend is always enabled and loads both Python and R libraries. The trust settings
 * add fingerprints of every folder whose contents the backend can run.
 */
package com.daltetra.dip.webapps.codestudio;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.trust.FingerprintService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendRunner;
import com.daltetra.dip.webapps.codestudio.backend.CodeStudioWebAppBackendRunner;
import com.daltetra.dip.webapps.plugins.WebAppDesc;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class CodeStudioWebAppMeta implements WebAppMeta {

    public static final String TYPE = "CODE_STUDIO_AS_WEBAPP";
    /**
     * The class holds no state, so one shared instance serves every webapp of this type.
     */
    public static final CodeStudioWebAppMeta META = new CodeStudioWebAppMeta();

    public static class CodeStudioWebAppParams extends WebApp.WebAppParams {

        public String codeStudioId;
        public CodeStudioMeta.ExposedCodeStudioPort exposedPort;

        public boolean autoStartBackend;
        public boolean backendAPIAccessEnabled;

        /**
         * `projectKey`, `codeStudioName` and `libName` are not persisted settings. They are filled
         * by the handler's `readCodeFiles`, and `getSensitiveSettings` needs `projectKey` and
         * `libName` set.
         */
        @JSON.FileTransient
        public String projectKey;

        @JSON.FileTransient
        public String codeStudioName;

        @JSON.FileTransient
        public String libName;

        @Override
        public boolean isBackendEnabled() {
            // The backend is enabled no matter what the settings say. Only whether it starts
            // automatically is configurable.
            return true;
        }

        @Override
        public boolean isAutoStartBackend() {
            return autoStartBackend;
        }

        @Override
        public List<Object> getHashElements() {
            // Only the Code Studio id counts here, so changing the exposed port or either flag
            // leaves this list unchanged.
            return Lists.<Object>newArrayList(codeStudioId);
        }

        /**
         * Extends the parent's settings with the Code Studio id and four Base64 fingerprints. The
         * result depends on the calling user, whose login selects the user folders. For example,
         * with project P, Code Studio cs1 and login u1, the versioned fingerprint covers
         * projects/P/code_studios/cs1, projects/P/lib and user-data/u1.
         */
        @Override
        public JsonObject getSensitiveSettings(AuthCtx authCtx) throws IOException, DKUSecurityException {
            String login = authCtx.getAssociatedDSSUserMand();
            JsonObject toTrust = super.getSensitiveSettings(authCtx);
            toTrust.addProperty("codeStudioId", codeStudioId);
            RelFile codeStudioVersionedPath = new RelFile("projects", projectKey, "code_studios", codeStudioId);
            RelFile projectVersionedPath = new RelFile("projects", projectKey, "lib");
            RelFile userVersionedPath = new RelFile("user-data", login);
            // A single combined fingerprint over all three versioned paths. A change in any of
            // them changes the `versioned` value.
            byte[] versionedHash = ((FingerprintService) SpringUtils.getBean(FingerprintService.class)).computeDirectoriesFingerprint(Lists.newArrayList(codeStudioVersionedPath, projectVersionedPath, userVersionedPath));
            toTrust.addProperty("versioned", Base64.encodeBase64String(versionedHash));

            // The next three fingerprints cover resource directories on disk under lib:
            // projects/P, code_studio/P/<libName> and user-data/<login>. Each one is recorded
            // separately.
            byte[] projectsResourcesHash = ((FingerprintService) SpringUtils.getBean(FingerprintService.class)).computeResourcesDirectoryFingerprint(ApplicationConfigurator.getFile("lib", "projects", projectKey));
            toTrust.addProperty("projectsResources", Base64.encodeBase64String(projectsResourcesHash));

            byte[] codeStudioResourcesHash = ((FingerprintService) SpringUtils.getBean(FingerprintService.class)).computeResourcesDirectoryFingerprint(ApplicationConfigurator.getFile("lib", "code_studio", projectKey, this.libName));
            toTrust.addProperty("codeStudioResources", Base64.encodeBase64String(codeStudioResourcesHash));

            byte[] userResourcesHash = ((FingerprintService) SpringUtils.getBean(FingerprintService.class)).computeResourcesDirectoryFingerprint(ApplicationConfigurator.getFile("lib", "user-data", login));
            toTrust.addProperty("userResources", Base64.encodeBase64String(userResourcesHash));
            return toTrust;
        }

        @Override
        public boolean isLoadingPythonLibraries() {
            return true;
        }

        @Override
        public boolean isLoadingRLibraries() {
            return true;
        }

        @Override
        public boolean setCodeForFile(String code, String filename) {
            throw new Error("not implemented");
        }

    }

    @Override
    public Class<? extends WebApp.WebAppParams> getParamsClass() {
        return CodeStudioWebAppParams.class;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public boolean isCodingWebApp() {
        return true;
    }

    @Override
    public boolean isCustomWebApp() {
        return false;
    }

    @Override
    public WebAppDesc getWebAppDesc() {
        return null;
    }

    @Override
    public List<Object> getHashElements(WebApp webApp) {
        CodeStudioWebAppParams params = webApp.getParamsAs(CodeStudioWebAppParams.class);
        return params.getHashElements();
    }

    @Override
    public WebAppBackendRunner buildRunner(WebApp webApp, WebAppBackend backend, JsonObject variables, AuthCtx user, WebAppBackendInstance webAppBackendInstance) {
        // Any exception from the runner's constructor, including failed lookups of the Code Studio
        // or its template, surfaces as an `IllegalArgumentException` with the cause kept.
        try {
            return new CodeStudioWebAppBackendRunner(webApp, backend, variables, user, webAppBackendInstance);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to build code-studio-as-webapp runner", e);
        }
    }

    @Override
    public WebAppHandler buildHandler(WebApp webapp) {
        // A new handler is built on each call. It reads its params once at construction.
        return new CodeStudioWebAppHandler(webapp);
    }

    @Override
    public WebAppHandler buildCustomHandler(WebApp webApp, File webappFolder) {
        throw new Error("Not implemented");
    }

    @Override
    public String getBackendMainFile() {
        throw new Error("not implemented");
    }
}
