/*
 * Serves the /api/clusters endpoints: list, read, create, save and delete clusters; start, stop or
 * mark them stopped; read their status and logs; zip their diagnosis folder; abort
 * cluster-dependent kernels; and preload YARN cluster files. Every handler first resolves the
 * calling user from the request inside a transaction and checks that user's rights, mostly through
 * the permissions service. It then delegates to the clusters service, a kernel manager or the YARN
 * service, and writes the result as JSON or a file download. Delete, create, save and mark-stopped
 * open a write transaction and commit it with a message naming the cluster, while the others only
 * read. Create and save emit their own audit events on success and failure; the other handlers
 * rely on the audited-call annotation.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClustersService;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.hive.HProxyKernelsManager;
import com.daltetra.dip.recipes.code.scala.ScalaKernelsManager;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.spark.yarnaware.YarnClusterService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ClustersController extends DIPInternalControllerBase {
    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private ClustersService clustersService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private IPermissionsService permissionsService;
    /**
     * The two kernel managers are told apart only by their prefix, which abortKernel compares
     * against the request's prefix.
     */
    @Autowired private HProxyKernelsManager hProxyKernelsManager;
    @Autowired private ScalaKernelsManager scalaKernelsManager;
    @Autowired private YarnClusterService yarnClusterService;
    
    /**
     * Returns a header item for each cluster the user has any access to, with that user's
     * privilege flags filled in, and then the usage counts.
     */
    @AuditedCall({"msgType", "clusters-list"})
    @RequestMapping("/api/clusters/list")
    public void listClusters(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);

            List<ClustersService.ClusterHeadItem> items = Lists.<ClustersService.ClusterHeadItem>newArrayList();
            // The clusters come back from the service without any per-user filtering, so the
            // access check inside the loop decides what is visible.
            for(Cluster cl : clustersService.listUnsafe()) {
                if(permissionsService.hasAnyClusterAccess(authCtx, cl.id)) {
                    ClustersService.ClusterHeadItem it = new ClustersService.ClusterHeadItem(cl);
                    it.fillPrivilegeInfo(permissionsService, authCtx);
                    items.add(it);
                }
            }
            // Usage counts are collected only after filtering, so work is done just for the
            // clusters this user will see.
            clustersService.collectUsageCounts(items);
            
            writeJSON(resp, items);
        }
    }

    /**
     * Lighter variant of listClusters, optionally restricted to one architecture; items carry
     * neither privilege info nor usage counts.
     */
    @AuditedCall({"msgType", "clusters-list"})
    @RequestMapping("/api/clusters/list-accessible")
    public void listAccessibleClusters(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(required = false, value = "architecture") String architectureStr) throws Exception {
        // A blank or missing parameter means no filter. A non-blank value must exactly match an
        // enum constant name, otherwise valueOf throws IllegalArgumentException before any
        // transaction is opened.
        final Cluster.ClusterArchitecture architecture = StringUtils.isNotBlank(architectureStr) ? Cluster.ClusterArchitecture.valueOf(architectureStr) : null;
        final List<ClustersService.ClusterHeadItem> items = Lists.newArrayList();
        try(Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getMandatoryUser(req);

            for(Cluster cl : clustersService.listUnsafe()) {
                if(architecture == null || architecture == cl.architecture) {
                    if(permissionsService.hasAnyClusterAccess(authCtx, cl.id)) {
                        ClustersService.ClusterHeadItem it = new ClustersService.ClusterHeadItem(cl);
                        items.add(it);
                    }
                }
            }
        }
        // The list is fully built inside the transaction, so it can be written after the
        // transaction has closed.
        writeJSON(resp, items);
    }

    /**
     * Reading full cluster details requires the UPDATE privilege, not merely any access as the
     * list endpoints do.
     */
    @AuditedCall({"msgType", "clusters-get", "clusterId", "${id}"})
    @RequestMapping("/api/clusters/get")
    public void getCluster(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            permissionsService.checkClusterPrivileges(authCtx, id, Privileges.ClusterLevelPrivilegeType.UPDATE);
            Cluster cl = clustersService.getMandatoryUnsafe(id);
            ClustersService.ClusterItem it = new ClustersService.ClusterItem(cl);
            it.fillPrivilegeInfo(permissionsService, authCtx);
            writeJSON(resp, it);
        }
    }

    /**
     * A failing permission check propagates as an error, but any failure while fetching or
     * filtering the status is returned inside the JSON body instead.
     */
    @AuditedCall({"msgType", "clusters-get-status", "clusterId", "${id}"})
    @RequestMapping("/api/clusters/get-status")
    public void getClusterStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            permissionsService.checkClusterPrivileges(authCtx, id, Privileges.ClusterLevelPrivilegeType.UPDATE);
            ClustersService.ClusterStatus status;
            try {
                status = clustersService.getStatus(id);
                // we remove from usage list the items without access
                List<ClustersService.ClusterUsage> accessibleUsages = Lists.newArrayList();
                // Usages in projects the user cannot see are removed and only counted. The project
                // key decides when it is set, and the scenario project key is used otherwise. For
                // example, usages in accessible project A, hidden project B and hidden scenario
                // project C leave usages [A], with otherProjectUsagesCount and
                // otherScenarioUsagesCount each raised by 1. A usage with both keys blank is
                // dropped and not counted at all.
                for (ClustersService.ClusterUsage clusterUsage : status.usages) {
                    if (StringUtils.isNotBlank(clusterUsage.projectKey)) {
                        if (permissionsService.hasAnyProjectAccess(authCtx, clusterUsage.projectKey)) {
                            accessibleUsages.add(clusterUsage);
                        } else {
                            status.otherProjectUsagesCount++;
                        }
                    } else if (StringUtils.isNotBlank(clusterUsage.scenarioProjectKey)) {
                        if (permissionsService.hasAnyProjectAccess(authCtx, clusterUsage.scenarioProjectKey)) {
                            accessibleUsages.add(clusterUsage);
                        } else {
                            status.otherScenarioUsagesCount++;
                        }
                    }
                }
                // The filtered list replaces the original, so hidden usages never reach the
                // response.
                status.usages = accessibleUsages;
            } catch (Exception e) {
                logger.error("Failed to retrieve status", e);
                status = new ClustersService.ClusterStatus();
                status.error = new SerializedError(e, true);
            }
            
            writeJSON(resp, status);
        }                
    }

    @AuditedCall({"msgType", "clusters-delete", "clusterId", "${id}"})
    @RequestMapping("/api/clusters/delete")
    public void deleteCluster(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id) throws Exception {
        // A write transaction is needed because the deletion is persisted; the commit message uses
        // the name of the cluster that delete returned.
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            permissionsService.checkClusterPrivileges(authCtx, id, Privileges.ClusterLevelPrivilegeType.UPDATE);
            Cluster cl = clustersService.delete(id);
            t.commit("Delete cluster " + cl.name);
        }
    }
    
    /**
     * Audits itself rather than through an annotation, so that the event can carry the cluster id
     * assigned during creation.
     */
    @AuditInline
    @RequestMapping("/api/clusters/create")
    public void createCluster(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        // The JSON is parsed before the try so that the failure audit can reach cl. A parse
        // failure therefore throws without emitting any audit event.
        Cluster cl = JSON.parse(data, Cluster.class);
        try {
            try(RWTransaction t = transactionService.beginWriteForUI(req)) {
                final GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
                // When Spark or Impala is enabled in the general settings, the new cluster gets it
                // enabled too. These flags are only ever switched on here, never off.
                if(gs.sparkSettings.sparkEnabled) {
                    cl.sparkSettings.sparkEnabled = true;
                }
                if(gs.impalaSettings.enabled) {
                    cl.impalaSettings.enabled = true;
                }

                DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
                // The flags above are set before this check, but nothing is stored until create
                // runs below.
                if(!authCtx.getPermissions().mayCreateClusters()) {
                    throw new SecurityException("You may not create clusters");
                }
                
                // The origin is always overwritten with a manual origin for this user, whatever
                // the submitted data contained.
                cl.origin = Cluster.ClusterOrigin.makeManual(authCtx);
                // From here on, cl is the object returned by the service, and it is used for the
                // commit message, the response and the audit id.
                cl = clustersService.create(authCtx, cl);
                
                t.commit("Create cluster " + cl.name);
                
                writeJSON(resp, cl);
                // The success event is emitted only after the commit and after the response has
                // been written.
                auditTrailService.generic("clusters-create").with("clusterId", cl.id).emit();
            }
        } catch (Exception e) {
            // If the failure happened before create returned, cl.id is whatever the submitted data
            // held, which may be null. The exception is rethrown after auditing.
            auditTrailService.failure("clusters-create", e).with("clusterId", cl.id).emit();
            throw e;
        }
    }
    
    /**
     * Saves a cluster edited in the UI, auditing success and failure itself just as createCluster
     * does.
     */
    @AuditInline
    @RequestMapping("/api/clusters/save")
    public void saveCluster(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        Cluster cl = JSON.parse(data, Cluster.class);
        try {
            try(RWTransaction t = transactionService.beginWriteForUI(req)) {
                AuthCtx authCtx = authService.getMandatoryUser(req);

                // UPDATE is checked on the id taken from the submitted data, and that same id is
                // what gets saved.
                permissionsService.checkClusterPrivileges(authCtx, cl.id, Privileges.ClusterLevelPrivilegeType.UPDATE);
                // Whether the user also holds MANAGE_USERS on this cluster is passed to
                // saveFromUser as a flag.
                cl = clustersService.saveFromUser(authCtx, cl, permissionsService.hasClusterPrivilege(authCtx, cl.id, Privileges.ClusterLevelPrivilegeType.MANAGE_USERS));
                ClustersService.ClusterItem it = new ClustersService.ClusterItem(cl);
                it.fillPrivilegeInfo(permissionsService, authCtx);
                // The response is written inside the transaction, before the commit.
                writeJSON(resp, it);
                
                t.commit("Save cluster " + cl.name);
                auditTrailService.generic("clusters-save").with("clusterId", cl.id).emit();
            }
        } catch (Exception e) {
            // cl is the parsed request data, or the saved cluster if saveFromUser had already
            // returned.
            auditTrailService.failure("clusters-save", e).with("clusterId", cl.id).emit();
            throw e;
        }        
    }
    
    /**
     * Only a read transaction is opened; the start result itself is returned as JSON.
     */
    @AuditedCall({"msgType", "clusters-start", "clusterId", "${id}"})
    @RequestMapping("/api/clusters/start")
    public void startCluster(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            permissionsService.checkClusterPrivileges(authCtx, id, Privileges.ClusterLevelPrivilegeType.UPDATE);
            Cluster cl = clustersService.getMandatoryUnsafe(id);
            writeJSON(resp, clustersService.start(authCtx, null, cl));        
        }
    }

    /**
     * terminate defaults to true and forceStop to false when absent, and both are passed straight
     * to the service.
     */
    @AuditedCall({"msgType", "clusters-stop", "clusterId", "${id}"})
    @RequestMapping("/api/clusters/stop")
    public void stopCluster(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id, @RequestParam(defaultValue = "true", required = false) boolean terminate,
                            @RequestParam(defaultValue = "false", required = false) final boolean forceStop) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            permissionsService.checkClusterPrivileges(authCtx, id, Privileges.ClusterLevelPrivilegeType.UPDATE);
            Cluster cl = clustersService.getMandatoryUnsafe(id);
            writeJSON(resp, clustersService.stop(authCtx, null, cl, terminate, forceStop));        
        }
    }

    /**
     * Records the cluster as stopped through the service and commits that change, without itself
     * issuing a stop.
     */
    @AuditedCall({"msgType", "clusters-stop", "clusterId", "${id}"})
    @RequestMapping("/api/clusters/mark-stopped")
    public void markStoppedCluster(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id) throws Exception {
        // Declared outside the try so the updated cluster can be written after the write
        // transaction has been committed and closed.
        Cluster cl = null;
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            permissionsService.checkClusterPrivileges(authCtx, id, Privileges.ClusterLevelPrivilegeType.UPDATE);
            cl = clustersService.getMandatoryUnsafe(id);
            cl = clustersService.markStopped(authCtx, cl);        
            t.commit("Mark cluster " + cl.name + " as stopped");
        }
        writeJSON(resp, cl);        
    }

    /**
     * The transaction only covers the permission check; the log listing runs after it has closed.
     */
    @AuditedCall({"msgType", "clusters-list-logs", "clusterId", "${clusterId}"})
    @RequestMapping("/api/clusters/list-logs")
    public void listLogs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String clusterId) throws IOException, DKUSecurityException {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            permissionsService.checkClusterPrivileges(authCtx, clusterId, Privileges.ClusterLevelPrivilegeType.UPDATE);
        }
        
        writeJSON(resp, clustersService.listLogs(clusterId));
    }

    /**
     * Sends one log as a file attachment, whereas getLog returns the content as JSON.
     */
    @AuditedCall({"msgType", "clusters-stream-log", "clusterId", "${clusterId}", "logName", "${logName}"})
    @RequestMapping("/api/clusters/stream-log")
    public void streamLog(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String clusterId,             
                          @RequestParam String logName) throws IOException, DKUSecurityException {
        try(Transaction t = transactionService.beginRead()) {
            // Uses the lookup variant without the XSRF check, the same one the diagnosis download
            // uses.
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);

            permissionsService.checkClusterPrivileges(authCtx, clusterId, Privileges.ClusterLevelPrivilegeType.UPDATE);
        }
        // The attachment name is derived from the log name by DKUtils. The header is set before
        // streaming starts so that it precedes the body.
        String dlName = DKUtils.getCompressedLogFileName(logName);
        resp.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", dlName));
        clustersService.streamLog(clusterId, logName, resp.getOutputStream());
    }

    @AuditedCall({"msgType", "clusters-get-log", "clusterId", "${clusterId}", "logName", "${logName}"})
    @RequestMapping("/api/clusters/get-log")
    public void getLog(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String clusterId,             
                          @RequestParam String logName) throws IOException, DKUSecurityException {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            permissionsService.checkClusterPrivileges(authCtx, clusterId, Privileges.ClusterLevelPrivilegeType.UPDATE);
        }
        
        writeJSON(resp, clustersService.getLog(clusterId, logName));
    }

    /**
     * Zips the cluster's whole folder into a single download, or answers 404 when the folder does
     * not exist.
     */
    @AuditedCall({"msgType", "clusters-get-diag", "clusterId", "${clusterId}"})
    @RequestMapping("/api/clusters/download-diagnosis")
    public void downloadLogDiagnosis(HttpServletRequest req, HttpServletResponse resp, @RequestParam String clusterId) throws Exception {
        // Used from download links, so the XSRF token is not checked
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);

            permissionsService.checkClusterPrivileges(authCtx, clusterId, Privileges.ClusterLevelPrivilegeType.UPDATE);
        }
        
        File clusterDir = ClustersService.getClusterFolder(clusterId);
        // With a trailing slash this is the folder prefix inside the zip. For example, cluster
        // "c1" gives entries under "dss-cluster-diag-c1/".
        String id = "dss-cluster-diag-" + clusterId;
        // Maps the prefix used inside the zip to the source folder; the single entry puts
        // everything under one top folder.
        Map<String, File> directoriesToZip = Maps.newHashMap();
        directoriesToZip.put(id + "/", clusterDir);
        
        // The zip headers and 200 status are set only when the folder exists. Otherwise a
        // plain-text 404 is sent.
        if(clusterDir.exists()) {
            resp.setContentType("application/zip");
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + id + ".zip" + "\"");
            resp.setStatus(HttpServletResponse.SC_OK);
            // Closing the buffered stream at the end of this block also closes the response output
            // stream.
            try(final BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream())) {
                ZipUnzipDir.zipDirectoriesToStream(directoriesToZip, bos, null);
            }
        } else {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.getWriter().write("run logs dir not found");
        }
    }

    /**
     * Admin only. The prefix selects which kernel manager aborts the kernel.
     */
    @AuditedCall({"msgType", "clusters-get-diag", "clusterId", "${clusterId}"})
    @RequestMapping("/api/clusters/abort-kernel")
    public void abortKernel(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String prefix, @RequestParam String kernelId) throws Exception {
        
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            permissionsService.checkAdmin(authCtx);
        }
        // The HProxy manager's prefix is checked first, so if both managers had the same prefix
        // the Scala manager would never be reached.
        if(hProxyKernelsManager.getPrefix().equals(prefix)) {
            hProxyKernelsManager.abort(kernelId);
        } else if(scalaKernelsManager.getPrefix().equals(prefix)) {
            scalaKernelsManager.abort(kernelId);
        } else {
            // An unknown prefix aborts nothing and fails the request.
            throw new IllegalArgumentException("Unknown cluster-dependent kernel type " + prefix);
        }
    }

    /**
     * Admin only. The settings JSON is parsed after the admin check, so non-admins are rejected
     * before their data is read.
     */
    @AuditedCall({"msgType", "yarn-cluster-preload"})
    @RequestMapping(value = "/api/clusters/preload-yarn-cluster-files")
    public void preloadYarnClusterFiles(HttpServletRequest req, HttpServletResponse response,
                                 @RequestParam(value = "yarnClusterSettings") final String yarnClusterSettingsData) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
            final SparkSettings.YarnClusterSettings yarnClusterSettings = JSON.parse(yarnClusterSettingsData, SparkSettings.YarnClusterSettings.class);
            writeJSON(response, yarnClusterService.preload(authCtx, yarnClusterSettings));
        }
    }

    /**
     * Used by getClusterStatus to log status failures before they are folded into the response.
     */
    static Logger logger = Logger.getLogger("dip.controllers.clusters");
}
