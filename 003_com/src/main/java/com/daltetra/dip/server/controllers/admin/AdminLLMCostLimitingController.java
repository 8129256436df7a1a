/*
 * Exposes read-only JSON endpoints for LLM cost-limiting counters, progress, per-quota counter
 * details and quota settings. Each endpoint authenticates inside a short read transaction. Any
 * exception there, including one from closing the transaction, goes to callFailed, and the method
 * returns without writing data. The data lookups run after that transaction is closed, and every
 * endpoint except the counters one passes the caller's AuthCtx to the repository.
 */
package com.daltetra.dip.server.controllers.admin;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.llm.online.LLMCostLimitingCountersRepository;
import com.daltetra.dip.llm.online.LLMCostLimitingQuotasRepository;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * LLM cost-limiting controller (authenticated)
 */
@Controller
public class AdminLLMCostLimitingController extends DIPInternalControllerBase {

    @Autowired
    private UIAuthService authService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private LLMCostLimitingCountersRepository countersRepository;
    @Autowired
    private LLMCostLimitingQuotasRepository quotasRepository;

    @AuditNotNeeded
    @RequestMapping("/api/admin/get-cost-limit-counters")
    public void getCostLimitCounters(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Only this endpoint requires an admin. It passes false to getAllAggregatedData and
            // supplies no user context.
            authService.failIfNotAdmin(req);
        } catch (Exception e) {
            callFailed(e, req, resp);
            return;
        }
        writeJSON(resp, countersRepository.getAllAggregatedData(false));
    }

    @AuditNotNeeded
    @RequestMapping("/api/admin/get-cost-limit-progress")
    public void getCostLimitProgress(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        } catch (Exception e) {
            callFailed(e, req, resp);
            return;
        }

        writeJSON(resp, countersRepository.getAuthorizedProgressData(authCtx));
    }

    @AuditNotNeeded
    @RequestMapping("/api/admin/get-cost-limit-counter-details")
    public void getCostLimitCounterDetails(HttpServletRequest req, HttpServletResponse resp, @RequestParam String quotaId) throws Exception {
        // After authentication, quotaId must match a quota among the caller's authorized ones that
        // has withFullAccess set and PER_DIMENSION scope. If any filter fails, the same
        // NotFoundException is thrown, so a quota the caller may not see looks the same as a
        // missing one. This exception is thrown directly and does not go through callFailed.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        } catch (Exception e) {
            callFailed(e, req, resp);
            return;
        }
        // Check that the quotaId is authorized
        GeneralSettingsDAO.LLMCostLimitingQuota quota = quotasRepository
            .getAuthorizedQuotas(authCtx, false)
            .stream()
            .filter(candidate -> candidate.getId().equals(quotaId))
            .filter(candidate -> candidate.withFullAccess)
            .filter(candidate -> candidate.scopeType == GeneralSettingsDAO.LLMCostLimitingScopeType.PER_DIMENSION)
            .findFirst()
            .orElseThrow(() -> new NotFoundException("LLM cost-limiting quota '" + quotaId + "' does not exist"));

        // The counter details are looked up from the quota object that passed all three filters,
        // not from the raw id.
        writeJSON(resp, countersRepository.getCounterDetails(quota));
    }


    @AuditNotNeeded
    @RequestMapping("/api/admin/get-cost-limit-quotas")
    public void getCostLimitQuotas(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        } catch (Exception e) {
            callFailed(e, req, resp);
            return;
        }

        // Returns the settings visible to this user, with the same false flag as the authorized
        // quota lookup above.
        writeJSON(resp, quotasRepository.getAuthorizedSettings(authCtx, false));
    }
}
