/*
 * Serves admin endpoints for backend performance profiles through BackendProfilingService:
 * listing, downloading and deleting profiles, and reading or saving the profiler settings. Each
 * handler checks inside a transaction that the caller is an administrator. Listing and reading the
 * settings return their result from within the read transaction, while download and delete act
 * after it has closed. Saving the settings does the check, the save and the commit inside one
 * write transaction.
 */
package com.daltetra.dip.server.controllers.admin;

import com.daltetra.dip.dao.ProfilingDAO;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.BackendProfilingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUProfiler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AdminProfilingController extends DIPInternalControllerBase {
    @Autowired BackendProfilingService backendProfilingService;
    @Autowired TransactionService transactionService;
    @Autowired UIAuthService authService;

    @AuditedCall({"msgType", "performance-profiles-list"})
    @ResponseBody
    @RequestMapping(value = "/api/admin/profiling/list", method = RequestMethod.GET)
    public List<DKUProfiler.PerformanceProfile> listProfiles(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            // The list is fetched while the read transaction is open; the transaction closes as
            // the method returns.
            return backendProfilingService.listProfiles();
        }
    }

    @AuditedCall({"msgType", "performance-profiles-get", "id", "${id}"})
    @RequestMapping(value = "/api/admin/profiling/get", method = RequestMethod.GET)
    public void getProfile(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Uses the NoXSRF admin check, as the model export download does.
            authService.failIfNotAdminNoXSRF(req);
        }
        // The profile file is sent as application/octet-stream, with the requested id as the
        // download name.
        writeFileForDownload(resp, backendProfilingService.getProfileFile(id), "application/octet-stream", id);
    }

    @AuditedCall({"msgType", "performance-profiles-delete", "id", "${id}"})
    @ResponseBody
    @RequestMapping(value = "/api/admin/profiling/delete", method = RequestMethod.POST)
    public Object deleteProfile(HttpServletRequest req, String id) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        backendProfilingService.deleteProfile(id);
        // Returns null as the response body once the delete has run.
        return null;
    }

    @AuditedCall({"msgType", "performance-profiles-config-get"})
    @ResponseBody
    @RequestMapping(value = "/api/admin/profiling/get-config", method = RequestMethod.GET)
    public ProfilingDAO.ProfilerSettings getConfig(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            // Same pattern as listProfiles: the settings are read before the read transaction
            // closes.
            return backendProfilingService.getConfig();
        }
    }

    @AuditedCall({"msgType", "performance-profiles-config-save"})
    @ResponseBody
    @RequestMapping(value = "/api/admin/profiling/save-config", method = RequestMethod.POST)
    public Object saveConfig(HttpServletRequest req, @RequestParam ProfilingDAO.ProfilerSettings config) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The admin check runs inside the write transaction, so a rejected caller leaves
            // before saveConfig and the commit.
            authService.failIfNotAdmin(req);
            backendProfilingService.saveConfig(config);
            t.commit("Saved profiler settings");
        }
        return null;
    }

}
