/*
 * Serves the cluster admin endpoints of the public API: list, read, status, create, update,
 * delete, start and stop. Each handler opens a read or write transaction from TransactionService
 * and resolves the caller through MetaAuthService. It then checks rights through the permissions
 * service or the caller's own permissions, hands the work to ClustersService and writes the result
 * as JSON. Writes commit with a message naming the cluster. Start and stop get a FutureResponse
 * inside a read transaction and, once that transaction is closed, block on FutureService until the
 * job's final result is ready.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClustersService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.collect.Lists;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Every route sits under /publicapi/admin/clusters; writeJSON and getRequestBodyAs come from the
 * base class.
 */
@Controller
@RequestMapping("/publicapi/admin/clusters")
public class PublicAPIClustersController extends PublicAPIControllerBase {
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private ClustersService clustersService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private FutureService futureService;

    @RequestMapping(value = "/", method = RequestMethod.GET)
    @AuditedCall({"msgType", "clusters-list"})
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            // Either the create or the manage permission lets the caller list clusters; with
            // neither, the whole request fails with a SecurityException rather than returning an
            // empty list.
            if (!authCtx.getPermissions().mayCreateClusters() && !authCtx.getPermissions().mayManageClusters())
                throw new SecurityException("You may not manage clusters");
            List<ClustersService.ClusterHeadItem> items = Lists.newArrayList();
            // The controller filters the cluster list itself, keeping a cluster only when the
            // caller has some access to it; a caller with access to two of five clusters gets two
            // items.
            for (Cluster cluster : clustersService.listUnsafe()) {
                if (permissionsService.hasAnyClusterAccess(authCtx, cluster.id)) {
                    items.add(new ClustersService.ClusterHeadItem(cluster));
                }
            }
            // Usage counts are added to the already filtered items just before they are written
            // out.
            clustersService.collectUsageCounts(items);
            writeJSON(resp, items);
        }
    }

    /**
     * The .+ pattern lets the id take the whole last path segment, dots included; the status and
     * action routes use a plain {clusterId}.
     */
    @RequestMapping(value = "/{clusterId:.+}", method = RequestMethod.GET)
    @AuditedCall({"msgType", "clusters-get", "clusterId", "${clusterId}"})
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String clusterId)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            // Reading one cluster needs only USE, and this check runs before the cluster is
            // fetched.
            permissionsService.checkClusterPrivileges(authCtx, clusterId,
                    new Privileges.ClusterLevelPrivilegeType[] {Privileges.ClusterLevelPrivilegeType.USE});

            Cluster cluster = clustersService.getMandatoryUnsafe(clusterId);
            ClustersService.ClusterItem clusterItem = new ClustersService.ClusterItem(cluster);
            // The flag tells the client whether the caller also holds UPDATE, so a caller with
            // only USE gets the cluster with canUpdateCluster false.
            clusterItem.canUpdateCluster = permissionsService.hasClusterPrivilege(authCtx, clusterId,
                    Privileges.ClusterLevelPrivilegeType.UPDATE);

            writeJSON(resp, clusterItem);
        }
    }

    @RequestMapping(value = "/{clusterId}/status", method = RequestMethod.GET)
    @AuditedCall({"msgType", "clusters-get-status", "clusterId", "${clusterId}"})
    public void getStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String clusterId)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            // Status asks for UPDATE, not the USE that the plain get accepts.
            permissionsService.checkClusterPrivileges(authCtx, clusterId,
                    new Privileges.ClusterLevelPrivilegeType[] {Privileges.ClusterLevelPrivilegeType.UPDATE});

            ClustersService.ClusterStatus status = clustersService.getStatus(clusterId);

            writeJSON(resp, status);
        }
    }

    @RequestMapping(value = "/{clusterId:.+}", method = RequestMethod.DELETE)
    @AuditedCall({"msgType", "clusters-delete", "clusterId", "${clusterId}"})
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String clusterId)
            throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            // The check, the delete and the commit share one write transaction, and the commit
            // message uses the name of the cluster that delete returns.
            permissionsService.checkClusterPrivileges(authCtx, clusterId,
                    new Privileges.ClusterLevelPrivilegeType[] {Privileges.ClusterLevelPrivilegeType.UPDATE});

            Cluster cluster = clustersService.delete(clusterId);
            t.commit("Delete cluster " + cluster.name);
        }
    }

    @RequestMapping(value = "/", method = RequestMethod.POST)
    @AuditInline
    public void create(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The body is parsed before the transaction opens, so a malformed body fails without
        // starting a write, and the variable stays in scope for the failure audit below.
        Cluster cluster = getRequestBodyAs(req, Cluster.class);
        
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);

            // Only mayCreateClusters counts here; mayManageClusters, which is enough to list, is
            // not enough to create.
            if (!authCtx.getPermissions().mayCreateClusters()) {
                throw new SecurityException("You may not create clusters");
            }

            // The origin is stamped from the caller, overwriting whatever the body sent, before
            // the service sees the cluster.
            cluster.origin = Cluster.ClusterOrigin.makeManual(authCtx);
            // The returned cluster replaces the request object, so the commit, the response and
            // the audit use what the service produced, including its id.
            cluster = clustersService.create(authCtx, cluster);

            t.commit("Create cluster " + cluster.name);
            
            writeJSON(resp, cluster);
            auditTrailService.generic("clusters-create").with("clusterId", cluster.id).emit();
        } catch (Exception e) {
            auditTrailService.failure("clusters-create", e).with("clusterId", cluster.id).emit();
            throw e;
        }
    }

    @RequestMapping(value = "/{clusterId:.+}", method = RequestMethod.PUT)
    @AuditedCall({"msgType", "clusters-save", "clusterId", "${clusterId}"})
    public void save(HttpServletRequest req, HttpServletResponse resp, @PathVariable String clusterId)
            throws Exception {
        Cluster cluster = getRequestBodyAs(req, Cluster.class);
        // The path id overrides any id in the body, so the URL alone decides which cluster is
        // checked and saved.
        cluster.id = clusterId;

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            permissionsService.checkClusterPrivileges(authCtx, cluster.id,
                    new Privileges.ClusterLevelPrivilegeType[] {Privileges.ClusterLevelPrivilegeType.UPDATE});

            // Whether the caller holds MANAGE_USERS is worked out here and passed to saveFromUser
            // as a flag; UPDATE alone is what admits the save.
            cluster = clustersService.saveFromUser(authCtx, cluster, permissionsService.hasClusterPrivilege(authCtx, cluster.id,
                    Privileges.ClusterLevelPrivilegeType.MANAGE_USERS));

            // The item is built from the saved cluster, with canUpdateCluster computed the same
            // way as in get.
            ClustersService.ClusterItem clusterItem = new ClustersService.ClusterItem(cluster);
            clusterItem.canUpdateCluster = permissionsService.hasClusterPrivilege(authCtx, cluster.id,
                    Privileges.ClusterLevelPrivilegeType.UPDATE);

            writeJSON(resp, clusterItem);
            t.commit("Save cluster " + cluster.name);
        }
    }

    @RequestMapping(value = "/{clusterId}/actions/start", method = RequestMethod.POST)
    @AuditedCall({"msgType", "clusters-start", "clusterId", "${clusterId}"})
    public void start(HttpServletRequest req, HttpServletResponse resp, @PathVariable String clusterId)
            throws Exception {
        FutureResponse<Cluster> fr;
        // The cluster is loaded and the job launched inside a read transaction that closes before
        // any waiting, so the wait does not happen inside the transaction.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            permissionsService.checkClusterPrivileges(authCtx, clusterId,
                    new Privileges.ClusterLevelPrivilegeType[] {Privileges.ClusterLevelPrivilegeType.UPDATE});

            Cluster cluster = clustersService.getMandatoryUnsafe(clusterId);
            fr = clustersService.start(authCtx, null, cluster);
        }

        /* WARNING this leaves request busy for start duration */
        if (!fr.hasResult) {
            fr = futureService.waitForFinalResponse(fr.jobId);
        }

        writeJSON(resp, fr.result);
    }

    @RequestMapping(value = "/{clusterId}/actions/stop", method = RequestMethod.POST)
    @AuditedCall({"msgType", "clusters-stop", "clusterId", "${clusterId}"})
    public void stop(HttpServletRequest req, HttpServletResponse resp, @PathVariable String clusterId,
            @RequestParam(required = false, defaultValue = "true") boolean terminate)
            throws Exception {
        FutureResponse<Cluster> fr;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            permissionsService.checkClusterPrivileges(authCtx, clusterId,
                    new Privileges.ClusterLevelPrivilegeType[] {Privileges.ClusterLevelPrivilegeType.UPDATE});

            Cluster cluster = clustersService.getMandatoryUnsafe(clusterId);
            fr = clustersService.stop(authCtx, null, cluster, terminate, false);
        }

        // This is the same wait as in start: the response is written only once the stop job has
        // its final result.
        if (!fr.hasResult) {
            fr = futureService.waitForFinalResponse(fr.jobId);
        }

        writeJSON(resp, fr.result);
    }
}
