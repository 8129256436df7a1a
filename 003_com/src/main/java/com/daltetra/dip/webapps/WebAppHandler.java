/*
 * Base class for the per-type handlers that read, write and delete a web app's code files and set
 * up its first content. The static factory picks the concrete handler through the registry entry
 * for the web app's type. Starter-code setup copies each template content into the web app's
 * params under a file name chosen by template subtype. For the standard subtype it also fills the
 * library list. The backend probes use the injected backends manager to find the backend
 * registered under the web app's project key and id, then read the html it returns.
 */
package com.daltetra.dip.webapps;

import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseWebAppStarterCodeTemplate;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendsManager;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handles the code files I/O of a web app.
 */
public abstract class WebAppHandler {

    /**
     * Injected by Spring; getHtml needs it to look up the web app's backend, so a handler used
     * without injection fails there.
     */
    @Autowired protected WebAppBackendsManager backendsManager;

    /**
     * Web app whose params and files this handler works on; starter-code setup,
     * getBackendMainFileName and getHtml all dereference it.
     */
    protected WebApp webapp;

    public static WebAppHandler buildHandler(WebApp webapp) {
        // Fails in WebAppRegistry.getMeta when the web app's type is not registered.
        return WebAppRegistry.getMeta(webapp.type).buildHandler(webapp);
    }

    /**
     * Init web app with no parameters
     */
    public abstract void initWebApp() throws IOException;

    /**
     * Called when a plugin webapp is created
     */
    public abstract void initCustomWebApp() throws IOException;

    /**
     * Called when a web app is created by template
     */
    public abstract void initWebAppTemplate(String templateId, File templateDir) throws IOException;

    /**
     * Called when a web app is created by starter code template
     */
    public void initWebAppStarterCode(EnterpriseWebAppStarterCodeTemplate starterCodeTemplate) {
        // The template subtype decides which content keys are required; a subtype with no
        // descriptor list gives null and the template is rejected.
        List<EnterpriseWebAppStarterCodeTemplate.WebAppContentDescriptor> contentDescriptors = EnterpriseWebAppStarterCodeTemplate.CONTENT_DESCRIPTORS_BY_SUBTYPE.get(starterCodeTemplate.templateSubType);
        if (contentDescriptors == null || starterCodeTemplate.data == null) {
            throw new IllegalArgumentException("Web app starter code " + starterCodeTemplate + " is invalid");
        }
        for (EnterpriseWebAppStarterCodeTemplate.WebAppContentDescriptor contentDescriptor : contentDescriptors) {
            String content = starterCodeTemplate.data.get(contentDescriptor.key());
            // Every descriptor key must have content, and setCodeForFile must return true for the
            // resolved file name; any miss rejects the whole template.
            if (content == null || !webapp.params.setCodeForFile(content, getWebAppFileName(starterCodeTemplate.templateSubType, contentDescriptor))) {
                throw new IllegalArgumentException("Web app starter code " + starterCodeTemplate + " is invalid");
            }
        }
        // Only the standard subtype carries JavaScript libraries, and for it a null library list
        // is rejected.
        if (starterCodeTemplate.templateSubType == EnterpriseWebAppStarterCodeTemplate.TemplateSubType.STANDARD) {
            if (starterCodeTemplate.libraries == null) {
                throw new IllegalArgumentException("Web app starter code " + starterCodeTemplate + " is invalid");
            }
            StandardWebAppMeta.StandardWebAppParams standardWebAppParams = webapp.getParamsAs(StandardWebAppMeta.StandardWebAppParams.class);
            try {
                for (String library : starterCodeTemplate.libraries) {
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a null entry; both are rethrown with the template
                    // id.
                    standardWebAppParams.libraries.add(WebAppTemplate.JavaScriptLibrary.valueOf(library));
                }
            } catch (IllegalArgumentException | NullPointerException e) {
                throw new IllegalArgumentException("Web app starter code " + starterCodeTemplate.id + " contains an invalid JavaScript library", e);
            }
        }
    }

    private String getWebAppFileName(EnterpriseWebAppStarterCodeTemplate.TemplateSubType templateSubType, EnterpriseWebAppStarterCodeTemplate.WebAppContentDescriptor contentDescriptor) {
        // Non-standard subtypes keep the descriptor's own file name; the standard subtype maps
        // keys to fixed files, so "css" becomes style.css and "python" becomes the type's backend
        // main file.
        if (templateSubType != EnterpriseWebAppStarterCodeTemplate.TemplateSubType.STANDARD) {
            return contentDescriptor.fileName();
        }
        return switch (contentDescriptor.key()) {
            case "html" -> "body.html";
            case "css" -> "style.css";
            case "js" -> "app.js";
            case "python" -> getBackendMainFileName();
            default -> throw new IllegalArgumentException("Unsupported standard web app starter code content " + contentDescriptor.key());
        };
    }

    public String getBackendMainFileName() {
        // Read from the registry on each call, so it follows whichever meta is currently
        // registered for the type.
        return WebAppRegistry.getMeta(webapp.type).getBackendMainFile();
    }

    public abstract void readCodeFiles();

    public abstract void writeCodeFiles() throws IOException;

    public abstract void deleteCodeFiles() throws IOException;

    /**
     * Probes the backend html to tell whether the backend is ready
     */
    public boolean backendReady(WebAppBackendInstance.BackendState currentState, int requestTimeout) throws IOException {
        // Ready means the probe returned html that does not start with the failure prefix; a null
        // html means not ready yet.
        try {
            String html = getHtml(requestTimeout);
            if (html == null) {
                return false;
            } else {
                return !html.startsWith("Failed to get html for backend: ");
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException, such as a rejected lookup, passes through unchanged;
            // any other failure, IOException included, becomes an IOException saying the backend
            // seems down.
            throw e;
        } catch (Exception e) {
            throw new IOException("Web app backend does not seem to be running", e);
        }
    }

    public String getHtml(int requestTimeout) throws IOException {
        WebAppBackend backend = backendsManager.getBackendOrNull(webapp.projectKey, webapp.id);
        if (backend == null) {
            // No backend registered under this project key and web app id is reported through
            // ErrorContext.iaef rather than probed.
            throw ErrorContext.iaef("Backend not registered for webapp %s.%s", webapp.projectKey, webapp.id);
        }
        // The probe uses the caller's timeout; only the html of the probe result is returned.
        return backend.probeBackend(requestTimeout).html;
    }
}
