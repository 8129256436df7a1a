/*
 * Forwards Pig and Hive script validation to an hproxy kernel chosen for the project's cluster and
 * writes the kernel's validation result back as JSON. Each handler consumes a mandatory ticket and
 * uses its auth context to select the cluster, then acquires a kernel that must be handed back on
 * every path. The Pig check always releases the kernel normally. The Hive check does so only after
 * a response arrives, and otherwise releases and kills it.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.hive.HProxyKernelHandle;
import com.daltetra.dip.hive.HProxyKernelsManager;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.JSON;
import com.daltetra.hproxy.model.hive.HiveConfEntry;
import com.daltetra.hproxy.model.hive.ValidationQuery;
import com.daltetra.hproxy.model.pig.ValidationResult;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class HProxyIntercomController extends DIPInternalControllerBase {
    @Autowired
    private TicketAuthService ticketAuthService;

    @Autowired
    private HProxyKernelsManager hproxyKernelsManager;

    @AuditNotNeeded
    @RequestMapping("/api/tintercom/hproxy/check-pig-script")
    public void checkPigScript(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String projectKey,
                                     @RequestParam String script) throws Exception {
        // Check ticket
        try (APITicketService.TicketUsage tu = ticketAuthService.getAndUseMandTicket(req)) {
            // The kernel is acquired inside the ticket block, and the finally below returns it
            // even if posting or writing the JSON fails.
            HProxyKernelHandle hproxyKernel = hproxyKernelsManager.acquireKernel(new ClusterSelector().selectForProject(tu.getAuthCtx(), projectKey));
            try {
                // The script is sent as the form field query, and the JSON reply is parsed into
                // the Pig ValidationResult type.
                ValidationResult rawPigResponse = hproxyKernel.getAPIClient().postFormToJSON("pig/check", ValidationResult.class, "query", script);
                writeJSON(resp, rawPigResponse);
            } finally {
                hproxyKernelsManager.releaseKernel(hproxyKernel);
            }
        }
    }
    @AuditNotNeeded
    @RequestMapping("/api/tintercom/hproxy/check-hive-script")
    public void checkHiveScript(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String projectKey,
                               @RequestParam String initQuery,
                               @RequestParam String execQuery,
                               @RequestParam String extraConf,
                               @RequestParam boolean isExplainPlan,
                               @RequestParam boolean useGlobalMetastore,
                               @RequestParam boolean onlyCheckInsertOverwrites) throws Exception {
        // extraConf is an optional JSON list of key-value pairs: a blank string gives an empty
        // list, while malformed JSON fails before the ticket is checked.
        List<SimpleKeyValue> extraConfPairs;
        if (StringUtils.isNotBlank(extraConf)) {
            extraConfPairs = JSON.parse(extraConf, new TypeToken<List<SimpleKeyValue>>() {});
        } else {
            extraConfPairs = new ArrayList<>();
        }
        // Check ticket
        try (APITicketService.TicketUsage tu = ticketAuthService.getAndUseMandTicket(req)) {
            HProxyKernelHandle hproxyKernel = hproxyKernelsManager.acquireKernel(new ClusterSelector().selectForProject(tu.getAuthCtx(), projectKey));
            // This flag tells the finally block whether the kernel was already released normally.
            boolean kernelReleased = false;
            try {
                ValidationQuery query = new ValidationQuery(execQuery, initQuery);
                query.isExplainPlan = isExplainPlan;
                query.onlyCheckInsertOverwrites = onlyCheckInsertOverwrites;
                query.useGlobalMetastore = useGlobalMetastore;
                
                // Each extra pair is copied, in the given order, into the query as a Hive conf
                // entry.
                for (SimpleKeyValue conf : extraConfPairs) {
                    query.extraConf.add(new HiveConfEntry(conf.key, conf.value));
                }
                // Validation timeout, 5 minutes by default
                int validationTimeout = DKUApp.getParams().getIntParam("dku.hive.queryValidationTimeoutMS", 5 * 60 * 1000); 
                // The whole query object, flags and extra conf included, is serialized to JSON and
                // posted as the query form field with the configured timeout, which defaults to 5
                // * 60 * 1000 = 300000 ms.
                com.daltetra.hproxy.model.hive.ValidationResult rawHiveResponse
                    = hproxyKernel.getAPIClient().postFormToJSON("hive/check", validationTimeout,
                    com.daltetra.hproxy.model.hive.ValidationResult.class, "query", JSON.json(query));
                // The kernel is released before the response is written, so a failure while
                // writing the JSON no longer leads to it being killed.
                hproxyKernelsManager.releaseKernel(hproxyKernel);
                kernelReleased = true;
                writeJSON(resp, rawHiveResponse);
            } catch (SocketTimeoutException e) {
                logger.warn("Hive query validation timeout", e);
                writeJSON(resp, com.daltetra.hproxy.model.hive.ValidationResult.makeValidationTimeoutResult());
            } finally {
                // This branch is reached after a timeout or any other exception while building or
                // posting the query, and such a kernel is released and killed rather than only
                // released.
                if (!kernelReleased) {
                    hproxyKernelsManager.releaseAndKillKernel(hproxyKernel);
                }
            }
        }
    }
}
