/*
 * Serves the admin-only sanity-check endpoints: starting a check run, listing the message codes a
 * run can report, reading the saved exclusion set, fetching the latest finished run and fetching
 * the job in progress. Every endpoint first resolves the caller and rejects non-admins inside a
 * short read transaction, then does its work after that transaction closes, except getExclusions.
 * The run endpoint also stores the submitted exclusion set in the general settings before starting
 * the check, so getExclusions later returns what was last submitted.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SanityCheckDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.sanitycheck.SanityCheckService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.collect.ImmutableMap;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SanityCheckController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private SanityCheckService sanityCheckService;
    @Autowired
    private GeneralSettingsService generalSettingsService;

    @AuditedCall({"msgType", "admin-sanity-check-run"})
    @RequestMapping(value = "/api/admin/sanity-check/run", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<InfoMessage.InfoMessages> run(HttpServletRequest req,
                                            @RequestParam Set<String> exclusionList) throws Exception {
        // Declared outside the read transaction so the authenticated context outlives it and can
        // open the write transaction and be passed to the run.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(user);
        }
        // The settings object is read, changed and saved as a whole, and committed before the run
        // starts, so a failure while saving means no run is started.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
            GeneralSettingsDAO.GeneralSettings gs = generalSettingsService.read();
            gs.sanityCheckExclusionList = exclusionList;
            generalSettingsService.save(user, gs);
            t.commit("Saved sanity check exclusions");
        }
        // The run receives the request's set directly rather than re-reading settings, and is
        // started outside any transaction; the caller gets back a future to follow.
        return sanityCheckService.run(user, exclusionList);
    }

    @AuditedCall({"msgType", "admin-sanity-check-get-codes"})
    @RequestMapping(value = "/api/admin/sanity-check/codes")
    @ResponseBody
    public List<Map<String, String>> getCodes(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
        }

        // Codes are read after the admin check's transaction has closed.
        List<InfoMessage.MessageCode> codes = sanityCheckService.getCodes();
        // Each code becomes a two-entry map, with "label" taken from the code title and "value"
        // from the code itself; Guava's ImmutableMap.of rejects null values, so a code lacking
        // either fails the whole request.
        return codes.stream().map(code -> ImmutableMap.of("label", code.getCodeTitle(), "value", code.getCode()))
                .collect(Collectors.toList());
    }

    @AuditedCall({"msgType", "admin-sanity-check-get-exclusions"})
    @RequestMapping(value = "/api/admin/sanity-check/exclusions")
    @ResponseBody
    public Set<String> getExclusions(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
            // Unlike the other getters, the settings are read inside the same transaction as the
            // admin check.
            return generalSettingsService.read().sanityCheckExclusionList;
        }
    }

    @AuditedCall({"msgType", "admin-sanity-check-get-latest-run"})
    @RequestMapping(value = "/api/admin/sanity-check/latest-run")
    @ResponseBody
    public Map<String, Object> getLatestRun(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
        }

        SanityCheckDAO.SanityCheckFile latestRun = sanityCheckService.getLatestRun();
        // Returns the stored report under "analysisResult" and the run's timestamp under
        // "epochTimestamp"; ImmutableMap.of throws if either is null.
        return ImmutableMap.of("analysisResult", latestRun.report, "epochTimestamp", latestRun.lastRunTimestamp);
    }

    @AuditedCall({"msgType", "admin-sanity-check-get-running-job"})
    @RequestMapping(value = "/api/admin/sanity-check/running-job")
    @ResponseBody
    public FutureResponse<InfoMessage.InfoMessages> getRunningJob(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
        }

        // Returns whatever future the service's runningJob field holds at this moment, read
        // without a transaction.
        return sanityCheckService.runningJob;
    }
}
