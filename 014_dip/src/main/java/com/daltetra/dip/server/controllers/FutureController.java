/*
 * Exposes HTTP endpoints to poll, abort and list background futures, and to read future history
 * entries by name. Every handler first authenticates inside a short read transaction and then
 * queries FutureService after it closes. Most handlers require any logged-in user, while the
 * list-all variants require an admin. The four list endpoints share buildUpdateList, which keeps
 * either scenario threads or non-scenario threads and returns their progress newest first.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FutureHistoryService.FutureHistoryItem;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class FutureController extends DIPInternalControllerBase {
    @Autowired
    private FutureService futureService;
    
    @Autowired
    private FutureHistoryService futureHistoryService;
    
    @Autowired private UIAuthService authService;
    
    @Autowired private TransactionService transactionService;
    
    @AuditNotNeeded
    @RequestMapping(value="/api/intercom/futures/get-update")
    public void getUpdateIntercom(HttpServletRequest req, HttpServletResponse resp, String futureId) throws Exception {
       // Apart from its path, this handler behaves exactly like getUpdate below.
       try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        FutureResponse<Object> update = futureService.getUpdate(futureId);
        writeJSON(resp, update);
    }

    @AuditNotNeeded
    @RequestMapping(value="/api/futures/get-update")
    public void getUpdate(HttpServletRequest req, HttpServletResponse resp, String futureId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        writeJSON(resp, futureService.getUpdate(futureId));
    }

    @AuditNotNeeded
    @RequestMapping(value="/api/futures/peek-update")
    public void peekUpdate(HttpServletRequest req, HttpServletResponse resp, String futureId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        // Unlike getUpdate, this reads getProgress. A null result is turned into a response
        // flagged unknown, so the client always receives an object.
        FutureResponse<Object> update = futureService.getProgress(futureId);
        if (update == null) {
            update = new FutureResponse<Object>();
            update.unknown = true;
        }
        writeJSON(resp, update);
    }

    @AuditedCall({"msgType", "future-abort", "futureId", "${futureId}"})
    @RequestMapping(value="/api/futures/abort")
    public void abort(HttpServletRequest req, HttpServletResponse resp, String futureId) throws IOException {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The caller's AuthCtx is passed along with the id to the abort call.
        futureService.abort(futureId, user);
    }

    @AuditedCall({"msgType", "future-list", "all", "false"})
    @RequestMapping(value="/api/futures/list")
    public void list(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        AuthCtx liu;
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
        }
        // The flags (false, true) keep only this user's non-scenario threads; list-scenarios
        // passes (true, false) to get the opposite selection.
        List<FutureResponse<?>> updates = buildUpdateList(futureService.getThreads(liu.getIdentifier()), false, true);

        writeJSON(resp, updates);
    }

    @AuditedCall({"msgType", "future-list", "all", "true"})
    @RequestMapping(value="/api/futures/list-all")
    public void listAll(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // The admin check replaces the user lookup, and every user's threads are listed.
            authService.failIfNotAdmin(req);
        }
        List<FutureResponse<?>> updates = buildUpdateList(futureService.getAllThreads(), false, true);

        writeJSON(resp, updates);
    }

    @AuditedCall({"msgType", "future-list-scenarios", "all", "false"})
    @RequestMapping(value="/api/futures/list-scenarios")
    public void listScenarios(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        AuthCtx liu;
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
        }
        List<FutureResponse<?>> updates = buildUpdateList(futureService.getThreads(liu.getIdentifier()), true, false);

        writeJSON(resp, updates);
    }

    @AuditedCall({"msgType", "future-list-scenarios", "all", "true"})
    @RequestMapping(value="/api/futures/list-all-scenarios")
    public void listAllScenarios(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        List<FutureResponse<?>> updates = buildUpdateList(futureService.getAllThreads(), true, false);

        writeJSON(resp, updates);
    }

    @AuditNotNeeded
    @RequestMapping("/api/futures/get-from-history")
    public void getFromHistory(HttpServletRequest req, HttpServletResponse resp, String name) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        // Needs an exact name match, and a missing entry raises IllegalArgumentException instead
        // of returning an empty response.
        FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(name);
        if (item == null)
            throw new IllegalArgumentException("Future history item not found: " + name);
        writeJSON(resp, item);
    }
    /**
     * Builds one progress entry per selected thread and skips threads whose progress lookup
     * returns null.
     */
    private List<FutureResponse<?>> buildUpdateList(Map<String, FutureThreadBase<?>> threads, boolean withScenarios, boolean withNotScenarios) {
        List<FutureResponse<?>> updates = Lists.newArrayList();
        for (Entry<String, FutureThreadBase<?>> running: threads.entrySet()) {
            // The ternary picks the flag that applies to each thread. A ScenarioThread is kept
            // when withScenarios is set, and any other thread when withNotScenarios is set.
            if ((running.getValue() instanceof ScenarioThread ? withScenarios : withNotScenarios)) {
                FutureResponse<Object> progress = futureService.getProgress(running.getKey());
                if (progress != null) {
                    updates.add(progress);
                }
            }
        }
        // Newest first: start times 100, 300 and 200 come out as 300, 200, 100. The cast is needed
        // because chaining reversed() stops Java from inferring the lambda's parameter type, so it
        // is typed as Object.
        updates.sort(Comparator.comparingLong(response -> ((FutureResponse<?>) response).getStartTime()).reversed());
        return updates;
    }

    static DKULogger logger = DKULogger.getLogger("dku.futureController");
}
