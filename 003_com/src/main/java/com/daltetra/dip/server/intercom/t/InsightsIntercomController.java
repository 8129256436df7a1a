/*
 * Creates or updates a static file insight in a project from a request carrying its id, an
 * optional label, the payload and the content type. Everything runs in one write transaction
 * opened for the API request. Within it, the caller's WRITE_CONF privilege on the project is
 * checked first, then the id is validated, then the existing insight is looked up. That insight is
 * then either built fresh or updated, saved with the payload and committed. The call is audited
 * with the project key and insight id taken from the request parameters.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.staticfile.StaticFileInsightMeta.StaticFileInsightHandler;
import com.daltetra.dip.dashboards.insights.staticfile.StaticFileInsightMeta.StaticFileInsightParams;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.ErrorContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class InsightsIntercomController extends DIPInternalControllerBase {
    
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private InsightsService insightsService;
    
    @AuditedCall({
            "msgType", "static-insight-save",
            "projectKey", "${projectKey}",
            "insightId", "${id}"
    })
    @RequestMapping("/api/tintercom/insights/save-static-file-insight")
    public void saveStaticFileInsight(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String id,
            @RequestParam(defaultValue="", required=false) String label,
            @RequestParam String payload,
            @RequestParam String contentType) throws Exception {

        Insight insight;

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // The permission check comes before id validation and the lookup, so a caller without
            // WRITE_CONF is rejected before the id or any existing insight is examined.
            projectsService.checkPerm(t.getUser(), projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            checkId(id);

            insight = insightsService.getOrNull(projectKey, id);
            if (insight == null) {
                insight = new Insight();
                insight.projectKey = projectKey;
                insight.type = "static_file";
                insight.id = id;
                insightsService.setOwnerOnNewInsight(insight, t.getUser());
                // On creation a blank label falls back to the id, so a new insight always gets a
                // name, and a label of "" or "  " yields a name equal to the id.
                if (StringUtils.isBlank(label))
                    insight.name = id;
                else
                    insight.name = label;
                StaticFileInsightParams en = new StaticFileInsightParams();
                en.contentType = contentType;
                insight.params = en;
                // The handler is built only after params with the new content type are attached to
                // the insight, and its generic type is stored back into that same params object
                // before saving.
                StaticFileInsightHandler sih = new StaticFileInsightHandler(insight);
                en.filetype = sih.getGenericType();

                insightsService.save(insight, true, payload);

                t.commitV("Updated static file insight %s.%s (%s)", projectKey, id, insight.name);
            } else {
                // The type check has to come before the cast below, since an insight of another
                // type need not carry StaticFileInsightParams.
                if (!"static_file".equals(insight.type))
                    throw ErrorContext.iaef("Insight %s is not a static file", id);
                StaticFileInsightParams en = (StaticFileInsightParams) insight.params;
                en.contentType = contentType;
                StaticFileInsightHandler sih = new StaticFileInsightHandler(insight);
                en.filetype = sih.getGenericType();

                // On update a blank label keeps the existing name instead of resetting it to the
                // id.
                if (StringUtils.isNotBlank(label))
                    insight.name = label;

                // Evaluated only when assertions are enabled, and it holds because the lookup
                // above was made with this id.
                assert insight.id.equals(id);
                insightsService.save(insight, true, payload);

                t.commitV("Updated static file insight %s.%s (%s)", projectKey, id, insight.name);
            }
        }
    }
    
    /**
     * Compiled once and shared by all calls. It needs at least one word character or hyphen and
     * nothing else, so "report_v2-final" passes while "" and "a.b" fail.
     */
    static Pattern idPattern = Pattern.compile("^[\\w-]+$");

    private void checkId(String id) {
        Matcher matcher = idPattern.matcher(id);
        // Both anchors are in the pattern, so find succeeds only when the pattern covers the whole
        // id.
        if (!matcher.find()) {
            throw ErrorContext.iae("Invalid id, allowed charaters are a-z, A-Z, 0-9, '_' and '-'.");
        }
    }
}
