/*
 * Serves the Kubernetes cluster API under /api/clusters/k8s. It covers running kubectl, deleting
 * finished or all pods and finished jobs, counting nodes and pods, node metrics, listing
 * namespaces, nodes, pods, jobs, deployments and services, describing or deleting an object, and
 * reading pod logs. Every handler first resolves the caller, then calls
 * checkClusterUpdatePrivilegeAndArchitecture_NT on clusterId before any other
 * KubernetesClusterService call, so a failing check throws before the cluster is touched. Most
 * handlers authenticate through getAuthCtx_NT and write the service result as JSON with writeJSON.
 * The two log handlers authenticate with getMandatoryUserNoXSRF instead and return or stream the
 * log themselves.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.containers.exec.KubectlHelper;
import com.daltetra.dip.containers.exec.KubernetesClusterService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class KubernetesClusterController extends DIPInternalControllerBase {

    /**
     * Receives every cluster operation and the per-cluster privilege check that guards each
     * handler.
     */
    @Autowired private KubernetesClusterService kubernetesClusterService;
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService  authService;
    /**
     * Only runKubectlCommand uses this, for its extra admin check.
     */
    @Autowired private IPermissionsService permissionsService;

    @AuditedCall({"msgType", "clusters-k8s-kubectl-command", "clusterId", "${clusterId}", "args", "${args}"})
    @RequestMapping("/api/clusters/k8s/actions/run-kubectl")
    public void runKubectlCommand(HttpServletRequest req, HttpServletResponse resp, @RequestParam String clusterId, @RequestParam String args) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        // This is the only handler that requires admin, on top of the per-cluster check that
        // follows.
        permissionsService.checkAdmin(authCtx);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);
        // args arrives as one string and is handed to KubectlHelper.parseCommand before the
        // service runs it. The service's result is then serialized with writeJSON.
        writeJSON(resp, kubernetesClusterService.futureRunKubectlCommand(authCtx, clusterId, KubectlHelper.parseCommand(args)));
    }

    @AuditedCall({"msgType", "clusters-k8s-delete-finished-jobs", "clusterId", "${clusterId}", "deleteFailed", "${deleteFailed}"})
    @RequestMapping(value = "/api/clusters/k8s/jobs/actions/delete-finished", method = RequestMethod.POST)
    public void deleteFinishedJobs(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String clusterId,
                                    @RequestParam boolean dryRun,
                                    @RequestParam boolean deleteFailed,
                                    @RequestParam String namespace,
                                    @RequestParam String labelFilter) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);
        writeJSON(resp, kubernetesClusterService.deleteFinishedJobs(authCtx, clusterId, dryRun, deleteFailed, namespace, labelFilter));
    }

    @AuditedCall({"msgType", "clusters-k8s-delete-finished-pods", "clusterId", "${clusterId}"})
    @RequestMapping(value = "/api/clusters/k8s/pods/actions/delete-finished", method = RequestMethod.POST)
    public void deleteFinishedPods(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String clusterId,
                                    @RequestParam(defaultValue = "true") boolean dryRun,
                                    @RequestParam String namespace,
                                    @RequestParam String labelFilter) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);
        writeJSON(resp, kubernetesClusterService.deleteFinishedPods(authCtx, clusterId, dryRun, namespace, labelFilter));
    }

    @AuditedCall({"msgType", "clusters-k8s-delete-all-pods", "clusterId", "${clusterId}"})
    @RequestMapping(value = "/api/clusters/k8s/pods/actions/delete-all", method = RequestMethod.POST)
    public void deleteAllPods(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String clusterId,
                              @RequestParam(defaultValue = "true") boolean dryRun,
                              @RequestParam String namespace,
                              @RequestParam String labelFilter) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);
        writeJSON(resp, kubernetesClusterService.deleteAllPods(authCtx, clusterId, dryRun, namespace, labelFilter));
    }

    @AuditedCall({"msgType", "clusters-k8s-count-nodes-pods", "clusterId", "${clusterId}"})
    @RequestMapping("/api/clusters/k8s/count-nodes-and-pods")
    public void getNodesAndPodsCount(HttpServletRequest req, HttpServletResponse resp, @RequestParam String clusterId) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        // The same two-step pattern follows: the cluster check first, then the service call, whose
        // result is written as JSON.
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);
        writeJSON(resp, kubernetesClusterService.countNodesAndPods(authCtx, clusterId));
    }

    @AuditedCall({"msgType", "clusters-k8s-has-metrics-server", "clusterId", "${clusterId}"})
    @RequestMapping("/api/clusters/k8s/has-metrics-server")
    public void checkMetricsServerInstalled(HttpServletRequest req, HttpServletResponse resp, @RequestParam String clusterId) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);
        // The service's answer for the cluster goes straight to writeJSON without further
        // processing.
        writeJSON(resp, kubernetesClusterService.checkMetricsServerInstalled(authCtx, clusterId));
    }

    @AuditedCall({"msgType", "clusters-k8s-retrieve-nodes-metrics", "clusterId", "${clusterId}"})
    @RequestMapping("/api/clusters/k8s/nodes-metrics")
    public void getNodesMetrics(HttpServletRequest req, HttpServletResponse resp, @RequestParam String clusterId) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);
        writeJSON(resp, kubernetesClusterService.getNodesMetrics(authCtx, clusterId));
    }

    // ================ Monitoring ================

    @AuditedCall({"msgType", "clusters-k8s-monitoring-namespaces", "clusterId", "${clusterId}"})
    @RequestMapping("/api/clusters/k8s/monitoring/namespaces")
    public void getNamespaces(HttpServletRequest req, HttpServletResponse resp, @RequestParam String clusterId) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);
        writeJSON(resp, kubernetesClusterService.listNamespaces(authCtx, clusterId));
    }

    @AuditedCall({"msgType", "clusters-k8s-monitoring-nodes", "clusterId", "${clusterId}"})
    @RequestMapping("/api/clusters/k8s/monitoring/nodes")
    public void getNodes(HttpServletRequest req, HttpServletResponse resp,
                         @RequestParam String clusterId,
                         @RequestParam(required = false, defaultValue = "false") boolean detailedNodeData) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);
        writeJSON(resp, kubernetesClusterService.listNodes(authCtx, clusterId, detailedNodeData));
    }

    @AuditedCall({"msgType", "clusters-k8s-monitoring-pods", "clusterId", "${clusterId}"})
    @RequestMapping("/api/clusters/k8s/monitoring/pods")
    public void getPods(HttpServletRequest req, HttpServletResponse resp,
                        @RequestParam String clusterId,
                        @RequestParam KubernetesClusterService.NamespaceFilterType namespaceFilterType,
                        @RequestParam(required = false) String namespace,
                        @RequestParam(required = false, defaultValue = "false") boolean detailedPodData) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);
        // All filter values and the detail flag are forwarded unchanged; this controller does no
        // namespace filtering itself.
        writeJSON(resp, kubernetesClusterService.listPods(authCtx, clusterId, namespaceFilterType, namespace, detailedPodData));
    }

    @AuditedCall({"msgType", "clusters-k8s-monitoring-jobs", "clusterId", "${clusterId}"})
    @RequestMapping("/api/clusters/k8s/monitoring/jobs")
    public void getJobs(HttpServletRequest req, HttpServletResponse resp,
                        @RequestParam String clusterId,
                        @RequestParam KubernetesClusterService.NamespaceFilterType namespaceFilterType,
                        @RequestParam(required = false) String namespace) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);
        // Jobs use the same filter pair as pods, with no detail flag.
        writeJSON(resp, kubernetesClusterService.listJobs(authCtx, clusterId, namespaceFilterType, namespace));
    }

    @AuditedCall({"msgType", "clusters-k8s-monitoring-deployments", "clusterId", "${clusterId}"})
    @RequestMapping("/api/clusters/k8s/monitoring/deployments")
    public void getDeployments(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String clusterId,
                               @RequestParam KubernetesClusterService.NamespaceFilterType namespaceFilterType,
                               @RequestParam(required = false) String namespace) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);
        writeJSON(resp, kubernetesClusterService.listDeployments(authCtx, clusterId, namespaceFilterType, namespace));
    }

    @AuditedCall({"msgType", "clusters-k8s-monitoring-services", "clusterId", "${clusterId}"})
    @RequestMapping("/api/clusters/k8s/monitoring/services")
    public void getServices(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String clusterId,
                            @RequestParam KubernetesClusterService.NamespaceFilterType namespaceFilterType,
                            @RequestParam(required = false) String namespace) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);
        writeJSON(resp, kubernetesClusterService.listServices(authCtx, clusterId, namespaceFilterType, namespace));
    }

    /**
     * The audit entry records the object type, name and namespace along with the cluster id.
     */
    @AuditedCall({"msgType", "clusters-k8s-monitoring-describe-object", "clusterId", "${clusterId}", "objectType", "${objectType}", "objectName", "${objectName}", "namespace", "${namespace}"})
    @RequestMapping("/api/clusters/k8s/monitoring/describe-object")
    public void describeClusterObject(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String clusterId,
            @RequestParam String objectType,
            @RequestParam String objectName,
            @RequestParam(required = false) String namespace) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);
        writeJSON(resp, kubernetesClusterService.describeObject(authCtx, clusterId, objectType, objectName, namespace));
    }

    @AuditedCall({"msgType", "clusters-k8s-monitoring-delete-object", "clusterId", "${clusterId}", "objectType", "${objectType}", "objectName", "${objectName}", "namespace", "${namespace}"})
    @RequestMapping("/api/clusters/k8s/monitoring/delete-object")
    public void deleteClusterObject(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String clusterId,
                                    @RequestParam String objectType,
                                    @RequestParam String objectName,
                                    @RequestParam String namespace) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);
        writeJSON(resp, kubernetesClusterService.deleteObject(authCtx, clusterId, objectType, objectName, namespace));
    }

    @AuditedCall({"msgType", "k8s-cluster-monitoring-tail-pod-log", "clusterId", "${clusterId}", "podName", "${podName}", "namespace", "${namespace}"})
    @RequestMapping("/api/clusters/k8s/monitoring/tail-pod-log")
    @ResponseBody
    public SmartLogTail tailPodLog(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String clusterId,
                              @RequestParam String podName,
                              @RequestParam String namespace) throws Exception {
        AuthCtx authCtx;
        try (Transaction tx = transactionService.beginRead()) {
            // Uses the NoXSRF variant of the user lookup rather than getMandatoryUser, which
            // getAuthCtx_NT uses. The lookup still runs inside a short read transaction.
            authCtx = authService.getMandatoryUserNoXSRF(req);
        }
        // The cluster check runs after the transaction is closed, as in the handlers that use
        // getAuthCtx_NT.
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);
        return kubernetesClusterService.tailPodLog(authCtx, clusterId, podName, namespace);
    }

    @AuditedCall({"msgType", "clusters-k8s-monitoring-stream-pod-log", "clusterId", "${clusterId}", "podName", "${podName}", "namespace", "${namespace}"})
    @RequestMapping("/api/clusters/k8s/monitoring/stream-pod-log")
    // writes the log directly to the response output stream
    public void streamPodLog(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String clusterId,
                              @RequestParam String podName,
                              @RequestParam String namespace) throws Exception {
        AuthCtx authCtx;
        // Authentication here is the same NoXSRF lookup as in tailPodLog.
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
        }
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);
        // The current time is formatted with the pattern "_yyyy_MM_dd", giving an underscore
        // followed by the year, month and day.
        String now = DKUtils.getDateFormatter("_yyyy_MM_dd").print(new Date().getTime());
        // For a pod named "web" the file name becomes "web" followed by the date suffix and
        // ".log.gz", for example web_YYYY_MM_DD.log.gz.
        String dlName = podName + now + ".log.gz";
        String cd = String.format("attachment; filename=\"%s\"", dlName);
        // The header must be set before the service writes to the output stream below, because
        // headers can no longer change once the response is committed.
        resp.setHeader("Content-Disposition", cd);

        // The service writes the pod log into the response stream itself, so this method returns
        // nothing and no JSON is written.
        kubernetesClusterService.getPodLog(authCtx, clusterId, podName, namespace, resp.getOutputStream());
    }

    /**
     * Opens a read transaction only for the user lookup and returns the resolved user. The
     * transaction is closed on return, so the later service calls run outside it.
     */
    private AuthCtx getAuthCtx_NT(HttpServletRequest req) throws IOException {
        try (Transaction tx = transactionService.beginRead()) {
            return authService.getMandatoryUser(req);
        }
    }
}
