/*
 * Runs a Code Studio webapp backend and serves the files the running backend syncs. The
 * constructor resolves the Code Studio object and then its template inside one read transaction,
 * keeping both for kernel creation. `createKernel` accepts only Kubernetes container configs.
 * `getLivelinessPath` and `getCodeStudioBundle_NT` cast the kernel to
 * `CodeStudioWebAppKubernetesKernel` and rely on that. A bundle request maps a zone id to a sync
 * zone. It then writes a zip to the HTTP response, from the versioned store when the zone is
 * versioned or from a directory on disk otherwise.
 */
package com.daltetra.dip.webapps.codestudio.backend;

import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.codestudio.runtime.CodeStudioLibsProvider;
import com.daltetra.dip.codestudio.runtime.CodeStudioSyncZones;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.plugins.dev.FolderEditorService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppLaunchInfo;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dip.webapps.backend.AbstractWebAppBackendRunner;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendKernel;
import com.daltetra.dip.webapps.codestudio.CodeStudioWebAppMeta;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;

public class CodeStudioWebAppBackendRunner extends AbstractWebAppBackendRunner implements CodeStudioLibsProvider {

    private final CodeStudioObject codeStudio;
    private final CodeStudioTemplate template;

    public CodeStudioWebAppBackendRunner(WebApp webApp, WebAppBackend backend, JsonObject variables, AuthCtx user, WebAppBackendInstance webAppBackendInstance) throws Exception {
        super(webApp, backend, variables, user, webAppBackendInstance);
        CodeStudioWebAppMeta.CodeStudioWebAppParams params = webApp.getParamsAs(CodeStudioWebAppMeta.CodeStudioWebAppParams.class);
        // Both lookups share this read transaction, which closes before the constructor returns.
        // The template is found through the Code Studio's `templateId`, so the order of the two
        // lookups matters.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()) {
            this.codeStudio = SpringUtils.getBean(CodeStudioObjectsService.class).getMandatory(webApp.projectKey, params.codeStudioId);
            this.template = SpringUtils.getBean(CodeStudioTemplatesService.class).getMandatoryUnsafe(codeStudio.templateId);
        }
    }

    @Override
    protected WebAppBackendKernel createKernel(WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, ContainerExecRuntimeConfig containerConfig, APITicketService.Ticket ticket, File workingDir, DKUtils.LineSubscriptionAttacher backendLog, DKUtils.LineSubscriptionAttacher setupLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        // A null container config means a local run, which is rejected along with Docker. Only
        // Kubernetes yields a kernel, built with the Code Studio and template resolved in the
        // constructor.
        if (containerConfig == null) {
            throw new UnsupportedOperationException("Can't run Code Studio webapp locally");
        } else if (containerConfig.type == ContainerExecRuntimeConfig.Container.DOCKER) {
            throw new UnsupportedOperationException("Can't run Code Studio webapp on docker");
        } else if (containerConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES) {
            return new CodeStudioWebAppKubernetesKernel(webApp, containerConfig, backend, this.codeStudio, this.template, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog, setupLog, smartLogTailBuilder);
        }
        return null;
    }

    @Override
    public String getLivelinessPath() {
        // Before a kernel exists, or when it has no readiness probe URL, the check falls back to
        // the root path "/".
        if (this.kernel == null) {
            return "/";
        }
        final String readinessProbeUrl = ((CodeStudioWebAppKubernetesKernel) kernel).readinessProbeUrl;
        if (StringUtils.isBlank(readinessProbeUrl)) {
            return "/";
        }
        final KubernetesExecUtils.HttpGetActionParts parts = KubernetesExecUtils.getProbeParts(readinessProbeUrl);
        // Uses the path part of the probe URL. If `getProbeParts` returns "/ready" that is the
        // result, and a blank path still gives "/".
        return StringUtils.defaultIfBlank(parts.path, "/");
    }

    @Override
    public void getCodeStudioBundle_NT(AuthCtx authCtx, String zoneId, String commitId, HttpServletResponse resp) throws Exception {
        // The kernel maps the requested zone id to a synced zone. `lookup` turns its zone name
        // into the `SyncZone` that decides the storage kind and root.
        final CodeStudioMeta.SyncZoneInstance syncedZone = ((CodeStudioWebAppKubernetesKernel) this.kernel).getZone(zoneId);
        final CodeStudioSyncZones.SyncZone zone = CodeStudioSyncZones.lookup(syncedZone.zone);
        // Status and headers are set before any bytes are streamed, so the client receives an
        // attachment named code_studio_bundle.zip.
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("application/octet-stream");
        resp.setHeader("Content-Disposition", "attachment; filename=\"code_studio_bundle.zip\"");
        if (zone.isVersioned()) {
            getVersionedCodeStudioBundle_NT(zone, syncedZone.pathInZone, resp.getOutputStream());
        } else {
            getResourcesCodeStudioBundle_NT(zone, syncedZone.pathInZone, resp.getOutputStream());
        }
    }

    public void getVersionedCodeStudioBundle_NT(CodeStudioSyncZones.SyncZone zone, String pathInZone, OutputStream os) throws IOException, DKUSecurityException {
        // Null or blank becomes "" and is then passed through `makeNotLeadingNoTrailing` before
        // being appended under the zone root.
        pathInZone = PathUtils.makeNotLeadingNoTrailing(StringUtils.defaultIfBlank(pathInZone, ""));
        final RelFile bundleFolder = zone.rootRelFile(this.authCtx, this.codeStudio).appendChildPath(pathInZone);
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            if (t.exists(bundleFolder)) {
                // Streams only the files accepted by the zone's file filter, using the same read
                // transaction that checked existence.
                SpringUtils
                        .getBean(FolderEditorService.class)
                        .streamFolderContent(bundleFolder, "", zone.fileFilter(), os, t, Collections.emptyMap());
            } else {
                // A missing folder still yields a valid empty zip. Closing the `ZipOutputStream`
                // writes the end record and also closes the response stream.
                try (
                    ZipOutputStream ignored = new ZipOutputStream(os);
                ) {
                    // Create a valid but empty zip
                }
            }
        }
    }

    public void getResourcesCodeStudioBundle_NT(CodeStudioSyncZones.SyncZone zone, String pathInZone, OutputStream os) throws IOException, DKUSecurityException {
        File bundleFolder = zone.rootFile(this.authCtx, this.codeStudio);
        pathInZone = PathUtils.makeNotLeadingNoTrailing(StringUtils.defaultIfBlank(pathInZone, ""));
        // A non-blank path is split on "/" and resolved through `getWithin`, so "a/b" becomes
        // segments a and b. A blank path zips the zone root itself.
        if (StringUtils.isNotBlank(pathInZone)) {
            bundleFolder = DKUFileUtils.getWithin(bundleFolder, pathInZone.split("/"));
        }
        // Zips the whole directory with no zone file filter, unlike the versioned branch, and with
        // no existence check before zipping.
        ZipUnzipDir.zipDirectoryToStream(bundleFolder, os);
    }

}
