/*
 * Serves the description of the standard processor library to any logged-in user. The request
 * first confirms the user under a read transaction, then builds the library from application
 * parameters and an optional language, outside that transaction.
 */
package com.daltetra.dip.shaker.server.controllers;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.ETaggedResponseBody;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.server.ProcessorLibraryDesc;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.Params;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ShakerStaticDataController extends DIPInternalControllerBase {

    @Autowired TranslationService staticTranslationService;
    @Autowired TransactionService transactionService;
    @Autowired UIAuthService authService;

    /**
     * Marked as needing no audit entry and returned through an ETag-aware response body rather
     * than written by hand.
     */
    @AuditNotNeeded
    @RequestMapping("/api/shaker/get-processors-library")
    @ETaggedResponseBody
    public ProcessorLibraryDesc getProcessorsLibrary(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required=false) String lang) throws Exception{
        // Only authentication is checked; no project permission applies, and the returned user is
        // not kept.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        Params p = DKUApp.getParams();
        // lang is optional, so a null value is passed straight through to getStandardLibrary.
        return BaseProcessorsFactory.getStandardLibrary(p, lang);
    }

}
