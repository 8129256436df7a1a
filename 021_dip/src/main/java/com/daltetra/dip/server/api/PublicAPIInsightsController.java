/*
 * Lists, reads, creates, updates and deletes a project's insights through the public API. Read
 * endpoints open a read transaction, resolve the caller, check READ_CONF and fetch through
 * insightsService, writing JSON only after the transaction has closed. Write endpoints resolve the
 * caller first, open a write transaction as that user, check WRITE_CONF, save or delete, and
 * commit. For "static_file" insights, the body's content type and a generic file type from the
 * handler are stored in the insight's params. Create writes its own audit event once the id is
 * known, while the other endpoints are audited through their annotations.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.dashboards.insights.InsightsRegistry;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.staticfile.StaticFileInsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = {"/publicapi/projects/{projectKey}/insights"})
public class PublicAPIInsightsController extends PublicAPIControllerBase {

    static DKULogger logger = DKULogger.getLogger("dip.publicapi.insights");

    @Autowired
    private InsightsService insightsService;

    @Autowired
    private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private AuditTrailService auditTrailService;

    @AuditedCall({"msgType", "insights-list",
        "projectKey", "${projectKey}"
    })
    @RequestMapping(value = { "/" }, method=RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Filled inside the transaction but written out after it closes, so serializing the
        // response does not keep the transaction open.
        List<Insight> ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            ret = insightsService.list(projectKey);
        }
        writeJSON(resp, ret);
    }


    // The ".+" pattern captures the whole path segment, so an insight id that contains dots is not
    // cut at its last dot by Spring's path matching.
    @AuditedCall({"msgType", "insight-get",
            "insightId", "${insightId}"
    })
    @RequestMapping(value = { "/{insightId:.+}" }, method=RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String insightId) throws Exception {
        Insight insight;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            insight = insightsService.getMandatoryUnsafe(projectKey, insightId);
        }
        writeJSON(resp, insight);
    }

    @AuditedCall({"msgType", "insight-delete",
            "projectKey", "${projectKey}",
            "insightId", "${insightId}"
    })
    @RequestMapping(value = { "/{insightId:.+}" }, method=RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String insightId) throws Exception {
        // Built up front so the same text serves as the commit message and the response message.
        String msg = "Deleted insight " + projectKey + "." + insightId;
        // Resolved before the write transaction is opened, because beginWriteAsLoggedInUser needs
        // the caller's auth context.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            insightsService.delete(projectKey, insightId);
            // Reached only if the privilege check and the delete both succeed; an exception skips
            // the commit.
            t.commit(msg);
        }
        writeMessage(resp, msg);
    }

    // Body of an update: the insight to store, an optional content type that is used only for
    // "static_file" insights, and a payload that is passed straight to save.
    static class InsightWithPayload {
        Insight insight;
        String contentType;
        String payload;
    }

    // Body of a create, in the same shape as InsightWithPayload but with the insight under
    // insightPrototype.
    static class InsightCreationInfo {
        Insight insightPrototype;
        String contentType;
        String payload;
    }

    // Audited inline rather than by annotation because the insight id is not in the path and is
    // only known after saving; the event is emitted after the commit.
    @AuditInline
    @RequestMapping(value = { "/" }, method=RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        InsightCreationInfo ip = getRequestBodyAs(req, InsightCreationInfo.class);
        if (ip.insightPrototype == null) {
            throw new IllegalArgumentException("No insight provided");
        }
        Insight insight = ip.insightPrototype;
        // The path's project key overrides whatever project key the body carried.
        insight.projectKey = projectKey;
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // A missing params object is replaced by a fresh instance of the params class that
            // InsightsRegistry reports for this insight.
            if (insight.params == null) {
                insight.params = (InsightParams) InsightsRegistry.getMeta(insight).paramsClass().newInstance();
            }
            // For a static file, the params get the body's content type and the handler's generic
            // file type. The id is then cleared so that setIdAndOwnerOnNewInsight assigns a new id
            // and the caller as owner.
            if ("static_file".equals(insight.type)) {
                if (StringUtils.isBlank(ip.contentType)) {
                }

                StaticFileInsightMeta.StaticFileInsightHandler sih = new StaticFileInsightMeta.StaticFileInsightHandler(insight);
                StaticFileInsightMeta.StaticFileInsightParams params = insight.getParamsAs(StaticFileInsightMeta.StaticFileInsightParams.class);
                params.contentType = ip.contentType;
                params.filetype = sih.getGenericType();

                insight.id = null;
                insightsService.setIdAndOwnerOnNewInsight(insight, authCtx);
            }
            // Saved with true here and false in update; the payload comes from the body either
            // way.
            insightsService.save(insight, true, ip.payload);
            // The new id is written to the response inside the transaction, before the commit
            // below.
            writeJSON(resp, new Id(insight.id));
            // Commit message example: insight "Sales" with id "abc" in project "P1" gives "Saved
            // insight Sales (P1.abc)".
            t.commit(String.format("Saved insight %s (%s.%s)", insight.name, projectKey, insight.id), 0L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
            // Records the project key, the insight's final id and its name, none of which an
            // annotation on the path could supply.
            auditTrailService.generic("insight-create").with("projectKey", projectKey).with("insightId", insight.id).with("insightName", insight.name).emit();
        }
    }

    @AuditedCall({"msgType", "insight-save",
            "projectKey", "${projectKey}",
            "insightId", "${insightId}"
    })
    @RequestMapping(value = { "/{insightId:.+}" }, method=RequestMethod.POST)
    public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String insightId) throws Exception {
        InsightWithPayload ip = getRequestBodyAs(req, InsightWithPayload.class);
        if (ip.insight == null) {
            throw new IllegalArgumentException("No insight provided");
        }

        // The project key and id from the path override those in the body, so the path decides
        // which insight is written.
        Insight i = ip.insight;
        i.projectKey = projectKey;
        i.id = insightId;
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Params are updated only when a non-blank content type is sent, so an update without
            // one leaves the stored content type and file type as the body's params give them.
            if ("static_file".equals(i.type) && StringUtils.isNotBlank(ip.contentType)) {
                StaticFileInsightMeta.StaticFileInsightParams params = i.getParamsAs(StaticFileInsightMeta.StaticFileInsightParams.class);
                StaticFileInsightMeta.StaticFileInsightHandler sih = new StaticFileInsightMeta.StaticFileInsightHandler(i);
                params.contentType = ip.contentType;
                params.filetype = sih.getGenericType();
            }

            // Loaded so that the owner and listed values in the body can be compared against the
            // stored ones.
            Insight existing = insightsService.getMandatoryUnsafe(projectKey, insightId);
            
            // Only the owner or a dashboard moderator can edit the insight
            if (!StringUtils.equals(existing.owner, authCtx.getIdentifier())) {
                // Example: caller "alice" editing an insight owned by "bob" needs
                // MODERATE_DASHBOARDS. If the body also sets the owner to "alice", the check below
                // additionally requires ADMIN.
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS);
            }
            
            // Only admin can change ownership
            if (!StringUtils.equals(existing.owner, i.owner)) {
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            }

            // Toggling the listed flag needs MODERATE_DASHBOARDS even for the owner, who passed
            // the owner check above.
            if(existing.listed != i.listed) {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS);   
            }

            // The response id and commit message use the path's insightId, which was already
            // copied into the insight.
            insightsService.save(i, false, ip.payload);
            writeJSON(resp, new Id(insightId));
            t.commit(String.format("Saved insight %s (%s.%s)", i.name, projectKey, insightId), 0L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
        }
    }

}
