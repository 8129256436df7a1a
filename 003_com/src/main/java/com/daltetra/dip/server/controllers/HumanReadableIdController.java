/*
 * Returns a new human-readable id for a logged-in user. The caller's list of existing ids is
 * handed to the generator so it can avoid them, and the result goes back as JSON through
 * @ResponseBody.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.HumanReadableIdGenerator;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class HumanReadableIdController extends DIPInternalControllerBase {
    @Autowired
    private UIAuthService authService;
    @Autowired
    private TransactionService transactionService;
    
    @AuditNotNeeded
    @ResponseBody
    @RequestMapping("/api/human-readable-id/create")
    public Id createId(
            HttpServletRequest req,
            @RequestParam List<String> ids
    ) throws Exception {
        // The read transaction only scopes the authentication check; the id is generated after it
        // closes and touches no stored state.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        
        return new Id(HumanReadableIdGenerator.generateIdNoDuplicate(ids));
    }

}
